/*
 * Opens the battle selection screen with the B key and clicks its rows by their label text. One
 * test picks two mobs and checks that a manual cinema starts on their client copies; the other
 * checks the message and the lone Done button when fewer than two fighters are in range.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BattleSelectScreenTest extends GameTest {

    private static void openWithB() {
        tick(1);
        mc.pressKey(GLFW.GLFW_KEY_B);
        tick(1);
        assertInstanceOf(BattleSelectScreen.class, mc.screen);
    }

    private static void pick(String name) {
        for (AbstractWidget w : mc.screen.children()) {
            // Rows are labelled with the entity name followed by a space and its distance in
            // parentheses.
            if (w.getMessage().getString().startsWith(name + " (")) {
                mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
                return;
            }
        }
        fail(name);
    }

    @Test
    void pickingTwoStartsManualCinemaOnThem() {
        Mob a = mob("Ann", 3, 0), b = mob("Bo", 6, 0);
        openWithB();
        long time = mc.level.getGameTime();
        tick(1);
        // The game time still advances while the screen is open, because it is not a pause screen.
        assertEquals(time + 1, mc.level.getGameTime());
        pick("Ann");
        // The second click on Ann does nothing: her button was greyed out by the first pick, so
        // the screen stays open.
        pick("Ann");
        assertNotNull(mc.screen);
        pick("Bo");
        assertNull(mc.screen);
        assertTrue(ClientBattle.active());
        // A manual cinema carries a negative battle id.
        assertTrue(ClientBattle.battleId() < 0);
        assertSame(client(a), ClientBattle.fighterA());
        assertSame(client(b), ClientBattle.fighterB());
    }

    @Test
    void fewerThanTwoInRangeShowsMessageAndEscapeCloses() {
        set(MCConfig.SELECT_RANGE, 16);
        mob("Near", 3, 0);
        mob("Far", 30, 0);
        openWithB();
        assertEquals("No two fighters nearby", actionBar());
        // With a range of 16, Far at 30 is left out, so only Near's row and the Done button
        // remain.
        assertEquals(2, mc.screen.children().size());
        mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);
    }
}
