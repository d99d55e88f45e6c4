// Stand-in of the host (Minecraft 1.21.1): who runs a command.
package net.minecraft.commands;

public class CommandSourceStack {
}
