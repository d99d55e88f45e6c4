/*
 * Checks the key bindings and chat commands for the battle cinema. G toggles auto-cinema, F9
 * toggles recording and B is pressed too; all are checked to do nothing while a screen is open.
 * The commands start a manual battle, switch camera modes, turn auto-cinema on and off, and stop.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import java.util.Set;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ControlsTest extends GameTest {

    /**
     * Presses the key, then ticks once so the client handles it.
     */
    private static void press(int key) {
        mc.pressKey(key);
        tick(1);
    }

    @Test
    void keysToggleAutoAndRecordOnlyWithoutScreen() {
        set(MCConfig.AUTO_CINEMA, true);
        set(MCConfig.RECORD_ENCODER, "avi");
        // G turns auto-cinema off in both the runtime flag and the config, and reports it on the
        // action bar.
        press(GLFW.GLFW_KEY_G);
        assertFalse(ClientBattle.autoCinema());
        assertFalse(MCConfig.AUTO_CINEMA.get());
        assertEquals("Auto-cinema OFF", actionBar());
        press(GLFW.GLFW_KEY_G);
        assertTrue(MCConfig.AUTO_CINEMA.get());
        // With the AVI encoder selected, F9 starts recording and a second press stops it after two
        // played ticks.
        press(GLFW.GLFW_KEY_F9);
        assertTrue(RecordingManager.isRecording());
        play(2);
        press(GLFW.GLFW_KEY_F9);
        assertFalse(RecordingManager.isRecording());

        BattleSelectScreen screen = new BattleSelectScreen();
        mc.setScreen(screen);
        // With a screen open, G, F9 and B change nothing: the same screen stays, auto-cinema stays
        // on and no recording starts.
        mc.pressKey(GLFW.GLFW_KEY_G);
        mc.pressKey(GLFW.GLFW_KEY_F9);
        press(GLFW.GLFW_KEY_B);
        assertSame(screen, mc.screen);
        mc.setScreen(null);
        tick(1);
        assertTrue(ClientBattle.autoCinema());
        assertFalse(RecordingManager.isRecording());
        assertNull(mc.screen);
    }

    @Test
    void commands() throws Exception {
        set(MCConfig.AUTO_CINEMA, true);
        set(MCConfig.SELECT_RANGE, 64);
        mob("Far1", 40, 0);
        mob("Far2", 41, 0);
        tick(1);
        // Far1 and Far2, at x 40 and 41, do not make a pair for the start command, so it fails
        // with an action-bar message.
        command("melneto start");
        assertFalse(ClientBattle.active());
        assertEquals("No two fighters nearby", actionBar());

        Mob a = mob("A", 3, 0), b = mob("B", 3, 2);
        mob("C", 8, 0);
        tick(1);
        // The start command pairs A and B, two blocks apart, rather than C. A manual battle gets a
        // negative id.
        command("melneto start");
        assertTrue(ClientBattle.active());
        assertTrue(ClientBattle.battleId() < 0);
        assertEquals(Set.of(client(a), client(b)), Set.of(ClientBattle.fighterA(), ClientBattle.fighterB()));
        command("melneto mode orbit");
        assertEquals(CameraMode.ORBIT, ClientBattle.director().mode());
        command("melneto mode broadcast");
        assertEquals(CameraMode.BROADCAST, ClientBattle.director().mode());
        command("melneto mode director");
        assertEquals(CameraMode.DIRECTOR, ClientBattle.director().mode());
        // Each mode change shows a toast naming the camera.
        assertEquals("Camera: Director", toast());
        command("melneto auto off");
        assertFalse(MCConfig.AUTO_CINEMA.get());
        command("melneto auto on");
        assertTrue(ClientBattle.autoCinema());
        command("melneto stop");
        assertFalse(ClientBattle.active());
        assertEquals("Battle cinema stopped", actionBar());
    }
}
