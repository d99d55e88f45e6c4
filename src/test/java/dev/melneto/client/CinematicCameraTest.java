/*
 * Checks the cinematic camera from three sides: frames pushed during an automatic cinema reach the
 * game's main camera, and the N key cycles the camera modes with a toast; the mixin's injected
 * method moves the camera only while the camera is active; sample eases between the last two
 * frames, clamps the partial tick and shows a cut frame unchanged. The @AfterEach hook stops any
 * battle and deactivates the camera, so no frames carry over between tests.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.melneto.GameTest;
import dev.melneto.client.CinematicCamera.Frame;
import dev.melneto.mixin.CinematicCameraMixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CinematicCameraTest extends GameTest {

    /**
     * Records the position and rotation the mixin sets, in place of a real camera.
     */
    static class Cam extends CinematicCameraMixin {
        Vec3 pos;
        float yaw, pitch;

        protected void setPosition(Vec3 p) { pos = p; }

        protected void setRotation(float y, float x) { yaw = y; pitch = x; }
    }

    @AfterEach
    void off() {
        ClientBattle.stop(false, false);
        CinematicCamera.setActive(false);
    }

    @Test
    void framesReachTheCameraAndNCyclesModes() {
        // Two mobs targeting each other count as a fight, and two ticks start the cinema with no
        // manual pick.
        fight(mob("A", 3, 0), mob("B", 6, 2));
        tick(2);
        assertTrue(ClientBattle.active());
        for (int i = 0; i < 3; i++) {
            Frame last = CinematicCamera.sample(1F);
            tick(1);
            // Each tick pushes a frame whose eye differs from the one before.
            assertTrue(last.eye().distanceTo(CinematicCamera.sample(1F).eye()) > 0);
            mc.render(0.5F);
            // The render at partial tick 0.5 must leave the main camera at exactly the frame that
            // sample(0.5) gives.
            Frame f = CinematicCamera.sample(0.5F);
            Camera c = mc.getMainCamera();
            assertEquals(f.yaw(), c.getYRot());
            assertEquals(f.pitch(), c.getXRot());
            assertEquals(f.roll(), c.getRoll());
            assertEquals(f.fov(), c.getFov(), 1e-4);
        }
        // Starting from DIRECTOR, three presses of N pass ORBIT and BROADCAST and return to
        // DIRECTOR, following the enum's order.
        for (CameraMode m : new CameraMode[] {CameraMode.ORBIT, CameraMode.BROADCAST, CameraMode.DIRECTOR}) {
            mc.pressKey(GLFW.GLFW_KEY_N);
            tick(1);
            assertEquals(m, ClientBattle.director().mode());
            assertEquals("Camera: " + m.name().charAt(0) + m.name().substring(1).toLowerCase(), toast());
        }
    }

    @Test
    void mixinAppliesFrameOnlyWhileActive() throws Exception {
        // The injected method is private, so it is found and called by reflection.
        Method apply = CinematicCameraMixin.class.getDeclaredMethod("melneto$applyCinematicFrame",
            BlockGetter.class, Entity.class, boolean.class, boolean.class, float.class, CallbackInfo.class);
        apply.setAccessible(true);
        Field detached = CinematicCameraMixin.class.getDeclaredField("detached");
        detached.setAccessible(true);
        Cam cam = new Cam();
        CinematicCamera.push(new Frame(new Vec3(1, 2, 3), 40, 10, 0, 60), true);
        // While inactive, nothing is applied: no position is set and the camera stays attached.
        apply.invoke(cam, null, null, false, true, 0F, null);
        assertNull(cam.pos);
        assertFalse(detached.getBoolean(cam));
        CinematicCamera.setActive(true);
        apply.invoke(cam, null, null, false, true, 0F, null);
        // Once active, the pushed frame's eye and angles reach the camera, and the camera is
        // detached.
        assertEquals(3, cam.pos.z);
        assertEquals(40, cam.yaw);
        assertEquals(10, cam.pitch);
        assertTrue(detached.getBoolean(cam));
    }

    @Test
    void sampleEasesShortWayAndCutsShowLatest() {
        CinematicCamera.setActive(true);
        Frame first = new Frame(Vec3.ZERO, 350, 0, 0, 70);
        CinematicCamera.push(first, false);
        // With a single frame, previous and latest are the same object, which sample returns as it
        // is.
        assertSame(first, CinematicCamera.sample(0.5F));
        CinematicCamera.push(new Frame(new Vec3(10, 0, 0), 10, 20, 4, 90), false);
        Frame mid = CinematicCamera.sample(0.5F);
        // Halfway from x 0 to 10 gives 5; yaw 350 to 10 goes the short way to 0 (or 360); pitch 0
        // to 20 gives 10, roll 0 to 4 gives 2, fov 70 to 90 gives 80.
        assertEquals(5, mid.eye().x, 1e-6);
        assertEquals(0, Mth.wrapDegrees(mid.yaw()), 1e-4);
        assertEquals(10, mid.pitch(), 1e-4);
        assertEquals(2, mid.roll(), 1e-4);
        assertEquals(80, mid.fov(), 1e-4);
        // A partial tick of 2 is clamped to 1, giving the latest fov, 90.
        assertEquals(90, CinematicCamera.sample(2F).fov(), 1e-4);
        Frame cut = new Frame(Vec3.ZERO, 100, 0, 0, 30);
        CinematicCamera.push(cut, true);
        // A cut sets previous to the new frame as well, so the cut frame is returned unblended.
        assertSame(cut, CinematicCamera.sample(0.5F));
        CinematicCamera.setActive(false);
        // Deactivating drops both frames, so sample then gives null.
        assertNull(CinematicCamera.sample(0.5F));
    }
}
