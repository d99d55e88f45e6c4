/*
 * Checks that a player watching a mob fight is moved beside it as the fight drifts, and is left in
 * place after the melneto stop command or with FOLLOW_PLAYERS off.
 */
package dev.melneto.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;
import dev.melneto.client.ClientBattle;
import dev.melneto.config.MCConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class FollowTrackerTest extends GameTest {

    private static Mob[] watchFight() {
        Mob[] m = {mob("A", 5, 0), mob("B", 10, 0)};
        fight(m[0], m[1]);
        tick(2);
        assertTrue(ClientBattle.active());
        return m;
    }

    private static void drift(Mob[] m, double x) {
        m[0].setPos(x, Level.GROUND_Y, 0);
        m[1].setPos(x + 5, Level.GROUND_Y, 0);
        tick(10);
    }

    @Test
    void watchingPlayerIsMovedBesideDriftingFight() throws Exception {
        Mob[] m = watchFight();
        drift(m, 100);
        ServerPlayer p = serverPlayer();
        assertEquals(Level.GROUND_Y, p.getY());
        // Mobs at x 100 and 105 put the fight's middle at (102.5, 0), so the player must end
        // between 10 and 14 blocks from that point.
        double d = Math.hypot(p.getX() - 102.5, p.getZ());
        assertTrue(d >= 10 && d <= 14, "distance " + d);
        double x = p.getX();
        command("melneto stop");
        drift(m, 200);
        tick(10);
        assertEquals(x, p.getX());
    }

    @Test
    void noMoveWhenFollowingIsOff() {
        Mob[] m = watchFight();
        set(MCConfig.FOLLOW_PLAYERS, false);
        drift(m, 100);
        tick(10);
        // The player joined at the origin, so an x of 0 means it never moved.
        assertEquals(0, serverPlayer().getX());
    }
}
