/*
 * Renders battle cinema frames and checks the screenshot pixels. The tests cover the cinematic HUD
 * layer that replaces the vanilla ones, the black letterbox bands, both health bars, the toast and
 * hint text, and hints that fade when idle and return on a key press. They also check that each
 * HUD toggle removes its own piece. A pixel region counts as drawn when any pixel in it differs
 * from the plain sky colour.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HudOverlayTest extends GameTest {
    static final int SKY = 0x78A6FF;
    /**
     * Boxes are {x0, y0, x1, y1}, with x1 and y1 exclusive, on the 640 by 360 screenshot.
     */
    static final int[] TOAST = {0, 290, 640, 302}, HINTS = {0, 304, 640, 316};
    Mob a, b;

    BufferedImage cinema() {
        a = mob("Alpha", -3, 10);
        b = mob("Beta", 3, 10);
        fight(a, b);
        // Plays 20 ticks so the HUD has time to appear before the screenshot.
        return frame(20);
    }

    static BufferedImage frame(int ticks) {
        play(ticks);
        return mc.screenshot();
    }

    static int ink(BufferedImage s, int[] box) {
        // Box area minus the sky pixels. The TOAST box spans 640 × 12 = 7680 pixels, so ink is 0
        // only if all of them show the sky.
        return (box[2] - box[0]) * (box[3] - box[1]) - count(s, box, SKY);
    }

    static int count(BufferedImage s, int[] box, int rgb) {
        int n = 0;
        for (int y = box[1]; y < box[3]; y++)
            for (int x = box[0]; x < box[2]; x++) if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    static boolean near(BufferedImage s, int x, int y, int rgb) {
        int p = s.getRGB(x, y);
        // Compares the blue, green and red bytes in turn and fails on a difference above 8 in any
        // of them; alpha is ignored.
        for (int i = 0; i < 24; i += 8) if (Math.abs((p >> i & 255) - (rgb >> i & 255)) > 8) return false;
        return true;
    }

    @Test
    void cinemaDrawsMovieHudInsteadOfVanillaLayers() throws Exception {
        BufferedImage s = cinema();
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("melneto", "cinematic")), mc.renderedLayers);
        // Two 30-row black bands, top and bottom, give exactly 640 × 60 pure black pixels.
        assertEquals(640 * 60, count(s, new int[] {0, 0, 640, 30}, 0) + count(s, new int[] {0, 330, 640, 360}, 0));
        assertTrue(near(s, 215, 61, 0x4DD8FF) && near(s, 425, 61, 0xFF5C7A), "health bars");
        assertFalse(near(s, 215, 57, 0x0A0E12), "the bar background keeps its own alpha");
        assertTrue(ink(s, TOAST) > 0 && ink(s, HINTS) > 0);
        hit(b, a, 10);
        // After a hit of 10 the left bar no longer reaches x 215, so the pixel loses the bar
        // colour.
        assertFalse(near(frame(1), 215, 61, 0x4DD8FF), "half health, half bar");

        tick(160);
        // After 160 idle ticks the hints are gone entirely.
        assertEquals(0, ink(frame(1), HINTS));
        mc.pressKey(GLFW.GLFW_KEY_W);
        assertTrue(ink(frame(12), HINTS) > 0, "a key press brings the hints back");

        command("melneto stop");
        s = frame(20);
        // Stopping restores the vanilla layers, and the top row shows sky again because the
        // letterbox is gone.
        assertEquals(List.of("hotbar", "crosshair", "overlay_message", "cinematic"),
            mc.renderedLayers.stream().map(ResourceLocation::getPath).toList());
        assertEquals(SKY, s.getRGB(320, 2) & 0xFFFFFF);
    }

    @Test
    void eachHudToggleHidesItsPiece() {
        set(MCConfig.HUD_GRAIN, false);
        BufferedImage s = cinema();
        List<BooleanValue> toggles = List.of(MCConfig.HUD_LETTERBOX, MCConfig.HUD_HEALTH_BARS, MCConfig.HUD_HINTS, MCConfig.HUD_VS_TITLE);
        // Each box lines up with the toggle at the same index in toggles, so the two lists must
        // stay in the same order.
        int[][] boxes = {{0, 0, 640, 10}, {19, 58, 227, 65}, HINTS, {0, 100, 640, 160}};
        for (int i = 0; i < boxes.length; i++) {
            assertNotEquals(0, ink(s, boxes[i]), "drawn " + i);
            set(toggles.get(i), false);
            s = frame(1);
            assertEquals(0, ink(s, boxes[i]), "hidden " + i);
        }
    }
}
