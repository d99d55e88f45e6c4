// Stand-in of the host (Minecraft 1.21.1): the server's level; ticks its entities and the game time.
package net.minecraft.server.level;

import java.util.ArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    public void tick() {
        for (Entity e : new ArrayList<>(entities.values())) e.tick();
        entities.values().removeIf(Entity::isRemoved);
        gameTime++;
    }
}
