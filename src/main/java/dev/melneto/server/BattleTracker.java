package dev.melneto.server;

import dev.melneto.config.MCConfig;
import dev.melneto.network.BattleEndPacket;
import dev.melneto.network.BattleStartPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Watches for a living entity targeting or hurting another (mob vs mob, or mob vs player) and
 * keeps each such battle alive (tracking both entities by strong reference) until one of them
 * dies, disappears, drifts too far away, or the fight goes idle. Sends {@link BattleStartPacket}
 * to nearby players and {@link BattleEndPacket} to everyone when it is over.
 *
 * A death only ends the battle once it has held for {@code DEATH_CONFIRM_TICKS} server ticks.
 *
 * A per-pair cooldown stops an ended pairing from being re-announced instantly. An end by a death is
 * also tagged with the game time it happened (PHASE_DEATHS); if the same pair makes contact again
 * within {@code PHASE_REVIVAL_WINDOW_TICKS} of that moment, a new battle may start despite the cooldown.
 */
@EventBusSubscriber(modid = "melneto")
public final class BattleTracker {
    private BattleTracker() {}

    private static final AtomicLong IDS = new AtomicLong(1);
    private static final Map<Long, ActiveBattle> BATTLES = new HashMap<>();

    private static final Map<String, Long> PAIR_COOLDOWN = new HashMap<>();
    private static final int DEATH_CONFIRM_TICKS = 50;        // ~2.5s a death must hold before we end
    private static final int REANNOUNCE_EVERY_TICKS = 100;    // ~5s between re-announcements
    // game time of each pair's last end, by pair key, when that end was a death — see consider()
    private static final Map<String, Long> PHASE_DEATHS = new HashMap<>();
    private static final long PHASE_REVIVAL_WINDOW_TICKS = 1200L;

    // ---------------------------------------------------------------- detection

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        if (!MCConfig.DETECT_ENABLED.get()) return;
        LivingEntity mob = event.getEntity();
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (mob == null || target == null) return;
        consider(mob, target);
    }

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!MCConfig.DETECT_ENABLED.get()) return;
        var sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity();
        consider(attacker, victim);
    }

    private static ActiveBattle findBattle(LivingEntity e) {
        for (var b : BATTLES.values()) if (b.involves(e)) return b;
        return null;
    }

    private static boolean validFighter(LivingEntity e) {
        if (e == null || !e.isAlive() || e.isRemoved()) return false;
        if (e instanceof ArmorStand) return false; // armor stands are never fighters
        boolean mob = e instanceof Mob;
        boolean player = e instanceof Player;
        if (!mob && !player) return false;
        if (player) {
            if (!MCConfig.DETECT_ALLOW_PLAYERS.get()) return false;
            Player p = (Player) e;
            if (p.isSpectator() || p.isCreative()) return false;
        }
        return true;
    }

    private static String pairKey(LivingEntity a, LivingEntity b) {
        int lo = a.getId(), hi = b.getId();
        if (lo > hi) { int t = lo; lo = hi; hi = t; }
        return lo + "|" + hi;
    }

    private static void consider(LivingEntity attacker, LivingEntity target) {
        if (attacker == target) return;
        if (!validFighter(attacker) || !validFighter(target)) return;
        if (attacker.level().isClientSide() || attacker.level() != target.level()) return;
        if (attacker.distanceTo(target) > MCConfig.DETECT_MAX_FIGHTER_GAP.get()) return;
        long now = attacker.level().getGameTime();

        // already tracked as this exact pair
        for (var existing : BATTLES.values()) {
            if (existing.involves(attacker) && existing.involves(target)) {
                existing.lastActivityTick = now;
                return;
            }
        }

        // at least one fighter is already in another tracked battle
        ActiveBattle aBattle = findBattle(attacker);
        ActiveBattle bBattle = findBattle(target);
        if (aBattle != null || bBattle != null) {
            // Don't create or announce a new battle; just count the contact as activity for the
            // battles the fighters already belong to.
            if (aBattle != null) aBattle.lastActivityTick = now;
            if (bBattle != null) bBattle.lastActivityTick = now;
            return;
        }

        // respect per-pair cooldown (an ended pair can't be immediately re-announced)
        String key = pairKey(attacker, target);
        long available = PAIR_COOLDOWN.getOrDefault(key, 0L);
        if (now < available) {
            // Only a re-contact within the revival window after this pair's last end, a death, gets through.
            Long diedAt = PHASE_DEATHS.get(key);
            if (diedAt == null || now - diedAt > PHASE_REVIVAL_WINDOW_TICKS) {
                return;
            }
        }

        // create a new battle
        long id = IDS.incrementAndGet();
        ActiveBattle battle = new ActiveBattle(id, attacker, target, now);
        BATTLES.put(id, battle);
        broadcastStart(battle);
    }

    // ---------------------------------------------------------------- broadcast

    private static void broadcastStart(ActiveBattle battle) {
        for (ServerPlayer p : onlinePlayers()) {
            notifyStart(battle, p, true, false);
        }
    }

    private static void notifyStart(ActiveBattle battle, ServerPlayer p, boolean force, boolean reannounce) {
        if (p.isSpectator() && !force) return;
        if (reannounce || !battle.notifiedPlayers.contains(p.getUUID())) {
            if (p.level() != battle.a.level()) return;
            double cx = (battle.a.getX() + battle.b.getX()) / 2;
            double cy = (battle.a.getY() + battle.b.getY()) / 2;
            double cz = (battle.a.getZ() + battle.b.getZ()) / 2;
            double maxDist = MCConfig.DETECT_ANNOUNCE_RADIUS.get();
            if (p.distanceToSqr(cx, cy, cz) > maxDist * maxDist) return;
            battle.notifiedPlayers.add(p.getUUID());
            PacketDistributor.sendToPlayer(p, new BattleStartPacket(battle.battleId, battle.a.getId(), battle.b.getId()));
        }
    }

    private static Iterable<ServerPlayer> onlinePlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.getPlayerList().getPlayers();
    }

    // ---------------------------------------------------------------- maintenance + end detection

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!MCConfig.DETECT_ENABLED.get()) return;
        MinecraftServer server = event.getServer() != null ? event.getServer() : ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        boolean endCheckTick = (server.getTickCount() % 10) == 0;
        boolean notifyTick = (server.getTickCount() % 20) == 0;
        boolean reannounce = (server.getTickCount() % REANNOUNCE_EVERY_TICKS) == 0;

        Iterator<ActiveBattle> it = BATTLES.values().iterator();
        while (it.hasNext()) {
            ActiveBattle b = it.next();
            if (endCheckTick) {
                long now = b.a != null && b.a.level() != null ? b.a.level().getGameTime() : 0;
                boolean timeout = (now - b.lastActivityTick) > MCConfig.DETECT_ACTIVITY_TIMEOUT_SECONDS.get() * 20L;
                boolean dropped = !b.bothAlive() || !b.sameLevel() || b.a.isRemoved() || b.b.isRemoved();
                boolean far = b.gap() > MCConfig.DETECT_MAX_FIGHT_DISTANCE.get();

                // A mob that is still targeting either side refreshes the activity timer.
                if (!dropped && !far) {
                    LivingEntity still = null;
                    if (b.a instanceof Mob m && b.stillFighting(m)) {
                        still = b.a;
                    } else if (b.b instanceof Mob m2 && b.stillFighting(m2)) {
                        still = b.b;
                    }
                    if (still != null) b.lastActivityTick = now;
                }

                // Detect death immediately but only BROADCAST the end once DEATH_CONFIRM_TICKS
                // server ticks have passed while a fighter is still dead.
                LivingEntity deadOne = b.eitherDead() ? b.loser() : null;
                if (deadOne != null) {
                    if (b.pendingDeathTicks < 0) b.pendingDeathTicks = DEATH_CONFIRM_TICKS;
                    b.pendingDeathTicks -= 10;     // this handler fires every 10 ticks
                    if (b.pendingDeathTicks <= 0) {
                        LivingEntity winner = b.other(deadOne);
                        it.remove();
                        sendEnd(b, winner.isAlive() ? winner.getId() : -1);
                        cooldown(b, true);
                    }
                    continue;                        // keep waiting for either recovery or confirmation
                }
                b.pendingDeathTicks = -1;            // both alive — clear any stale pending state

                if (dropped || far || timeout) {
                    it.remove();
                    sendEnd(b, -1);
                    cooldown(b, false);
                    continue;                        // battle is over — drop it entirely
                }
            }
            if (notifyTick) {
                for (ServerPlayer p : onlinePlayers()) {
                    notifyStart(b, p, false, false);
                }
            }
            if (reannounce) {
                // a long-running, still-active battle gets re-announced as if it were new
                for (ServerPlayer p : onlinePlayers()) {
                    notifyStart(b, p, false, true);
                }
            }
        }

    }

    private static void sendEnd(ActiveBattle b, int winnerId) {
        PacketDistributor.sendToAllPlayers(new BattleEndPacket(b.battleId, winnerId));
    }

    private static void cooldown(ActiveBattle b, boolean death) {
        long now = b.a != null && b.a.level() != null ? b.a.level().getGameTime() : 0;
        String key = pairKey(b.a, b.b);
        PAIR_COOLDOWN.put(key, now + MCConfig.DETECT_PAIR_COOLDOWN_SECONDS.get() * 20L);
        // Remember exactly when this pairing last ended in a death, so a quick re-contact within the
        // revival window can start a battle despite the cooldown (see consider()).
        if (death) PHASE_DEATHS.put(key, now); else PHASE_DEATHS.remove(key);
        if (PHASE_DEATHS.size() > 256) {
            PHASE_DEATHS.values().removeIf(t -> t < now - 20 * 6000L);   // rough prune: older than 120000 ticks
        }
    }
}
