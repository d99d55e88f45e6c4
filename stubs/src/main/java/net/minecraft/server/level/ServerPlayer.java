// Stand-in of the host (Minecraft 1.21.1): the server's side of a connected player.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public void setGameMode(GameType mode) { gameMode = mode; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setYRot(yaw);
    }
}
