// Stand-in of the host (Minecraft 1.21.1): the client's own player; keeps (and prints) the action-bar text.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final Input input = new Input();
    private Component actionBar;

    public LocalPlayer(Level level) {
        super(level);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) this.actionBar = message;
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public Component getActionBar() { return actionBar; }
}
