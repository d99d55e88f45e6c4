/*
 * Tests the server-side battle detection through what the client shows. A real fight between
 * nearby mobs becomes a battle with a positive id and is announced again if the client drops it.
 * Fights that leave out the player's mode, exceed the allowed gap, run with detection off or lie
 * far away start nothing. A held death ends with the winner's kill-cam, a far or removed fighter
 * ends the battle at once, and an idle end still enforces the pair cooldown.
 */
package dev.melneto.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;
import dev.melneto.client.ClientBattle;
import dev.melneto.config.MCConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class BattleTrackerTest extends GameTest {

    /**
     * Ticks once, then asserts whether the client cinema is running.
     */
    private static void cinema(boolean on) {
        tick(1);
        assertEquals(on, ClientBattle.active());
    }

    /**
     * Spawns A and B five blocks apart at the given z, makes them fight and asserts that a cinema
     * starts.
     */
    private static Mob[] pair(double z) {
        Mob[] m = {mob("A", 5, z), mob("B", 10, z)};
        fight(m[0], m[1]);
        cinema(true);
        return m;
    }

    @Test
    void fightBecomesBattleAndIsReannounced() {
        pair(0);
        long id = ClientBattle.battleId();
        assertTrue(id > 0);
        // A local stop with both flags false; within 100 ticks the server announces the same
        // battle id again and the cinema returns.
        ClientBattle.stop(false, false);
        for (int i = 0; i < 100 && !ClientBattle.active(); i++) tick(1);
        assertTrue(ClientBattle.active());
        assertEquals(id, ClientBattle.battleId());
    }

    @Test
    void leftOutFightsStartNoCinema() {
        Mob m = mob("M", 3, 0);
        // A mob that only targets an armor stand does not make a battle.
        m.setTarget(spawn(new ArmorStand(world()), 5, 0));
        cinema(false);
        for (GameType mode : new GameType[] {GameType.CREATIVE, GameType.SPECTATOR}) {
            serverPlayer().setGameMode(mode);
            hit(m, serverPlayer(), 1);
            cinema(false);
        }
        serverPlayer().setGameMode(GameType.SURVIVAL);
        set(MCConfig.DETECT_ALLOW_PLAYERS, false);
        hit(serverPlayer(), m, 1);
        cinema(false);
        // C and D are 21 blocks apart, too far to count as one fight.
        fight(mob("C", 0, 30), mob("D", 0, 51));
        cinema(false);
        set(MCConfig.DETECT_ENABLED, false);
        fight(mob("E", 5, 5), mob("F", 8, 5));
        cinema(false);
        set(MCConfig.DETECT_ENABLED, true);
        // G and H fight about 100 blocks away; even after 100 ticks no cinema starts.
        fight(mob("G", 100, 0), mob("H", 103, 0));
        tick(100);
        cinema(false);
    }

    @Test
    void deathThatHoldsEndsWithWinnerKillcam() {
        Mob[] m = pair(0);
        hit(m[0], m[1], 100);
        // A death is not accepted at once: there is no kill-cam after 30 ticks, and there is one
        // after 55.
        tick(30);
        assertFalse(ClientBattle.director().isKillcam());
        tick(25);
        assertTrue(ClientBattle.director().isKillcam());
        assertEquals("A defeats B!", toast());
    }

    @Test
    void farOrRemovedFighterEndsAtOnce() {
        // Moving B to x 105 ends the battle within ten ticks, and so does discarding B.
        pair(0)[1].setPos(105, Level.GROUND_Y, 0);
        tick(10);
        cinema(false);
        pair(5)[1].discard();
        tick(10);
        cinema(false);
    }

    @Test
    void idleEndKeepsPairCooldownIssue8() {
        set(MCConfig.DETECT_ACTIVITY_TIMEOUT_SECONDS, 3);
        set(MCConfig.DETECT_PAIR_COOLDOWN_SECONDS, 5);
        Mob a = mob("A", 5, 0), b = mob("B", 10, 0);
        hit(a, b, 1);
        // A three-second timeout lets the battle run through 50 ticks and end by 75. A new hit
        // right away is inside the five-second pair cooldown and starts nothing, while one 100
        // ticks later starts a cinema again.
        tick(50);
        assertTrue(ClientBattle.active());
        tick(25);
        assertFalse(ClientBattle.active());
        hit(a, b, 1);
        cinema(false);
        tick(100);
        hit(a, b, 1);
        cinema(true);
    }
}
