// Stand-in of the host (Minecraft 1.21.1): a living entity that takes damage and dies.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    public int hurtTime;
    public int swingTime;
    public int deathTime;
    private float maxHealth = 20F;
    private float health = maxHealth;

    public LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() { return health; }

    public float getMaxHealth() { return maxHealth; }

    public void setHealth(float health) { this.health = Math.max(0F, Math.min(maxHealth, health)); }

    public boolean isDeadOrDying() { return health <= 0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0F; }

    /** Server side: the damage event may cancel the hit or change its amount. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || !isAlive()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        // The full event amount comes off; the game's LivingEntity also applies armor, resistance
        // and the short invulnerability after a hit.
        setHealth(health - event.getAmount());
        hurtTime = 10;
        return true;
    }

    /**
     * The game instead sets swingTime to -1 and counts it up.
     */
    public void swing() { swingTime = 6; }

    @Override
    public void tick() {
        if (hurtTime > 0) hurtTime--;
        if (swingTime > 0) swingTime--;
        // The body stays for 20 ticks after death, then is removed.
        if (!isDeadOrDying()) deathTime = 0;
        else if (++deathTime >= 20) discard();
    }

    @Override
    public void syncFrom(Entity server) {
        super.syncFrom(server);
        LivingEntity l = (LivingEntity) server;
        maxHealth = l.maxHealth;
        health = l.health;
        hurtTime = l.hurtTime;
        swingTime = l.swingTime;
        deathTime = l.deathTime;
    }
}
