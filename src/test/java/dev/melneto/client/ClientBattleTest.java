/*
 * Drives the client battle cinema end to end: how a start announced by the server or by local
 * detection changes camera options and shows a title, how announcements are queued, re-used or
 * suppressed, and how a death, a revival, a lost fighter, an idle fight, a dead player or leaving
 * the world ends or changes it. Tests steer the shared ClientBattle state with fight(), hit() and
 * server packets, then tick and read active(), battleId(), the fighters and the director.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;
import dev.melneto.network.BattleEndPacket;
import dev.melneto.network.BattleStartPacket;

import net.minecraft.client.CameraType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ClientBattleTest extends GameTest {

    @Test
    void battleStartRollsTheCinemaAndItsEndRestoresTheView() {
        // Third person is set first so the test can see the cinema switch to first person and
        // later restore the player's own choice.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        Mob a = mob("Zed", 3, 0), b = mob("Rex", 6, 0);
        fight(a, b);
        tick(1);
        assertTrue(ClientBattle.active());
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        assertFalse(mc.options.bobView().get());
        assertEquals("Zed VS Rex", toast());
        // Moving Zed 110 blocks away ends the battle within ten ticks, and the end must put back
        // the camera type and view bobbing.
        a.setPos(110, Level.GROUND_Y, 0);
        tick(10);
        assertFalse(ClientBattle.active());
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        assertTrue(mc.options.bobView().get());
        // Leaves the camera in first person so later tests start from the same view.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    @Test
    void startRulesQueueAndSuppression() throws Exception {
        set(MCConfig.AUTO_CINEMA, true);
        set(MCConfig.CAMERA_MAX_SPREAD, 24.0);
        Mob a = mob("A", 2, 0), b = mob("B", 4, 0), c = mob("C", 0, 3), d = mob("D", 0, 5);
        // With auto-cinema off, a server announcement alone must not start a cinema.
        command("melneto auto off");
        announce(5, a, b);
        assertFalse(ClientBattle.active());
        command("melneto auto on");
        fight(a, b);
        tick(1);
        CinematicDirector director = ClientBattle.director();
        // A new announcement for the same pair in reversed order keeps the running director and
        // only takes on the new id 77.
        announce(77, b, a);
        assertEquals(77, ClientBattle.battleId());
        assertSame(director, ClientBattle.director());
        // A second fight while one is running is queued; fighter A stays the first battle's.
        fight(c, d);
        tick(1);
        assertSame(client(a), ClientBattle.fighterA());
        // Pushing A 34 blocks out ends the first battle, and the queued C versus D battle takes
        // over.
        a.setPos(34, Level.GROUND_Y, 0);
        tick(1);
        assertSame(client(c), ClientBattle.fighterA());
        a.discard();
        long cd = ClientBattle.battleId();
        command("melneto stop");
        // Re-announcing the id that was just stopped by command is suppressed, but a different id
        // (9) starts again.
        announce(cd, d, c);
        assertFalse(ClientBattle.active());
        announce(9, b, c);
        assertSame(client(b), ClientBattle.fighterA());
    }

    @Test
    void confirmedDeathPlaysTheKillcamOnTheWinner() {
        set(MCConfig.KILLCAM_SECONDS, 1.0);
        // With a one-second kill-cam the cinema holds for 20 ticks: still active after 19, ended
        // on the 20th.
        downUntilConfirmed();
        assertTrue(ClientBattle.director().isKillcam());
        assertEquals("Zed defeats Rex!", toast());
        tick(19);
        assertTrue(ClientBattle.active());
        tick(1);
        assertFalse(ClientBattle.active());
    }

    /** Issue #9: with the kill-cam turned off, a won battle still held it. */
    @Test
    void killcamTurnedOffEndsTheCinemaAtOnce() {
        set(MCConfig.HUD_KILLCAM, false);
        downUntilConfirmed();
        assertFalse(ClientBattle.active());
    }

    /** Issue 15, find 1: a winner that this client has not loaded. */
    @Test
    void serverEndNamingAnUnloadedWinnerStillPlaysTheKillcam() {
        Mob a = mob("Zed", 3, 0), b = mob("Rex", 6, 0);
        fight(a, b);
        tick(1);
        // 99999 names a winner this client has no entity for; the kill-cam must still play.
        PacketDistributor.sendToPlayer(serverPlayer(), new BattleEndPacket(ClientBattle.battleId(), 99999));
        tick(1);
        assertTrue(ClientBattle.director().isKillcam());
    }

    @Test
    void downedFighterBackUpResumesAsPhase2() {
        Mob a = mob("Zed", 3, 0), b = mob("Rex", 6, 0);
        fight(a, b);
        tick(1);
        alignToServerChecks();
        // Setting deathTime to 0 on each of 41 ticks keeps the downed body around long enough for
        // the death to be confirmed, so a later health of 20 counts as a return and switches the
        // cinema to phase 2.
        hit(a, b, 20);
        for (int i = 0; i < 41; i++) {
            b.deathTime = 0;
            tick(1);
        }
        assertTrue(ClientBattle.director().isKillcam());
        assertEquals("Zed defeats Rex!", toast());
        b.setHealth(20);
        tick(1);
        assertFalse(ClientBattle.director().isKillcam());
        assertEquals("Rex is back up! Phase 2", toast());
    }

    @Test
    void fighterOutOfSightKeepsTheCinemaForTheGraceOnly() {
        Mob a = mob("A", 3, 0), b = mob("B", 6, 0);
        fight(a, b);
        tick(1);
        // The grace for a missing fighter lasts 100 ticks and ends the cinema on the 101st; seeing
        // the fighter again restarts that count, as the second removal shows.
        world().entities().remove(b);
        tick(100);
        assertTrue(ClientBattle.active());
        world().addFreshEntity(b);
        tick(1);
        assertSame(client(b), ClientBattle.fighterB());
        world().entities().remove(b);
        tick(100);
        assertTrue(ClientBattle.active());
        tick(1);
        assertFalse(ClientBattle.active());
    }

    @Test
    void idleFightAndDeadPlayerEndTheCinema() {
        set(MCConfig.DETECT_ACTIVITY_TIMEOUT_SECONDS, 3);
        Mob a = mob("A", 3, 0), b = mob("B", 6, 0), c = mob("C", 0, 3), d = mob("D", 0, 6);
        fight(a, b);
        // With a three-second activity timeout the test expects the idle fight to keep the cinema
        // through 200 ticks and end it on the 201st.
        tick(200);
        assertTrue(ClientBattle.active());
        tick(1);
        assertFalse(ClientBattle.active());
        a.discard();
        fight(c, d);
        tick(1);
        assertTrue(ClientBattle.active());
        // A dead local player ends the cinema on the next tick.
        serverPlayer().setHealth(0);
        tick(1);
        assertFalse(ClientBattle.active());
    }

    @Test
    void leavingTheWorldStopsWithoutChainingTheQueuedBattle() {
        Mob a = mob("A", 3, 0), b = mob("B", 6, 0), c = mob("C", 0, 3), d = mob("D", 0, 6);
        fight(a, b);
        fight(c, d);
        tick(1);
        assertTrue(ClientBattle.active());
        // Leaving must stop the cinema at once, without passing on to the queued C versus D fight.
        mc.leaveWorld();
        assertFalse(ClientBattle.active());
        // Removes the mobs so they do not affect later tests.
        for (Mob m : new Mob[] {a, b, c, d}) m.discard();
    }

    /**
     * Downs Rex in a manual cinema with no server battle, so that the client's own death check
     * confirms it on the 41st tick, after the body has gone (issue 15, find 4).
     */
    private static void downUntilConfirmed() {
        set(MCConfig.DETECT_ENABLED, false);
        Mob a = mob("Zed", 3, 0), b = mob("Rex", 6, 0);
        tick(1);
        ClientBattle.startManual(client(a), client(b));
        hit(a, b, 20);
        tick(40);
        assertTrue(ClientBattle.active());
        tick(1);
    }

    /**
     * Ticks until the integrated server's tick count is a multiple of 10, so the 41-tick loop that
     * follows starts at the same point of that ten-tick cycle on every run.
     */
    private static void alignToServerChecks() {
        while (mc.getSingleplayerServer().getTickCount() % 10 != 0) tick(1);
    }

    /**
     * Sends a BattleStartPacket with the two entity ids to the local player and ticks once so the
     * client handles it.
     */
    private static void announce(long id, Mob x, Mob y) {
        PacketDistributor.sendToPlayer(serverPlayer(), new BattleStartPacket(id, x.getId(), y.getId()));
        tick(1);
    }
}
