/*
 * Opens the mod's config screen through NeoForge's IConfigScreenFactory and drives it with
 * simulated mouse clicks, drags, typing and Escape. It checks that toggles, sliders, cycling
 * buttons and text boxes update the live config values, keep shot min no greater than shot max,
 * and write to melneto-client.toml. A second test renders the screen with no world loaded and
 * checks the colour of one pixel.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import java.nio.file.Files;

import net.minecraft.client.gui.components.AbstractWidget;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigScreenTest extends GameTest {

    @AfterAll
    static void resave() {
        // Writes the values held in memory back to disk after the tests, so the file matches the
        // live config.
        MCConfig.CLIENT_SPEC.save();
    }

    private static String file() throws Exception {
        return Files.readString(FMLPaths.GAMEDIR.get().resolve("config/melneto-client.toml"));
    }

    /**
     * Finds the first widget whose label starts with the given text and clicks it 10 pixels below
     * its top, dx pixels to the right of its centre. A slider therefore gets the value at that
     * position, and no match throws from orElseThrow.
     */
    private static AbstractWidget click(String label, int dx) {
        AbstractWidget w = mc.screen.children().stream()
            .filter(c -> c.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
        mc.screen.mouseClicked(w.getX() + w.getWidth() / 2 + dx, w.getY() + 10, 0);
        return w;
    }

    @Test
    void settingsScreenEditsAndSavesTheClientConfig() throws Exception {
        set(MCConfig.HUD_LETTERBOX, true);
        set(MCConfig.CAMERA_ORBIT_SPEED, 0.32);
        set(MCConfig.SHOT_MIN_SECONDS, 2.0);
        set(MCConfig.SHOT_MAX_SECONDS, 5.0);
        set(MCConfig.RECORD_ENCODER, "auto");
        set(MCConfig.FFMPEG_PATH, "");
        // The first loaded mod container supplies the config screen factory; null is passed for
        // the parent screen.
        ModContainer m = mods.get(0);
        mc.setScreen(m.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(m, null));

        // The letterbox toggle flips ON to OFF and saves the file at once, without waiting for the
        // screen to close.
        assertEquals("Letterbox: OFF", click("Letterbox: ON", 0).getMessage().getString());
        assertTrue(file().contains("letterbox = false"));

        // Clicking "Camera", and later "Record", opens that group so its widgets become children
        // of the screen.
        click("Camera", 0);
        AbstractWidget orbit = click("Orbit speed", 0);
        assertEquals("Orbit speed: 1.50 rad/s", orbit.getMessage().getString());
        // Dragging 500 pixels to the right puts the slider at its top value, 3.0.
        mc.screen.mouseDragged(orbit.getX() + 500, orbit.getY(), 0);
        assertEquals(3.0, MCConfig.CAMERA_ORBIT_SPEED.get());
        click("Shot min", 0);
        // Moving shot min to mid-range raises shot max to 10.5. Moving shot max 76 pixels left of
        // centre then pulls min down to 1.0, and the saved file ends up with both at 1.0, so min
        // never exceeds max.
        assertEquals(10.5, MCConfig.SHOT_MAX_SECONDS.get());
        click("Shot max", -76);
        assertEquals(1.0, MCConfig.SHOT_MIN_SECONDS.get());

        click("Record", 0);
        // The encoder button cycles auto, ffmpeg, built-in AVI (saved as "avi"), then back to
        // auto.
        AbstractWidget enc = click("Encoder", 0);
        assertEquals("ffmpeg", MCConfig.RECORD_ENCODER.get());
        click("Encoder", 0);
        assertEquals("Encoder: Built-in AVI", enc.getMessage().getString());
        assertTrue(file().contains("encoder = \"avi\""));
        click("Encoder", 0);
        assertEquals("auto", MCConfig.RECORD_ENCODER.get());
        click("FFmpeg path", 0);
        // The typed value has a leading and a trailing space, and the stored path is trimmed.
        for (char c : " /opt/ff ".toCharArray()) mc.screen.charTyped(c, 0);
        assertEquals("/opt/ff", MCConfig.FFMPEG_PATH.get());

        // Escape closes the screen, and the file then holds every edit.
        mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);
        String f = file();
        for (String s : new String[] {"orbitSpeed = 3.0", "shotMinSeconds = 1.0", "shotMaxSeconds = 1.0", "ffmpegPath = \"/opt/ff\""}) {
            assertTrue(f.contains(s), s);
        }
    }

    /** Issue 15, find 2: from the main menu the panorama went over the panel. */
    @Test
    void panelIsDrawnOverThePanoramaWithNoWorld() {
        mc.leaveWorld();
        ModContainer m = mods.get(0);
        mc.setScreen(m.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(m, null));
        mc.render(0F);
        // Samples one pixel of the rendered frame and requires it to differ from the listed
        // colour.
        assertNotEquals(0x28384A, mc.screenshot().getRGB(152, 282) & 0xFFFFFF);
    }
}
