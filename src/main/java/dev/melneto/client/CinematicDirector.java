/*
 * Computes a cinematic camera frame (eye position, yaw, pitch, roll, field of view) each client
 * tick for a fight between two living entities, and hands it to CinematicCamera.push. tick() takes
 * targets from the current mode: a free orbit, a broadcast side view, or director mode, which cuts
 * between shots on a random timer and switches to a short impact shot after a hit is seen through
 * hurtTime. Targets are clipped against terrain, pushed out of nearby bodies, shaken, then eased
 * toward unless a cut is forced. A killcam overrides the mode to orbit the winner while aiming at
 * a given point. Each tick also rebuilds a set of non-fighting mobs that stand between the camera
 * and the fighters, which isBlockingFight reads.
 */
package dev.melneto.client;

import dev.melneto.config.MCConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the cinematic camera around two fighters.
 */
public final class CinematicDirector {

    /**
     * Each body's bounding box is grown by this much on every side before the eye is tested
     * against it.
     */
    private static final double ENTITY_CLEARANCE = 0.45;
    /**
     * Half-size of the cube around the eye that is searched for bodies to push the eye out of.
     */
    private static final double ENTITY_SEARCH_PAD = 6.0;
    /**
     * Cap on repeat passes, since pushing out of one box can land the eye inside another.
     */
    private static final int EJECT_PASSES = 4;
    /**
     * Growth of a mob's box before it is tested against the camera's sight lines.
     */
    private static final double BLOCKER_MARGIN = 0.20;

    /**
     * Drives the starting orbit angle, shot lengths and shot picks.
     */
    private final Random random = new Random();
    private LivingEntity a;
    private LivingEntity b;
    private Level level;

    private CameraMode mode = CameraMode.DIRECTOR;

    /**
     * Simulated time, advanced by a fixed 0.05 per processed tick; shot timing, sway, roll and
     * shake all read it.
     */
    private double seconds;
    /**
     * Either 1 or -1; multiplies every sideways offset so flipSide mirrors the camera to the other
     * side of the fighters.
     */
    private int side = 1;

    private Shot shot = Shot.WIDE_ORBIT;
    private double shotStart;
    private double shotLength;
    /**
     * Starts far in the past so the 0.9 second impact window in directorCut is closed at the
     * start.
     */
    private double lastImpactAt = -10.0;
    /**
     * Set by detectImpacts to the fighter that was not hit; remapped by refreshFighters.
     */
    private LivingEntity lastAttacker;
    /**
     * Shared by orbitEye and killcamEye, so entering the killcam continues the orbit from the same
     * angle.
     */
    private double orbitAngle;

    /**
     * Eased eye and look points; smoothEye is also what cameraPos returns.
     */
    private Vec3 smoothEye;
    private Vec3 smoothLook;
    private double smoothFov = 60.0;
    /**
     * Eased orbit radius and height, touched only by orbitEye.
     */
    private double smoothRadius = 10.0;
    private double smoothHeight = 4.0;

    /**
     * hurtTime values from the last tick, used to catch the tick when a hit begins.
     */
    private float prevHurtA;
    private float prevHurtB;
    private double shakeAmp;

    /**
     * Rebuilt from scratch at the end of every tick.
     */
    private final Set<LivingEntity> occluders = new HashSet<>();

    // Forces one hard cut on the next tick instead of easing.
    private boolean pendingCut;

    // Killcam: a slow orbit around the winner, looking at where the loser fell.
    private boolean killcam;
    private int killcamTicks;
    private int killcamTotal;
    private Vec3 killcamFocus;
    private LivingEntity killcamOrbitSubject;

    /**
     * Reads a.level(), so a must not be null; the eye starts 6 blocks out on x and z and 4 up from
     * the midpoint, looking at it.
     */
    public CinematicDirector(LivingEntity a, LivingEntity b) {
        this.a = a;
        this.b = b;
        this.level = a.level();
        this.orbitAngle = random.nextDouble() * Math.PI * 2;
        this.shotStart = 0.0;
        this.shotLength = shotLength();
        Vec3 mid = midpoint();
        this.smoothEye = mid.add(6, 4, 6);
        this.smoothLook = mid;
    }

    public CameraMode mode() {
        return mode;
    }

    /** Swap in new fighter references. */
    public void refreshFighters(LivingEntity na, LivingEntity nb) {
        if (na != null && na != a) {
            if (lastAttacker == a) lastAttacker = na;
            if (killcamOrbitSubject == a) killcamOrbitSubject = na;
            a = na;
        }
        if (nb != null && nb != b) {
            if (lastAttacker == b) lastAttacker = nb;
            if (killcamOrbitSubject == b) killcamOrbitSubject = nb;
            b = nb;
        }
    }

    /** Called when a fighter identity changes so the camera cuts instead of drifting. */
    public void markReacquired() {
        pendingCut = true;
    }

    /**
     * Restarting the shot timer here means director mode waits a full new shot length before its
     * next timed cut.
     */
    public void setMode(CameraMode next) {
        this.mode = next;
        this.shot = Shot.WIDE_ORBIT;
        this.shotStart = seconds;
        this.shotLength = shotLength();
    }

    public void flipSide() {
        side = -side;
    }

    public boolean isKillcam() {
        return killcam;
    }

    public int killcamTicksLeft() {
        return killcamTicks;
    }

    public int killcamLength() {
        return killcamTotal;
    }

    /** 1 at killcam start, decays to 0. */
    public float killcamIntensity() {
        if (!killcam || killcamTotal <= 0) {
            return 0f;
        }
        return Mth.clamp((float) killcamTicks / killcamTotal, 0f, 1f);
    }

    /**
     * pendingCut makes the next frame jump straight to its target, and the small shake gives that
     * jump a jolt.
     */
    public void cancelKillcam() {
        killcam = false;
        killcamTicks = 0;
        shakeAmp = 0.10;
        pendingCut = true;
    }

    /** Begin a killcam on the winner, aimed at where the loser fell. */
    public void startKillcam(LivingEntity winner, Vec3 loserPos) {
        // Only tick's countdown lowers killcamTicks, and it stops at 0 without turning the killcam
        // off.
        this.killcam = true;
        // Length in ticks at 20 per second, so 3 seconds gives 60. With the kill-cam turned off it has
        // no ticks, so the cinema ends on the next tick.
        this.killcamTotal = MCConfig.HUD_KILLCAM.get() ? (int) Math.round(MCConfig.KILLCAM_SECONDS.get() * 20.0) : 0;
        this.killcamTicks = killcamTotal;
        this.killcamFocus = loserPos != null ? loserPos : midpoint();
        // Falls back to whichever fighter is alive, else b; killcamEye orbits the midpoint if the
        // chosen subject is dead.
        this.killcamOrbitSubject = (winner != null && winner.isAlive()) ? winner
                : (a.isAlive() ? a : b);
        this.shakeAmp = 0.10;
    }

    public void tick() {
        // With a fighter removed and no killcam, nothing is computed or pushed this tick.
        if (!killcam && (a.isRemoved() || b.isRemoved())) {
            return;
        }
        // Follow the level the fighters are currently in.
        if (a.level() != level) {
            level = a.level();
        }

        // Fixed step of one twentieth of a second, matching 20 ticks per second.
        float dt = 0.05f;
        seconds += dt;

        // Runs before directorCut so a hit seen this tick already counts as a recent impact.
        detectImpacts();
        decayShake(dt);

        boolean cut = false;
        Vec3 targetEye;
        Vec3 targetLook;
        double targetFov;
        double roll;
        // Per-mode easing speed for smoothVec; larger values close more of the gap each tick.
        double smoothK = 6.0;

        if (killcam) {
            killcamTicks = Math.max(0, killcamTicks - 1);
            // The killcam eye skips the terrain clip at the next step but is still pushed out of
            // bodies and clipped in finalizeCamera.
            targetEye = killcamEye(dt);
            targetLook = killcamFocus.add(0, 0.8, 0);
            targetFov = 46.0;
            roll = Math.sin(seconds * 0.9) * 0.6;
            smoothK = 2.6;
        } else {
            switch (mode) {
                case ORBIT -> {
                    targetEye = orbitEye(dt, 1.0, 1.45, 2.0, 0.42);
                    targetLook = focus(0.2);
                    targetFov = 62 + Math.sin(seconds * 0.35) * 2.0;
                    roll = Math.sin(seconds * 0.23) * 0.8;
                    smoothK = 5.0;
                }
                case BROADCAST -> {
                    targetEye = broadcastTarget();
                    targetLook = focus(0.15);
                    double d = horizontalDistance();
                    // Narrows as the fighters separate, e.g. 10 blocks apart gives 58 - 10.5 =
                    // 47.5, and 1 block gives 56.95, clamped to 56.
                    targetFov = Mth.clamp(58 - d * 1.05, 34, 56);
                    roll = 0;
                    smoothK = 1.7;
                }
                default -> {
                    // Must run before directorEye and the others so a newly picked shot is used on
                    // the same tick.
                    cut = directorCut();
                    targetEye = directorEye();
                    targetLook = directorLook();
                    targetFov = directorFov();
                    roll = directorRoll();
                    smoothK = 7.0;
                }
            }
        }

        // Consumed once, so refreshFighters callers via markReacquired get exactly one hard cut.
        if (pendingCut) {
            cut = true;
            pendingCut = false;
        }

        // Resolve collisions before adding shake.
        if (!killcam) {
            targetEye = resolveCollision(targetLook, targetEye);
        }
        // Pushing out of bodies before adding shake keeps the shake offset visible; finalizeCamera
        // then repairs any overlap the shake or easing causes.
        targetEye = ejectFromEntities(targetEye);
        targetEye = targetEye.add(shakeOffset());

        smoothEye = cut ? targetEye : smoothVec(smoothEye, targetEye, smoothK);
        // The look point eases faster than the eye so the subject stays framed while the camera
        // drifts.
        smoothLook = cut ? targetLook : smoothVec(smoothLook, targetLook, smoothK + 2.0);
        // Closes 16% of the field-of-view gap per tick, or all of it on a cut.
        smoothFov = Mth.lerp(cut ? 1.0 : 0.16, smoothFov, targetFov);

        // Shake and smoothing can push the eye back into a block after the
        // clip above, so sanitize the smoothed position too.
        smoothEye = finalizeCamera(smoothLook, smoothEye);
        updateOccluders();

        Vec3 delta = smoothLook.subtract(smoothEye);
        double dx = delta.x;
        double dy = delta.y;
        double dz = delta.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +z; a look point straight along +x gives atan2(-1, 0) = -90 degrees. Pitch
        // is positive when the look point is below the eye.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.max(0.0001, horizontal)));
        // The stored value is clamped, so later ticks lerp from the clamped value.
        smoothFov = Mth.clamp(smoothFov, 20, 110);

        CinematicCamera.push(new CinematicCamera.Frame(smoothEye, yaw, pitch, (float) roll, (float) smoothFov), cut);
    }

    /**
     * Example: a 4 second shot started at 10.0 cuts once seconds reaches 14.0; the cut picks
     * IMPACT if a hit landed within the last 0.9 seconds.
     */
    private boolean directorCut() {
        boolean impactRelevant = seconds - lastImpactAt < 0.9;
        if (seconds >= shotStart + shotLength) {
            pickNextShot(impactRelevant);
            return true;
        }
        return false;
    }

    /**
     * IMPACT is only chosen through the impact window, never from the random pool; up to four
     * rerolls try to avoid repeating the current shot.
     */
    private void pickNextShot(boolean impactRelevant) {
        Shot next;
        if (impactRelevant) {
            next = Shot.IMPACT;
        } else {
            Shot[] pool = {Shot.WIDE_ORBIT, Shot.SHOULDER, Shot.LOW_HERO, Shot.POV, Shot.TRACKING};
            Shot candidate = pool[random.nextInt(pool.length)];
            int guard = 0;
            while (candidate == shot && guard++ < 4) {
                candidate = pool[random.nextInt(pool.length)];
            }
            next = candidate;
        }
        // POV needs a living attacker to sit in, so without one it becomes a wide orbit.
        if (next == Shot.POV && (lastAttacker == null || !lastAttacker.isAlive())) {
            next = Shot.WIDE_ORBIT;
        }
        this.shot = next;
        this.shotStart = seconds;
        // Impact shots last a fixed 1.15 seconds; others take a random length from the configured
        // range.
        this.shotLength = next == Shot.IMPACT ? 1.15 : shotLength();
    }

    /**
     * Progress through the current shot from 0 to 1; the 0.1 floor avoids dividing by zero.
     * Example: started at 10, length 2, at 11 gives 0.5.
     */
    private double shotElapsed() {
        return Mth.clamp((seconds - shotStart) / Math.max(0.1, shotLength), 0, 1);
    }

    /**
     * The defender is always the fighter that is not the attacker.
     */
    private Vec3 directorEye() {
        LivingEntity atk = directorAttacker();
        LivingEntity def = atk == a ? b : a;
        return switch (shot) {
            // Passes the fixed 0.05 step because directorEye has no dt of its own.
            case WIDE_ORBIT -> orbitEye(0.05f, 0.55, 1.5, 3.0, 0.55);
            case SHOULDER -> shoulderEye(atk);
            case LOW_HERO -> lowHeroEye(atk);
            case POV -> povEye(atk);
            case TRACKING -> trackingEye();
            case IMPACT -> impactEye(def);
        };
    }

    private Vec3 directorLook() {
        LivingEntity atk = directorAttacker();
        LivingEntity def = atk == a ? b : a;
        return switch (shot) {
            case WIDE_ORBIT -> focus(0.2);
            case SHOULDER -> def.getEyePosition().add(0, 0.35, 0);
            case LOW_HERO -> atk.position().add(0, atk.getBbHeight() * 0.75, 0);
            case POV -> def.getEyePosition().add(def.getDeltaMovement().scale(2.5));
            case TRACKING -> focus(0.15);
            case IMPACT -> def.getEyePosition();
        };
    }

    private double directorFov() {
        return switch (shot) {
            case WIDE_ORBIT -> 58;
            case SHOULDER -> 52;
            case LOW_HERO -> 47;
            case POV -> 68;
            case TRACKING -> 55;
            // Starts wide at 80 and tightens to 63 over the shot, e.g. 71.5 halfway.
            case IMPACT -> Mth.lerp(shotElapsed(), 80, 63);
        };
    }

    private double directorRoll() {
        return switch (shot) {
            case SHOULDER -> sway(0.5, 13);
            case LOW_HERO -> -1.4 + sway(0.35, 11);
            case POV -> sway(1.1, 7);
            default -> sway(0.25, 5);
        };
    }

    /**
     * The sideways vector is horizontal and perpendicular to the attacker's facing; push shrinks
     * from 1 to 0.88, so a 1.2 sideways and 1.5 back offset ends at about 1.06 and 1.32.
     */
    private Vec3 shoulderEye(LivingEntity atk) {
        Vec3 forward = Vec3.directionFromRotation(0, atk.getYRot());
        Vec3 right = new Vec3(forward.z, 0, -forward.x).normalize();
        double push = 1.0 - 0.12 * shotElapsed();
        return atk.getEyePosition()
                .add(right.scale(side * 1.2 * push))
                .subtract(forward.scale(1.5 * push))
                .add(0, 0.32, 0);
    }

    /**
     * Sits 2.1 blocks ahead of the attacker's feet and 0.35 up, so the matching look point at
     * three quarters of its height aims upward.
     */
    private Vec3 lowHeroEye(LivingEntity atk) {
        Vec3 forward = Vec3.directionFromRotation(0, atk.getYRot());
        Vec3 right = new Vec3(forward.z, 0, -forward.x).normalize();
        return atk.position().add(forward.scale(2.1)).add(right.scale(side * 1.15)).add(0, 0.35, 0);
    }

    /**
     * Sits just ahead of the attacker's eye; isPovSubject keeps that attacker out of the body push
     * and the occluder set, so its own box does not move the camera.
     */
    private Vec3 povEye(LivingEntity atk) {
        Vec3 forward = Vec3.directionFromRotation(0, atk.getYRot());
        double swayX = Math.sin(seconds * 2.3) * 0.06;
        double swayY = Math.cos(seconds * 1.7) * 0.05;
        return atk.getEyePosition()
                .add(forward.scale(0.18))
                .add(swayX, 0.06 + swayY, swayX * 0.5);
    }

    /**
     * Example: fighters 10 apart put the eye 8.5 blocks to the side and 3.5 up, drifting up to 1.2
     * blocks along the line between them.
     */
    private Vec3 trackingEye() {
        Vec3 flat = flatAB();
        Vec3 perp = new Vec3(-flat.z, 0, flat.x);
        double dist = horizontalDistance();
        double drift = Math.sin(seconds * 0.5) * 1.2;
        return midpoint()
                .add(perp.scale(side * Mth.clamp(dist * 0.85, 4.0, 13.0)))
                .add(0, Mth.clamp(dist * 0.35, 1.8, 6.5), 0)
                .add(flat.scale(drift));
    }

    /**
     * Puts the eye 2.6 blocks past the victim on the side away from the midpoint, one block
     * sideways and 0.35 up, facing back at the victim.
     */
    private Vec3 impactEye(LivingEntity victim) {
        Vec3 victimEye = victim.getEyePosition();
        Vec3 away = victimEye.subtract(midpoint());
        Vec3 flat = new Vec3(away.x, 0, away.z);
        if (flat.lengthSqr() < 0.0001) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        Vec3 perp = new Vec3(-flat.z, 0, flat.x);
        return victimEye.add(flat.scale(2.6)).add(perp.scale(side * 1.0)).add(0, 0.35, 0);
    }

    /**
     * Advances the shared orbit angle and eases radius and height 4% per call. Example: 10 apart
     * in director mode aims at radius 0.55*10+3 = 8.5 and height 5.5; orbit mode gives 16.5 and
     * 4.2.
     */
    private Vec3 orbitEye(float dt, double speedScale, double radiusScale, double radiusBase, double heightScale) {
        double speed = MCConfig.CAMERA_ORBIT_SPEED.get() * speedScale;
        orbitAngle += speed * dt;
        double dist = horizontalDistance();
        double targetRadius = Mth.clamp(dist * radiusScale + radiusBase, 5, 28);
        double targetHeight = Mth.clamp(dist * heightScale, 2, 10);
        smoothRadius = Mth.lerp(0.04, smoothRadius, targetRadius);
        smoothHeight = Mth.lerp(0.04, smoothHeight, targetHeight);
        Vec3 mid = midpoint();
        return new Vec3(
                mid.x + Math.cos(orbitAngle) * smoothRadius,
                mid.y + smoothHeight,
                mid.z + Math.sin(orbitAngle) * smoothRadius);
    }

    /**
     * Example: fighters 10 apart put the eye 9.5 blocks out to the side and 4.2 up from the
     * midpoint.
     */
    private Vec3 broadcastTarget() {
        Vec3 perp = new Vec3(-flatAB().z, 0, flatAB().x);
        double dist = horizontalDistance();
        double out = Mth.clamp(dist * 0.95, 6.0, 30.0);
        double up = Mth.clamp(dist * 0.42, 2.2, 11.0);
        return midpoint().add(perp.scale(side * out)).add(0, up, 0);
    }

    /**
     * Tighter and slower than the other orbits: fixed radius 3.4, height 1.35, at 0.55 of the
     * configured speed.
     */
    private Vec3 killcamEye(float dt) {
        LivingEntity subject = killcamOrbitSubject;
        Vec3 center = (subject != null && subject.isAlive()) ? subject.position() : midpoint();
        orbitAngle += MCConfig.CAMERA_ORBIT_SPEED.get() * 0.55 * dt;
        return new Vec3(
                center.x + Math.cos(orbitAngle) * 3.4,
                center.y + 1.35,
                center.z + Math.sin(orbitAngle) * 3.4);
    }

    /**
     * Unit horizontal direction from a to b; if they stand at the same x and z it falls back to +x
     * so later math never normalizes a zero vector.
     */
    private Vec3 flatAB() {
        Vec3 ab = b.position().subtract(a.position());
        Vec3 flat = new Vec3(ab.x, 0, ab.z);
        if (flat.lengthSqr() < 0.0001) flat = new Vec3(1, 0, 0);
        return flat.normalize();
    }

    /**
     * Fraction of the gap closed per call is 1 - exp(-speed/20): speed 7 gives about 0.295, 2.6
     * about 0.122, 1.7 about 0.082. A null current jumps to the target.
     */
    private Vec3 smoothVec(Vec3 current, Vec3 target, double speed) {
        if (current == null) return target;
        double t = 1.0 - Math.exp(-speed / 20.0);
        return new Vec3(
                Mth.lerp(t, current.x, target.x),
                Mth.lerp(t, current.y, target.y),
                Mth.lerp(t, current.z, target.z));
    }

    public boolean isPovSubject(Entity entity) {
        return !killcam && mode == CameraMode.DIRECTOR && shot == Shot.POV && entity == directorAttacker();
    }

    /**
     * Falls back to a when no attacker is known or it has died.
     */
    private LivingEntity directorAttacker() {
        return lastAttacker != null && lastAttacker.isAlive() ? lastAttacker : a;
    }

    /** Keep the eye out of blocks: if the look→eye segment clips terrain, pull the eye back in front of the hit. */
    private Vec3 resolveCollision(Vec3 look, Vec3 desiredEye) {
        // Traces from the look point to the wanted eye, ignoring fluids, and on a hit places the
        // eye 0.35 blocks short of the hit along the same line.
        if (level == null) return desiredEye;
        HitResult hit = level.clip(new ClipContext(look, desiredEye,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, a));
        if (hit.getType() == HitResult.Type.MISS) return desiredEye;
        Vec3 point = hit.getLocation();
        Vec3 away = desiredEye.subtract(look);
        if (away.lengthSqr() > 1.0e-6) {
            away = away.normalize();
            return point.add(away.scale(-0.35));
        }
        return desiredEye;
    }

    /** Final guard after all drift/shake so the rendered eye is never inside a block. */
    private Vec3 finalizeCamera(Vec3 look, Vec3 eye) {
        // Runs on the eased eye, after shake, so it is the last position change before the frame
        // is built.
        if (level == null) return eye;
        // Eject from bodies, then re-clip against terrain and eject once more,
        // since ejecting to one side can land inside a block on that side.
        Vec3 fixed = ejectFromEntities(eye);
        HitResult hit = level.clip(new ClipContext(look, fixed,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, a));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 point = hit.getLocation();
            Vec3 away = fixed.subtract(look);
            if (away.lengthSqr() > 1.0e-6) {
                away = away.normalize();
                fixed = ejectFromEntities(point.add(away.scale(-0.35)));
            }
        }
        return fixed;
    }

    /** Push the eye out of any living body, so the feed never lands in somebody's head. */
    private Vec3 ejectFromEntities(Vec3 eye) {
        // Bodies are gathered once around the starting eye; passes repeat until no grown box
        // contains the eye or the pass cap is reached.
        if (level == null) return eye;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye).inflate(ENTITY_SEARCH_PAD),
                e -> e.isAlive() && !e.isSpectator() && !isPovSubject(e));
        for (int pass = 0; pass < EJECT_PASSES; pass++) {
            boolean moved = false;
            for (LivingEntity entity : near) {
                AABB box = entity.getBoundingBox().inflate(ENTITY_CLEARANCE);
                if (box.contains(eye)) {
                    eye = ejectFromBox(box, eye);
                    moved = true;
                }
            }
            if (!moved) break;
        }
        return eye;
    }

    /**
     * Moves the eye onto the nearest face along the axis of least penetration, ties going to x
     * then y. Example: box x from 0 to 2 with eye x at 1.8 gives px 0.2, so x becomes 2.
     */
    private static Vec3 ejectFromBox(AABB box, Vec3 eye) {
        double px = Math.min(eye.x - box.minX, box.maxX - eye.x);
        double py = Math.min(eye.y - box.minY, box.maxY - eye.y);
        double pz = Math.min(eye.z - box.minZ, box.maxZ - eye.z);
        if (px <= py && px <= pz) {
            return new Vec3(eye.x >= box.getCenter().x ? box.maxX : box.minX, eye.y, eye.z);
        }
        if (py <= px && py <= pz) {
            return new Vec3(eye.x, eye.y >= box.getCenter().y ? box.maxY : box.minY, eye.z);
        }
        return new Vec3(eye.x, eye.y, eye.z >= box.getCenter().z ? box.maxZ : box.minZ);
    }

    /**
     * Moves the midpoint the given fraction toward the attacker's eye, e.g. 0.2 goes 20% of the
     * way; with no living attacker the plain midpoint is used.
     */
    private Vec3 focus(double leanTowardAttacker) {
        Vec3 mid = midpoint();
        LivingEntity atk = lastAttacker;
        if (leanTowardAttacker <= 0 || atk == null || !atk.isAlive()) return mid;
        return mid.lerp(atk.getEyePosition(), leanTowardAttacker);
    }

    /**
     * Average feet position raised by 0.7 of the average eye height, e.g. 1.134 for two fighters
     * with eye height 1.62.
     */
    private Vec3 midpoint() {
        return a.position().add(b.position()).scale(0.5).add(0, (a.getEyeHeight() + b.getEyeHeight()) * 0.35, 0);
    }

    /**
     * Ignores height, so a fighter jumping does not change orbit radius, broadcast distance or
     * field of view.
     */
    private double horizontalDistance() {
        Vec3 ab = b.position().subtract(a.position());
        return Math.sqrt(ab.x * ab.x + ab.z * ab.z);
    }

    /**
     * Two sines at different rates; the result never exceeds 0.8 times amount.
     */
    private double sway(double amount, double speed) {
        return Math.sin(seconds * speed) * amount * 0.5 + Math.sin(seconds * speed * 0.6 + 1.7) * amount * 0.3;
    }

    /**
     * Example: 3 and 7 give 3 to 7 seconds; if max is not above min the spread is 0.2 seconds.
     */
    private double shotLength() {
        double min = MCConfig.SHOT_MIN_SECONDS.get();
        double max = MCConfig.SHOT_MAX_SECONDS.get();
        return min + random.nextDouble() * Math.max(0.2, max - min);
    }

    /**
     * A hit counts only on the tick hurtTime rises from 0; if both rise together aWasHit wins and
     * b is credited as the attacker.
     */
    private void detectImpacts() {
        float hurtA = a.hurtTime;
        float hurtB = b.hurtTime;
        boolean aWasHit = hurtA > 0 && prevHurtA <= 0;
        boolean bWasHit = hurtB > 0 && prevHurtB <= 0;
        if (aWasHit || bWasHit) {
            lastImpactAt = seconds;
            lastAttacker = aWasHit ? b : a;
            // Each hit adds 0.075, capped at 0.11.
            shakeAmp = Math.min(0.11, shakeAmp + 0.075);
        }
        prevHurtA = hurtA;
        prevHurtB = hurtB;
    }

    private void decayShake(float dt) {
        // Loses 0.008 per tick, so the 0.11 cap fades in about 0.69 seconds.
        shakeAmp = Math.max(0.0, shakeAmp - dt * 0.16);
    }

    private Vec3 shakeOffset() {
        // Below 0.001 the offset is skipped entirely; vertical shake is 70% of horizontal.
        if (shakeAmp <= 0.001) return Vec3.ZERO;
        double t = seconds * 46.0;
        return new Vec3(
                Math.sin(t * 1.13) * shakeAmp,
                Math.sin(t * 1.31 + 1.0) * shakeAmp * 0.7,
                Math.sin(t * 0.97 + 2.0) * shakeAmp);
    }

    public Vec3 cameraPos() {
        return smoothEye;
    }

    /**
     * Reflects the set built on the most recent tick.
     */
    public boolean isBlockingFight(Entity entity) {
        return occluders.contains(entity);
    }

    /**
     * Mobs that are hurt or swinging count as part of the fight and are never reported as
     * blocking.
     */
    private static boolean isCombatant(LivingEntity e) {
        return e.hurtTime > 0 || e.swingTime > 0;
    }

    /**
     * Scans the box spanning the eye and both fighters' eyes, grown by one block; a mob blocks if
     * its grown box holds the eye or crosses the sight line to either fighter's eye.
     */
    private void updateOccluders() {
        occluders.clear();
        if (level == null || !MCConfig.HIDE_BLOCKING_MOBS.get()) return;
        Vec3 eye = smoothEye;
        Vec3 ta = a.getEyePosition();
        Vec3 tb = b.getEyePosition();
        AABB region = new AABB(
                Math.min(eye.x, Math.min(ta.x, tb.x)),
                Math.min(eye.y, Math.min(ta.y, tb.y)),
                Math.min(eye.z, Math.min(ta.z, tb.z)),
                Math.max(eye.x, Math.max(ta.x, tb.x)),
                Math.max(eye.y, Math.max(ta.y, tb.y)),
                Math.max(eye.z, Math.max(ta.z, tb.z))).inflate(1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, region,
                ex -> ex != a && ex != b && ex.isAlive() && !ex.isSpectator()
                        && !isPovSubject(ex) && !isCombatant(ex))) {
            AABB box = e.getBoundingBox().inflate(BLOCKER_MARGIN);
            if (box.contains(eye) || box.clip(eye, ta).isPresent() || box.clip(eye, tb).isPresent()) {
                occluders.add(e);
            }
        }
    }

    /**
     * Director shots; IMPACT is reached only through a recent hit in pickNextShot.
     */
    private enum Shot {
        WIDE_ORBIT, SHOULDER, LOW_HERO, POV, TRACKING, IMPACT
    }
}
