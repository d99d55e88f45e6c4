package dev.melneto.client;

import dev.melneto.config.MCConfig;
import dev.melneto.network.CinemaFollowPacket;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side session state for the melneto battle cinema camera.
 *
 * Holds everything the camera/HUD need to render: the two fighters, the active
 * {@link CinematicDirector}, camera bookkeeping, and animated health readouts.
 */
public final class ClientBattle {

    private ClientBattle() {}

    private static long battleId;                // matches the server battle id
    private static LivingEntity fighterA;
    private static LivingEntity fighterB;

    private static CinematicDirector director;
    private static boolean manual;

    private static CameraType previousType;
    private static boolean previousBobbing;

    /** Client-side auto-cinema gate, kept in sync with config. */
    private static boolean autoCinema = true;

    /** Animated health readouts for the HUD. */
    private static float shownHealthA = -1;
    private static float shownHealthB = -1;

    // death-confirmation / killcam timing
    private static boolean killcamStarted;
    private static Vec3 loserDeathPos;
    private static LivingEntity killcamWinner;
    /** Ticks a fighter must stay down before the finisher is played. */
    private static final int DEATH_CONFIRM_TICKS = 40;
    private static LivingEntity dyingFighter;
    private static int deathConfirmTicks;
    private static long serverEndedBattleId;

    // HUD banner state
    private static int ageTicks;
    private static Component toast;
    private static int toastTicks;

    /**
     * Fighter ids, kept so a removed fighter reference can be looked up again.
     */
    private static int fighterIdA = -1;
    private static int fighterIdB = -1;
    private static int reacquireTicks;
    private static final int REACQUIRE_GRACE_TICKS = 100; // ~5s to find a fighter again

    private static int lastCombatTicks;

    // ── pending-next battle ──
    // The next battle to show once the current cinema ends, so back-to-back
    // fights chain without gaps.
    private static long pendingBattleId;
    private static LivingEntity pendingA;
    private static LivingEntity pendingB;

    // ── lifecycle ──────────────────────────────────────────────

    public static boolean active() {
        return director != null && CinematicCamera.active();
    }

    public static LivingEntity fighterA() { return fighterA; }
    public static LivingEntity fighterB() { return fighterB; }

    public static CinematicDirector director() { return director; }

    /**
     * Whether an entity should be hidden during cinema: the local player (if configured),
     * the current POV subject, and (if configured) mobs blocking the view of the fight.
     */
    public static boolean shouldHideEntity(Entity entity) {
        if (!active() || director == null) return false;
        if (MCConfig.HIDE_PLAYER_MODEL.get() && entity == Minecraft.getInstance().player) return true;
        if (director.isPovSubject(entity)) return true;
        return MCConfig.HIDE_BLOCKING_MOBS.get() && director.isBlockingFight(entity);
    }

    public static boolean isManual() { return manual; }
    public static long battleId() { return battleId; }

    public static float shownHealthA() { return shownHealthA; }
    public static float shownHealthB() { return shownHealthB; }

    public static boolean autoCinema() { return autoCinema; }

    public static int ageTicks() { return ageTicks; }

    /** Transient HUD status toast, or null. */
    public static Component toast() { return toast; }

    /** 0..1 alpha of the current toast (fade-in / hold / fade-out). */
    public static float toastAlpha() {
        if (toast == null || toastTicks <= 0) return 0;
        // toastTicks counts down from 70. The fade-in takes the first 8 ticks and the fade-out the
        // last 12, for example 66 ticks left gives in = 0.5, and 6 left gives out = 0.5.
        float in = Mth.clamp((70 - toastTicks) / 8.0f, 0, 1);
        float out = Mth.clamp(toastTicks / 12.0f, 0, 1);
        return Math.min(in, out);
    }

    public static void showToast(Component message) {
        Minecraft mc = Minecraft.getInstance();
        // The toast is only drawn while cinema is active, so otherwise the same message goes to
        // the action bar.
        if (active()) { toast = message; toastTicks = 70; }
        else if (mc.player != null) mc.player.displayClientMessage(message, true);
    }

    /** Toggle/set the client-side auto-cinema gate, mirroring it to config for persistence. */
    public static void setAutoCinema(boolean value) {
        autoCinema = value;
        // Writes to config only on a real change, so the periodic refreshAutoFromConfig reads back
        // the same value.
        if (MCConfig.AUTO_CINEMA.get() != value) MCConfig.AUTO_CINEMA.set(value);
        showToast(Component.translatable(value ? "msg.melneto.auto_on" : "msg.melneto.auto_off"));
    }

    /** Re-seed from config, in case it was edited while connected. */
    public static void refreshAutoFromConfig() { autoCinema = MCConfig.AUTO_CINEMA.get(); }

    // ── starting / stopping ────────────────────────────────────

    public static void handleServerStart(long id, int aId, int bId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !autoCinema) return;
        // Suppress only the SAME pair re-detected right after an explicit stop — a
        // new pairing (different fighter) still auto-starts.
        if (suppressTicks > 0
                && ((aId == suppressedIdA && bId == suppressedIdB)
                    || (aId == suppressedIdB && bId == suppressedIdA))) {
            return;
        }
        // Both ids must resolve to loaded living entities on this client, or the start is ignored.
        var ea = mc.level.getEntity(aId);
        var eb = mc.level.getEntity(bId);
        if (!(ea instanceof LivingEntity la) || !(eb instanceof LivingEntity lb)) return;
        if (active()) {
            // Already showing this exact pair → just adopt the new server id.
            if ((fighterA == la && fighterB == lb) || (fighterA == lb && fighterB == la)) {
                battleId = id;
                return;
            }
            // A different fight while cinema is on one → QUEUE it instead of hijacking
            // the camera. It auto-promotes (via maybeStartPending) when this one ends.
            queuePending(id, la, lb);
            return;
        }
        start(id, la, lb, false);
    }

    public static void startManual(LivingEntity a, LivingEntity b) {
        // The negated clock time gives each manual session its own id. handleServerEnd only acts
        // when the server's id equals battleId.
        start(-System.currentTimeMillis(), a, b, true);
    }

    private static void start(long id, LivingEntity a, LivingEntity b, boolean isManual) {
        Minecraft mc = Minecraft.getInstance();
        // A dead or absent local player, a missing or dead fighter, or a fighter paired with
        // itself never starts a cinema.
        if (mc.player == null || !mc.player.isAlive() || mc.level == null || a == null || b == null || a == b
                || !a.isAlive() || !b.isAlive()) return;
        // The same ordered pair only takes the new id, so camera state is not reset.
        if (active() && fighterA == a && fighterB == b) { battleId = id; return; }
        boolean wasActive = active();
        // notify=false stores no suppression for the old pair. autoNext=false stops a queued fight
        // from starting inside this start.
        if (wasActive) stop(false, false); // restart without chaining a pending battle

        battleId = id;
        fighterA = a;
        fighterB = b;
        fighterIdA = a.getId();
        fighterIdB = b.getId();
        reacquireTicks = REACQUIRE_GRACE_TICKS;
        manual = isManual;
        killcamStarted = false;
        loserDeathPos = null;
        killcamWinner = null;
        dyingFighter = null;
        deathConfirmTicks = 0;
        // 0 means the server has not ended this battle yet, which keeps the killcam cancellable.
        serverEndedBattleId = 0;
        ageTicks = 0;
        lastCombatTicks = 0;
        suppressedIdA = -1; // a fresh valid battle clears any manual-stop suppression
        suppressedIdB = -1;
        suppressTicks = 0;
        HudOverlay.resetHints();

        // Seeds the readouts so the HUD does not jump from the -1 "unset" value.
        shownHealthA = a.getHealth();
        shownHealthB = b.getHealth();

        // Saved here and restored in stop(), so they must be captured before the overrides below.
        previousType = mc.options.getCameraType();
        previousBobbing = mc.options.bobView().get();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.bobView().set(false); // no view bobbing during cinema

        director = new CinematicDirector(a, b);
        CinematicCamera.setActive(true);
        sendFollow(true, a, b); // tell the server which fighters the camera follows
        RecordingManager.onBattleStart();

        showToast(Component.translatable("msg.melneto.start", a.getDisplayName(), b.getDisplayName()));
    }

    /** Tell (or stop telling) the server which fighters the camera follows. */
    private static void sendFollow(boolean start, LivingEntity a, LivingEntity b) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return; // in-game only; never from the menu
        PacketDistributor.sendToServer(new CinemaFollowPacket(
                start, a != null ? a.getId() : -1, b != null ? b.getId() : -1));
    }

    public static void stop(boolean notify) { stop(notify, true); }

    /**
     * End the cinema. autoCinema is left on (it only gates auto-START detection),
     * so a fight starting afterwards is picked up automatically.
     *
     * @param autoNext when true, pick up a queued pending battle right away — set it
     *     false on an explicit stop so the camera honors the player's exit instead of
     *     instantly re-grabbing the next fight.
     */
    public static void stop(boolean notify, boolean autoNext) {
        Minecraft mc = Minecraft.getInstance();
        // A no-op when already stopped, so repeated stop calls are harmless.
        if (!active()) return;

        // Sent before the fighter references are cleared below, so the packet carries their ids.
        sendFollow(false, fighterA, fighterB);
        RecordingManager.onBattleStop();
        // Only notifying stops (the /melneto stop command) suppress the pair. Logout and automatic
        // ends pass notify=false.
        if (notify && fighterIdA >= 0 && fighterIdB >= 0) {
            suppressedIdA = fighterIdA;
            suppressedIdB = fighterIdB;
            suppressTicks = 600; // ~30s — don't immediately re-grab the pair just exited
        }
        CinematicCamera.setActive(false);
        director = null;

        // Restores only if still first person, so a view the player changed during cinema is kept.
        if (mc.options.getCameraType() == CameraType.FIRST_PERSON) {
            mc.options.setCameraType(previousType != null ? previousType : CameraType.THIRD_PERSON_BACK);
        }
        mc.options.bobView().set(previousBobbing);

        fighterA = null;
        fighterB = null;
        fighterIdA = -1;
        fighterIdB = -1;
        reacquireTicks = 0;
        manual = false;
        killcamStarted = false;
        loserDeathPos = null;
        killcamWinner = null;
        dyingFighter = null;
        deathConfirmTicks = 0;
        serverEndedBattleId = 0;
        shownHealthA = -1;
        shownHealthB = -1;

        if (notify && mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("msg.melneto.stop"), true);
        }

        // Back-to-back battles: promote any queued fight so cinema keeps rolling.
        if (autoNext) maybeStartPending();
    }

    public static void handleServerEnd(long id, int winnerId) {
        // A pending battle that ends before it was promoted is dropped here.
        if (!active() || battleId != id) {
            // Not our tracked battle. If it was simply queued, just drop the pending ref.
            if (id == pendingBattleId) clearPending();
            return;
        }
        // Marking the battle server-ended stops tick() from cancelling the killcam when the loser
        // looks alive again.
        serverEndedBattleId = id;
        if (killcamStarted) return; // already rolling

        if (winnerId == -1) {
            // no winner to showcase, just exit.
            stop(false);
            return;
        }
        // Play the killcam on the winner; the killcam timer stops the cinema.
        Minecraft mc = Minecraft.getInstance();
        var winner = mc.level != null ? mc.level.getEntity(winnerId) : null;
        LivingEntity winnerFighter = winner instanceof LivingEntity living ? living : null;

        LivingEntity loser = (winnerId == fighterIdA) ? fighterB : fighterA;
        beginKillcam(winnerFighter, loser);
    }

    // ── tick ────────────────────────────────────────────────────

    public static void tick() {
        // The toast is cleared on the tick its counter reaches zero.
        if (toastTicks > 0 && --toastTicks == 0) toast = null;
        // Suppression keeps counting down even when no cinema is active.
        if (suppressTicks > 0) suppressTicks--;

        Minecraft mc = Minecraft.getInstance();

        if (active()) {
            ageTicks++;
            HudOverlay.tickHints();

            // Re-acquire runs before the lost checks, so a fighter found again by id counts as
            // present.
            fighterA = reacquire(fighterA, fighterIdA, true);
            fighterB = reacquire(fighterB, fighterIdB, false);

            boolean lostA = fighterA == null || fighterA.isRemoved();
            boolean lostB = fighterB == null || fighterB.isRemoved();
            if (mc.player == null || !mc.player.isAlive() || mc.level == null) { stop(false); return; }

            // Outside the killcam, hold the camera across a brief removal until the
            // re-acquire grace expires. A fighter removed after its death goes on to the death check.
            if (!director.isKillcam() && ((lostA && !fighterA.isDeadOrDying()) || (lostB && !fighterB.isDeadOrDying()))) {
                if (reacquireTicks > 0) { reacquireTicks--; }
                else { stop(false); }
                return;
            }
            reacquireTicks = REACQUIRE_GRACE_TICKS;

            // Any hurtTime on either fighter counts as combat and resets the inactivity clock.
            boolean wasHit = (fighterA.hurtTime > 0) || (fighterB.hurtTime > 0);
            if (wasHit) {
                lastCombatTicks = ageTicks;
            } else if (!director.isKillcam() && ageTicks - lastCombatTicks > inactivityLimitTicks()) {
                stop(false);
                return;
            }

            // ── finisher detection (death-confirmation window) ──
            // Keep tracking a fighter that went down for a grace window; only if it's
            // STILL down do we show the finisher. If it got back up mid-window, just
            // resume the normal cuts.
            if (!killcamStarted && !director.isKillcam()) {
                LivingEntity dying = null;
                // A is checked first, so if both are down, A is treated as the loser and B as the
                // winner.
                if (fighterA.isDeadOrDying() || (lostA && !fighterA.isAlive())) dying = fighterA;
                else if (fighterB.isDeadOrDying() || (lostB && !fighterB.isAlive())) dying = fighterB;

                if (dying != null) {
                    // Spotting a new dying fighter arms a 40-tick window, and switching to the
                    // other fighter restarts it. The finisher fires 40 ticks after the first
                    // sighting (~2s).
                    if (dyingFighter != dying) { dyingFighter = dying; deathConfirmTicks = DEATH_CONFIRM_TICKS; }
                    else if (--deathConfirmTicks <= 0) {
                        // still down after the grace window → confirmed, play the finisher.
                        dyingFighter = null;
                        LivingEntity winner = (dying == fighterA) ? fighterB : fighterA;
                        beginKillcam(winner, dying);
                    }
                    // else: confirming death — keep tracking, no camera action yet.
                } else {
                    dyingFighter = null; // nothing went down (or it got back up) — normal cuts
                }
            }

            // ── killcam running but the server hasn't ended the battle: if the downed
            // fighter is back up, cancel the killcam and resume the fight. ──
            if (director.isKillcam() && battleId != serverEndedBattleId) {
                LivingEntity downed = (killcamWinner == fighterA) ? fighterB : fighterA;
                if (downed != null && downed.isAlive() && !downed.isRemoved()) {
                    director.cancelKillcam();
                    killcamStarted = false;
                    killcamWinner = null;
                    loserDeathPos = null;
                    lastCombatTicks = ageTicks;
                    sendFollow(true, fighterA, fighterB); // resume following the fighters
                    showToast(Component.translatable("msg.melneto.phase2", downed.getDisplayName()));
                }
            }

            // ── killcam expired → end the cinema. ──
            if (director.isKillcam() && director.killcamTicksLeft() <= 0) {
                stop(false);
                return;
            }

            // Cut the recording part-way through the killcam.
            if (killcamStarted && director.isKillcam()
                    && director.killcamTicksLeft() <= director.killcamLength() - REC_KILLCAM_OUTRO_TICKS) {
                RecordingManager.onBattleStop();
            }

            // fighters drifted too far apart and we're not mid-killcam → end the cinema.
            if (!director.isKillcam() && fighterA.isAlive() && fighterB.isAlive()
                    && fighterA.distanceTo(fighterB) > MCConfig.CAMERA_MAX_SPREAD.get()) {
                stop(false); return;
            }

            // Readouts snap up on a heal and ease down on damage, as approach() does.
            shownHealthA = approach(shownHealthA, fighterA.getHealth());
            shownHealthB = approach(shownHealthB, fighterB.getHealth());

            director.tick();
        }
    }

    /**
     * If an entity reference was removed, look the live one back up by id so
     * a brief despawn doesn't drop the battle.
     */
    private static LivingEntity reacquire(LivingEntity stale, int id, boolean isFighterA) {
        if (stale != null && !stale.isRemoved()) return stale;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || id < 0) return stale;
        var e = mc.level.getEntity(id);
        // If nothing is found, or only the same object is found, the stale reference is kept, so
        // the fighter stays "lost" and the grace counts down.
        if (!(e instanceof LivingEntity living) || e.isRemoved() || living == stale) return stale;
        if (director != null) {
            // Only the re-acquired side is passed; the other side is null.
            director.refreshFighters(isFighterA ? living : null, isFighterA ? null : living);
            director.markReacquired();
        }
        // Keeps killcamWinner on the same fighter so the downed-fighter lookup in tick() still
        // matches.
        if (killcamWinner == stale) killcamWinner = living;
        return living;
    }

    private static void beginKillcam(LivingEntity winner, LivingEntity loser) {
        killcamStarted = true;
        killcamWinner = winner;
        // The loser's position is captured once, when the killcam starts.
        loserDeathPos = loser != null ? loser.position() : null;
        director.startKillcam(winner, loserDeathPos);
        if (winner != null && loser != null) {
            showToast(Component.translatable("msg.melneto.finisher", winner.getDisplayName(), loser.getDisplayName()));
        }
    }

    /**
     * A negative shown value means unset, so it takes the real value at once. A drop closes 8% of
     * the gap per tick, for example 20 → 10 shows 19.2, then 18.464.
     */
    private static float approach(float shown, float actual) {
        if (shown < 0) return actual;
        if (shown <= actual) return actual;
        return shown + (actual - shown) * 0.08f;
    }

    // ── pending-next queue ──

    /** Queue the next fight to show once the current cinema ends (overwrites any older one). */
    private static void queuePending(long id, LivingEntity a, LivingEntity b) {
        // Only one fight is queued, and a newer one replaces it.
        pendingBattleId = id;
        pendingA = a;
        pendingB = b;
    }

    private static void clearPending() { pendingBattleId = 0; pendingA = null; pendingB = null; }

    /**
     * Promote the queued battle into live cinema if it's still valid and the player
     * wants auto-cinema. Called right after {@link #stop} clears the state (so
     * {@link #active()} is false).
     */
    private static void maybeStartPending() {
        if (pendingA == null || pendingB == null) return;
        LivingEntity a = pendingA, b = pendingB;
        long id = pendingBattleId;
        // Cleared before validation, so a rejected pending fight is dropped and never retried.
        clearPending();

        Minecraft mc = Minecraft.getInstance();
        if (!autoCinema || mc.player == null || mc.level == null) return; // turned off while queued
        if (a == b || !a.isAlive() || a.isRemoved() || !b.isAlive() || b.isRemoved()) return;
        // Both fighters must be in the current level and within 64 blocks of each other.
        if (a.level() != mc.level || b.level() != mc.level || a.distanceTo(b) > 64.0) return;

        // stop() has already run, so active() is false and start() does not call stop() again.
        start(id, a, b, false);
    }

    /**
     * Inactivity fallback cap in ticks: the configured activity timeout plus 5 seconds,
     * never less than 10 seconds.
     */
    private static int inactivityLimitTicks() {
        // Example: a 30s timeout gives 35s = 700 ticks, and a 3s timeout gives max(10, 8) = 10s =
        // 200 ticks.
        int seconds = Math.max(10, MCConfig.DETECT_ACTIVITY_TIMEOUT_SECONDS.get() + 5);
        return seconds * 20;
    }

    // ── suppression after an explicit stop ─────────────────────
    // Stops the instant re-grab of the exact pair the player just exited.
    // A different pair still auto-starts normally.
    private static int suppressedIdA = -1;
    private static int suppressedIdB = -1;
    private static int suppressTicks;

    /** Killcam ticks after which the recording is cut. */
    private static final int REC_KILLCAM_OUTRO_TICKS = 30;
}
