package dev.melneto.server;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * A single detected combat between two living entities (mob vs mob, or mob vs player). Holds strong
 * references to the two entities for the lifetime of the battle instead of re-resolving them by id.
 */
public final class ActiveBattle {
    public final long battleId;
    public final LivingEntity a;
    public final LivingEntity b;
    public final long startedTick;
    public long lastActivityTick;
    public final Set<UUID> notifiedPlayers = new HashSet<>();

    // Delayed confirmation ticker — counted in server ticks, not wall-clock time.
    public int pendingDeathTicks = -1;

    public ActiveBattle(long battleId, LivingEntity a, LivingEntity b, long now) {
        this.battleId = battleId;
        this.a = a;
        this.b = b;
        this.startedTick = now;
        this.lastActivityTick = now;
    }

    public boolean involves(Entity e) {
        return e != null && (e == a || e == b);
    }

    public LivingEntity other(LivingEntity e) {
        return e == a ? b : a;
    }

    public boolean bothAlive() {
        return a != null && b != null && a.isAlive() && b.isAlive();
    }

    public boolean sameLevel() {
        return a != null && b != null && a.level() == b.level();
    }

    public boolean stillFighting(LivingEntity e) {
        if (e instanceof Mob m) {
            LivingEntity t = m.getTarget();
            return t != null && (t == a || t == b);
        }
        return false;
    }

    public double gap() {
        return a == null || b == null ? Double.MAX_VALUE : a.distanceTo(b);
    }

    // A death is health at zero; a fighter that is only removed is no loser (the battle ends with -1).
    public boolean eitherDead() {
        return (a != null && a.isDeadOrDying()) || (b != null && b.isDeadOrDying());
    }

    public LivingEntity loser() {
        if (a != null && a.isDeadOrDying()) return a;
        if (b != null && b.isDeadOrDying()) return b;
        return null;
    }
}
