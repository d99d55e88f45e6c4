// Stand-in of the host (Minecraft 1.21.1): the local player's movement input.
package net.minecraft.client.player;

public class Input {
    public float forwardImpulse;
    public float leftImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
