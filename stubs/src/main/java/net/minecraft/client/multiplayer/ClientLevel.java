// Stand-in of the host (Minecraft 1.21.1): the client's level: a mirror of the server's entities, synced each tick.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** Brings every copy up to date with the server, as the game's entity tracking does. */
    public void syncFrom(ServerLevel server, LocalPlayer player) {
        gameTime = server.getGameTime();
        Set<Integer> seen = new HashSet<>();
        for (Entity source : server.entities()) {
            seen.add(source.getId());
            Entity copy = entities.get(source.getId());
            if (copy == null) {
                copy = source instanceof ServerPlayer ? player : newCopy(source);
                entities.put(source.getId(), copy);
            }
            copy.syncFrom(source);
        }
        entities.values().removeIf(e -> {
            if (seen.contains(e.getId())) return false;
            e.discard();
            return true;
        });
    }

    private Entity newCopy(Entity source) {
        try {
            return source.getClass().getConstructor(Level.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no (Level) constructor on " + source.getClass(), e);
        }
    }
}
