// Stand-in of the host (Minecraft 1.21.1): the client's connection to the integrated server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
