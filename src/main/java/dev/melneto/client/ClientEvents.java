/*
 * Connects the cinema camera to the client event loop. Each client tick drains the four key
 * bindings, reloads the auto-cinema flag from config, and then advances ClientBattle, which holds
 * all battle state. While a battle is active, movement and attack/use input are blocked. The hand,
 * vanilla GUI layers and any entities ClientBattle picks are not drawn, and camera angles and FOV
 * come from CinematicCamera samples. Logging out and /melneto stop both end the cinema without
 * promoting a queued battle, and /melneto start pairs the two closest nearby living entities.
 */
package dev.melneto.client;

import dev.melneto.config.MCConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client input + render hooks for cinema camera mode.
 */
@EventBusSubscriber(modid = "melneto", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    // ── key input ──────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Each while loop drains every queued press for its binding, so several presses in one
        // tick each take effect. Presses made while a screen is open are still consumed, but they
        // do nothing.
        while (ClientInit.keySelect != null && ClientInit.keySelect.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new BattleSelectScreen());
        }
        while (ClientInit.keyMode != null && ClientInit.keyMode.consumeClick()) {
            if (mc.screen == null && ClientBattle.active()) {
                // The mode cycles from the director's current mode. This only runs inside the
                // active() check because director() is null when no battle is running.
                CameraMode next = ClientBattle.director().mode().next();
                ClientBattle.director().setMode(next);
                ClientBattle.showToast(Component.translatable("msg.melneto.mode_set",
                        Component.translatable(next.translationKey())));
            }
        }
        while (ClientInit.keyAuto != null && ClientInit.keyAuto.consumeClick()) {
            if (mc.screen == null) ClientBattle.setAutoCinema(!ClientBattle.autoCinema());
        }
        // The recorder toggle is not tied to an active battle. RecordingManager decides what a
        // manual toggle means.
        while (ClientInit.keyRecord != null && ClientInit.keyRecord.consumeClick()) {
            if (mc.screen == null) {
                RecordingManager.toggleManual();
            }
        }

        // keep the live auto-cinema gate in sync with the config (edits while connected)
        ClientBattle.refreshAutoFromConfig();
        // This runs after the keys and the config reload. setAutoCinema already wrote the new
        // value to config, so the reload reads back that same value instead of undoing a keyAuto
        // toggle.
        ClientBattle.tick();
    }

    // ── freeze player movement during cinema ───────────────────

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!ClientBattle.active()) return;
        // Only the local player's input is cleared. Input updates for any other entity pass
        // through unchanged.
        if (event.getEntity() != Minecraft.getInstance().player) return;
        Input in = event.getInput();
        // Both the analog impulses and the key flags are cleared, so walking, strafing, jumping
        // and sneaking all stay blocked while the camera is away from the player.
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    /**
     * Suppress the attack/use key while a battle plays, so the player never swings at
     * anything. Movement is frozen via {@link #onMovementInput} and the hand hidden via
     * {@link #onRenderHand}.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered e) {
        if (ClientBattle.active()) {
            // Cancelling stops the attack/use from reaching the world. Turning off the swing
            // separately also keeps the arm from animating on the client.
            e.setCanceled(true);   // no attack/use reaches the world
            e.setSwingHand(false); // and no client-side arm swing either
        }
    }

    /** A keypress outside screens brings the control hints back. */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key e) {
        // only react to a key press
        if (e.getAction() != GLFW.GLFW_PRESS) return;
        // Only a real press outside screens brings the hints back. Repeat and release actions are
        // ignored by the check above.
        if (Minecraft.getInstance().screen == null) HudOverlay.pokeHints();
    }

    /** Hand each rendered world frame to the recorder. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Filtering to AFTER_LEVEL gives the recorder one call per frame, after the world is fully
        // drawn. Without it, it would be called once per render stage. Whether to capture anything
        // is left to RecordingManager.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        RecordingManager.onWorldFrame(Minecraft.getInstance(),
                event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    // ── hide player hand ───────────────────────────────────────

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // This checks CinematicCamera rather than ClientBattle, so the hand stays hidden whenever
        // the camera itself is on.
        if (CinematicCamera.active()) event.setCanceled(true);
    }

    /** Hide chosen entities during cinema. */
    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (ClientBattle.shouldHideEntity(event.getEntity())) event.setCanceled(true);
    }

    // ── strip UI during cinema ─────────────────────────────────

    @SubscribeEvent
    public static void onRenderGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        if (!CinematicCamera.active()) return;
        // Layers in the mod's own namespace pass through, so its HUD keeps drawing while every
        // other layer is cancelled.
        if ("melneto".equals(event.getName().getNamespace())) return; // our HUD layers still draw
        event.setCanceled(true);
    }

    // ── camera override + FOV ──────────────────────────────────

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        CinematicCamera.Frame f = CinematicCamera.sample((float) event.getPartialTick());
        // If the sample is null or the camera is off, the vanilla yaw, pitch and roll are left as
        // they are. Position is not touched here.
        if (CinematicCamera.active() && f != null) {
            // Only override yaw/pitch/roll.
            event.setYaw(f.yaw());
            event.setPitch(f.pitch());
            event.setRoll(f.roll());
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // FOV events that were not computed from the configured FOV are left alone, so only the
        // normal view FOV is replaced by the frame's value.
        if (!event.usedConfiguredFov() || !CinematicCamera.active()) return;
        CinematicCamera.Frame f = CinematicCamera.sample((float) event.getPartialTick());
        if (f != null) event.setFOV(f.fov());
    }

    // ── leave-world cleanup ────────────────────────────────────

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // notify=false skips pair suppression and the stop message, and autoNext=false keeps a
        // queued battle from starting while the world unloads. If nothing is active, stop returns
        // at once.
        ClientBattle.stop(false, false);
    }

    // ── client commands (/melneto …) ───────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("melneto")
                        .then(Commands.literal("stop").executes(ctx -> {
                            // notify=true makes stop suppress re-detection of this exact pair for
                            // 600 ticks and print the stop message.
                            ClientBattle.stop(true, false); // explicit user action → don't chain
                            return 1;
                        }))
                        .then(Commands.literal("start").executes(ctx -> {
                            startNearestPair();
                            return 1;
                        }))
                        .then(Commands.literal("mode")
                                .then(Commands.literal("director").executes(ctx -> setMode(CameraMode.DIRECTOR)))
                                .then(Commands.literal("orbit").executes(ctx -> setMode(CameraMode.ORBIT)))
                                .then(Commands.literal("broadcast").executes(ctx -> setMode(CameraMode.BROADCAST))))
                        .then(Commands.literal("auto")
                                .then(Commands.literal("on").executes(ctx -> { ClientBattle.setAutoCinema(true); return 1; }))
                                .then(Commands.literal("off").executes(ctx -> { ClientBattle.setAutoCinema(false); return 1; })))
        );
    }

    private static int setMode(CameraMode mode) {
        // The mode only applies while a battle runs, but the toast always shows. When no battle is
        // active, showToast falls back to an action-bar message.
        if (ClientBattle.active()) ClientBattle.director().setMode(mode);
        ClientBattle.showToast(Component.translatable("msg.melneto.mode_set",
                Component.translatable(mode.translationKey())));
        return 1;
    }

    /** Client-side pick of the closest pair within the configured select range (capped
     *  at 32 blocks). Never pairs the player with themselves. */
    private static void startNearestPair() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (mc.player == null || level == null) return;

        // The search box is capped at 32 blocks. For example, a SELECT_RANGE of 48 still inflates
        // the player's box by 32 on every side.
        double range = Math.min(32.0, MCConfig.SELECT_RANGE.get());
        var box = mc.player.getBoundingBox().inflate(range);
        // The filter excludes the local player, dead or removed entities, and armor stands.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != mc.player && e.isAlive() && !e.isRemoved()
                        && !(e instanceof ArmorStand));

        LivingEntity bestA = null, bestB = null;
        double best = Double.MAX_VALUE;
        // This scans every ordered pair, so each pair is checked twice. Squared distance keeps the
        // same ordering without a square root, and strict < keeps the first pair found when
        // distances tie.
        for (LivingEntity a : candidates) {
            for (LivingEntity b : candidates) {
                if (a == b) continue;
                double d = a.distanceToSqr(b);
                if (d < best) { best = d; bestA = a; bestB = b; }
            }
        }
        // bestA stays null only when there are fewer than two candidates.
        if (bestA == null) {
            mc.player.displayClientMessage(Component.translatable("msg.melneto.missing"), true);
            return;
        }
        // startManual gives the battle a negative time-based id. start can still refuse the pair
        // if the player or either fighter is dead.
        ClientBattle.startManual(bestA, bestB);
    }
}
