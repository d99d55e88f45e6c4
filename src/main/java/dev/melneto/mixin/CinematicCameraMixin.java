/*
 * Runs at the tail of every Camera.setup call, so the cinematic transform wins over anything
 * vanilla set that frame. It takes effect only when CinematicCamera is active and sample returns a
 * frame for the given partial tick.
 */
package dev.melneto.mixin;

import dev.melneto.client.CinematicCamera;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the engine has computed the entity camera transform for the frame,
 * overrides position and rotation with the cinematic frame and forces
 * detached mode.
 */
@Mixin(Camera.class)
public abstract class CinematicCameraMixin {
	/**
	 * These shadow members map to Camera's own detached field and setter methods, letting the
	 * injection write them directly.
	 */
	@Shadow
	private boolean detached;

	@Shadow
	protected abstract void setPosition(Vec3 pos);

	@Shadow
	protected abstract void setRotation(float yRot, float xRot);

	@Inject(method = "setup", at = @At("TAIL"))
	private void melneto$applyCinematicFrame(BlockGetter level, Entity entity, boolean detachedCamera,
			boolean firstPersonView, float partialTick, CallbackInfo ci) {
		if (!CinematicCamera.active()) {
			return;
		}
		CinematicCamera.Frame frame = CinematicCamera.sample(partialTick);
		// A null frame leaves the vanilla transform untouched for this frame.
		if (frame == null) {
			return;
		}
		setPosition(frame.eye());
		detached = true;
		setRotation(frame.yaw(), frame.pitch());
	}
}
