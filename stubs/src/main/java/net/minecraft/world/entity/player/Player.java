// Stand-in of the host (Minecraft 1.21.1): a player with a game mode and abilities.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Here the player holds its own game mode, whereas the game's Player leaves isSpectator and
 * isCreative abstract.
 */
public class Player extends LivingEntity {
    protected GameType gameMode = GameType.SURVIVAL;
    private Abilities abilities = new Abilities();

    public Player(Level level) {
        super(level);
    }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    public Abilities getAbilities() { return abilities; }

    @Override
    public void syncFrom(Entity server) {
        super.syncFrom(server);
        gameMode = ((Player) server).gameMode;
        abilities = ((Player) server).abilities;
    }
}
