/*
 * Checks what the client hides and freezes while a battle cinema runs: the local player's model
 * and hand, player movement and attacks, the fighter whose eyes the camera uses, and idle mobs
 * that stand between the camera and a fighter. Each test first starts a cinema through cinema().
 * It then probes the result with drawn(), which renders one frame and checks the entity list, and
 * with moves(), which feeds input for one tick and reads back what survives.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CleanShotTest extends GameTest {
    /**
     * The two fighters spawned by cinema(); the tests later look up their client copies to check
     * visibility.
     */
    Mob a, b;

    /**
     * Spawns two mobs six blocks apart at z 10, makes them fight and asserts that one tick later
     * the client cinema is running.
     */
    void cinema() {
        a = mob("Alpha", -3, 10);
        b = mob("Beta", 3, 10);
        fight(a, b);
        tick(1);
        assertTrue(ClientBattle.active());
    }

    static boolean drawn(LivingEntity e) {
        // Renders one frame so that renderedEntities reflects the current camera and hiding rules
        // before it is read.
        mc.render(0);
        return mc.renderedEntities.contains(e);
    }

    /**
     * Sets forward impulse, up and jumping, ticks once and sums what is left: 1 + 1 + 1 = 3 when
     * input passes through, 0 when the cinema clears all three.
     */
    static float moves() {
        Input in = mc.player.input;
        in.forwardImpulse = 1;
        in.up = in.jumping = true;
        tick(1);
        return in.forwardImpulse + (in.up ? 1 : 0) + (in.jumping ? 1 : 0);
    }

    @Test
    void cinemaHidesPlayerHandAndPovSubjectAndFreezesInput() {
        set(MCConfig.SHOT_MIN_SECONDS, 1.0);
        set(MCConfig.SHOT_MAX_SECONDS, 1.0);
        set(MCConfig.DETECT_ACTIVITY_TIMEOUT_SECONDS, 120);
        // Baseline before any cinema: input, the player model, the hand and attacking all work.
        assertEquals(3, moves());
        assertTrue(drawn(mc.player) && mc.handRendered);
        assertTrue(mc.attack());

        cinema();
        assertEquals(0, moves());
        assertFalse(drawn(mc.player) || mc.handRendered);
        assertFalse(mc.attack());
        set(MCConfig.HIDE_PLAYER_MODEL, false);
        // The player model shows again once HIDE_PLAYER_MODEL is off, while the cinema still runs.
        assertTrue(drawn(mc.player) && drawn(client(a)));

        hit(a, b, 1);
        // One-second shots make the director change shot often, and the 120-second activity
        // timeout keeps the battle alive while this loop waits up to 2000 ticks for a shot through
        // the attacker's eyes.
        for (int i = 0; i < 2000 && drawn(client(a)); i++) tick(1);
        assertFalse(drawn(client(a)), "attacker seen through its own eyes");
        assertTrue(drawn(client(b)));
    }

    @Test
    void onlyIdleBystandersOnTheSightLineAreHidden() throws Exception {
        cinema();
        command("melneto mode broadcast");
        tick(60);
        // Places the blocker 90% of the way from the broadcast camera to fighter a's eyes, right
        // on the sight line.
        Vec3 p = ClientBattle.director().cameraPos().lerp(client(a).getEyePosition(), 0.9);
        Mob blocker = mob("Blocker", p.x, p.z), behind = mob("Behind", 0, 9.3);
        tick(1);
        assertFalse(drawn(client(blocker)));
        assertTrue(drawn(client(behind)));
        set(MCConfig.HIDE_BLOCKING_MOBS, false);
        tick(1);
        assertTrue(drawn(client(blocker)));
        set(MCConfig.HIDE_BLOCKING_MOBS, true);
        // A swing makes the blocker active rather than idle, so it must stay drawn even with
        // hiding back on.
        blocker.swing();
        tick(1);
        assertTrue(drawn(client(blocker)));
    }
}
