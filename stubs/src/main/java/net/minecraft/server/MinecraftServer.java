// Stand-in of the host (Minecraft 1.21.1): the integrated server with one flat level.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final ServerLevel level = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public ServerLevel overworld() { return level; }

    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    /** Runs on the next server tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Posts only ServerTickEvent.Post; NeoForge's server also posts ServerTickEvent.Pre before
     * each tick.
     */
    public void tick() {
        tickCount++;
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
