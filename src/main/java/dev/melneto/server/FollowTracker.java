package dev.melneto.server;

import dev.melneto.config.MCConfig;
import dev.melneto.network.CinemaFollowPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * "Follow the action": while a non-spectator player has a follow session for two fighters, the
 * server checks every 10 ticks whether the player has fallen more than TRIGGER_DISTANCE behind the
 * midpoint of the fight, and if so teleports them to a clear spot beside it.
 *
 * Server-authoritative teleporting only.
 * Follow rules:
 * - the session ends when following is disabled, the player becomes a spectator or dies, or either
 *   fighter is gone, dead or in another level;
 * - riders and players in another level are left where they are, but keep the session;
 * - candidate spots lie to either side of the fight line, then at either end, first at
 *   PLACE_DISTANCE and then at PLACE_DISTANCE_FAR from the midpoint, on the ground (or above the
 *   midpoint when flying), within MAX_HEIGHT_GAP of the midpoint's height and free of collisions.
 */
@EventBusSubscriber(modid = "melneto")
public final class FollowTracker {

    private FollowTracker() {}

    private static final double TRIGGER_DISTANCE = 48.0;
    /** Horizontal distances from the midpoint at which a teleport spot is sought. */
    private static final double PLACE_DISTANCE = 10.0;
    private static final double PLACE_DISTANCE_FAR = 14.0;
    private static final double MAX_HEIGHT_GAP = 12.0; // max vertical offset of a spot from the midpoint

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static void handlePacket(CinemaFollowPacket msg, ServerPlayer player) {
        if (player == null) return;
        if (!msg.start()) {
            SESSIONS.remove(player.getUUID());
        } else if (MCConfig.FOLLOW_PLAYERS.get() && !player.isSpectator()) {
            SESSIONS.put(player.getUUID(), new Session(msg.aId(), msg.bId(), player.serverLevel()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) return;
        MinecraftServer server = event.getServer() != null ? event.getServer() : ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getTickCount() % 10 != 0) return;

        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) { it.remove(); continue; }
            if (!followTick(player, entry.getValue())) it.remove();
        }
    }

    private static boolean followTick(ServerPlayer player, Session s) {
        if (!MCConfig.FOLLOW_PLAYERS.get() || player.isSpectator() || !player.isAlive()) return false;
        ServerLevel level = s.level(); // the fighters' level, where the session started
        LivingEntity a = resolve(level, s.aId());
        LivingEntity b = resolve(level, s.bId());
        if (a == null || b == null || !a.isAlive() || !b.isAlive()) return false;
        if (a.level() != level || b.level() != level) return false;
        if (player.isPassenger() || player.level() != level) return true; // keep the session, don't move

        Vec3 mid = midpoint(a, b);
        if (player.distanceToSqr(mid.x, mid.y, mid.z) <= TRIGGER_DISTANCE * TRIGGER_DISTANCE) return true;

        Vec3 spot = findSpot(level, a, b, mid, player);
        if (spot != null) {
            player.teleportTo(level, spot.x, spot.y, spot.z, player.getYRot(), player.getXRot());
        }
        return true;
    }

    private record Session(int aId, int bId, ServerLevel level) {}

    private static LivingEntity resolve(ServerLevel level, int entityId) {
        if (entityId < 0) return null;
        return level.getEntity(entityId) instanceof LivingEntity living && !living.isRemoved() ? living : null;
    }

    private static Vec3 midpoint(LivingEntity a, LivingEntity b) {
        return new Vec3((a.getX() + b.getX()) * .5, (a.getY() + b.getY()) * .5 + 1.0, (a.getZ() + b.getZ()) * .5);
    }


    private static Vec3 findSpot(ServerLevel level, LivingEntity a, LivingEntity b, Vec3 mid, ServerPlayer player) {
        // Try both sides of the line between the fighters, then both ends, first near, then far.
        Vec3 dirToB = b.position().subtract(a.position());
        Vec3 horizontal = new Vec3(dirToB.x, 0, dirToB.z);
        if (horizontal.lengthSqr() < .0001) horizontal = new Vec3(1, 0, 0);
        horizontal = horizontal.normalize();
        Vec3 lateral = new Vec3(-horizontal.z, 0, horizontal.x);

        boolean preferVertical = player.getAbilities().flying;
        for (int attempt = 0; attempt < 8; attempt++) {
            Vec3 direction = switch (attempt % 4) {
                case 0 -> lateral;
                case 1 -> lateral.scale(-1);
                case 2 -> horizontal;
                default -> horizontal.scale(-1);
            };
            double distance = attempt < 4 ? PLACE_DISTANCE : PLACE_DISTANCE_FAR;
            double cx = mid.x + direction.x * distance;
            double cz = mid.z + direction.z * distance;
            int bx = Mth.floor(cx), bz = Mth.floor(cz);
            if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            double cy = preferVertical ? Math.max(ground, mid.y + 2.0) : ground;
            if (Math.abs(cy - mid.y) > MAX_HEIGHT_GAP) continue;
            AABB candidate = new AABB(cx - 0.3, cy, cz - 0.3, cx + 0.3, cy + 1.8, cz + 0.3); // the player's box, centred
            if (level.noCollision(candidate)) return new Vec3(cx, cy, cz);
        }
        return null;
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getEntity().getUUID());
    }
}
