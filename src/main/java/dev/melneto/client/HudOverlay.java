/*
 * Draws the battle HUD as one GUI layer each frame: a strength value eases toward 1 while
 * ClientBattle reports a battle and toward 0 otherwise, and most pieces scale their alpha or size
 * by it. Config flags choose which pieces draw, and killcam intensity from the CinematicDirector
 * thickens the letterbox and deepens the vignette. While recording with the cinematic camera,
 * pending draws are flushed and RecordingManager is asked for a movie frame before the toast,
 * hints and REC indicator are drawn. The static hint counter is set by resetHints or pokeHints and
 * counted down by tickHints.
 */
package dev.melneto.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.melneto.config.MCConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The cinematic on-screen layer, registered above every vanilla layer as a
 * {@link net.minecraft.client.gui.LayeredDraw.Layer}.
 *
 * Vignette and grain are small tiling textures, bars and letterbox are GUI
 * fills, the "REC" indicator is plain fills and text. The whole overlay eases
 * in when a battle starts and out when it ends so it never pops.
 */
public final class HudOverlay implements LayeredDraw.Layer {

    /**
     * The one instance registered as the GUI layer; strength and frame live on it, so a second
     * instance would ease separately.
     */
    public static final HudOverlay INSTANCE = new HudOverlay();

    private static final ResourceLocation VIGNETTE =
        ResourceLocation.fromNamespaceAndPath("melneto", "textures/gui/vignette.png");
    private static final ResourceLocation GRAIN =
        ResourceLocation.fromNamespaceAndPath("melneto", "textures/gui/grain.png");

    /**
     * ARGB colours: the top byte is alpha, which blendAlpha scales; BAR_BG and GHOST already carry
     * partial alpha (0xCC and 0x80).
     */
    private static final int ACCENT_A = 0xFF4DD8FF;
    private static final int ACCENT_B = 0xFFFF5C7A;
    private static final int GOLD = 0xFFFFD86B;
    private static final int BAR_BG = 0xCC0A0E12;
    private static final int GHOST = 0x80F0F6FF;

    /** 0 = hidden, 1 = full cinematic; eased toward the battle state. */
    private float strength;
    /**
     * Counts only frames that draw something; drives the grain jitter and the VS pulse.
     */
    private int frame;

    private HudOverlay() {}

    /**
     * About 8 s if tickHints runs once per 20-per-second game tick.
     */
    private static final int HINT_SHOW_TICKS = 160;
    private static int hintTicks;

    /** Re-shows the hint strip. */
    public static void resetHints() {
        hintTicks = HINT_SHOW_TICKS;
    }

    /**
     * Like resetHints, but calls made outside a battle leave the counter alone.
     */
    public static void pokeHints() {
        if (ClientBattle.active()) hintTicks = HINT_SHOW_TICKS;
    }

    /**
     * Stops at 0, which renderHints treats as hidden.
     */
    public static void tickHints() {
        if (hintTicks > 0) hintTicks--;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        // Fraction of the way to the next game tick, used to smooth tick-based animations.
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        int width = g.guiWidth();
        int height = g.guiHeight();
        Minecraft mc = Minecraft.getInstance();
        // This return comes before the easing step, so strength stays frozen while there is no
        // player or level.
        if (mc.player == null || mc.level == null) return;
        // Nothing is drawn while the GUI is hidden (F1).
        if (mc.options.hideGui) return;

        boolean active = ClientBattle.active();
        float target = active ? 1F : 0F;
        // Exponential ease: each frame closes 18% of the gap, so from 0 it reaches about 0.18,
        // 0.33 and 0.45 over three frames; because it steps per frame, its speed depends on frame
        // rate.
        strength += (target - strength) * 0.18F;

        boolean rec = RecordingManager.isRecording();
        // Strength never reaches exactly 0, so the cinematic pieces stop once it falls below 0.01
        // after a battle.
        if (strength < 0.01F && !active) {
            // Outside battles only the recording indicator may draw.
            if (rec) {
                frame++;
                renderRecIndicator(g, width);
            }
            return;
        }

        frame++;
        CinematicDirector director = ClientBattle.director();
        // The director may be null even during a battle; then there is no killcam and intensity
        // stays 0.
        boolean killcam = active && director != null && director.isKillcam();
        float killIntensity = killcam ? director.killcamIntensity() : 0F;

        if (MCConfig.HUD_GRAIN.get()) renderVignetteGrain(g, width, height, killIntensity);
        if (MCConfig.HUD_LETTERBOX.get()) renderLetterbox(g, width, height, killIntensity);
        if (MCConfig.HUD_HEALTH_BARS.get() && active) renderHealthBars(g, width, height, partialTick);
        if (MCConfig.HUD_VS_TITLE.get() && active) renderVsTitle(g, width, height, partialTick);
        if (killcam) renderKillcam(g, width, height, director, partialTick);
        // Recording without the cinematic camera still shows the REC indicator but requests no
        // movie frame.
        if (rec && CinematicCamera.active()) {
            // Flush pending GUI draws before the movie frame is captured.
            g.flush();
            RecordingManager.onMovieFrame(Minecraft.getInstance(), partialTick);
        }
        if (active) renderToast(g, width, height);
        if (MCConfig.HUD_HINTS.get() && active) renderHints(g, width, height, director, partialTick);
        if (rec) renderRecIndicator(g, width);

        // GUI drawing may leave the color uniform tinted; reset for safety.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    // ---------- piece renderers ----------

    private void renderRecIndicator(GuiGraphics g, int w) {
        Font font = Minecraft.getInstance().font;
        long sec = RecordingManager.elapsedSeconds();
        // Minutes are not wrapped into hours: 3725 s shows as REC 62:05.
        String label = String.format("REC %d:%02d", sec / 60, sec % 60);
        // Right-aligned with a 16 px margin; the dot sits 4 to 10 px left of the text.
        int x = w - font.width(label) - 16;
        int y = 14;
        // Blinking dot, 600ms period, based on wall-clock time.
        if ((System.currentTimeMillis() / 600L) % 2L == 0L) {
            g.fill(x - 10, y + 3, x - 4, y + 9, 0xFFFF3B3B);
        }
        g.drawString(font, label, x, y, 0xFFF3F6FF, true);
    }

    private void renderLetterbox(GuiGraphics g, int w, int h, float killIntensity) {
        float ease = easeOutCubic(strength);
        // Each bar takes 11.5% of the height, plus 3.5% per unit of killcam intensity; e.g. h =
        // 240 at full strength without killcam gives round(27.6) = 28 px top and bottom.
        int barH = Math.round(h * (0.115F + killIntensity * 0.035F) * ease);
        if (barH <= 0) return;
        g.fill(0, 0, w, barH, 0xFF000000);
        g.fill(0, h - barH, w, h, 0xFF000000);
        // A faint line on the inner edge of each bar.
        g.fill(0, barH, w, barH + 1, 0x30FFFFFF);
        g.fill(0, h - barH - 1, w, h - barH, 0x30FFFFFF);
    }

    private void renderVignetteGrain(GuiGraphics g, int w, int h, float killIntensity) {
        // Vignette alpha reaches 0.55 at full strength plus 0.25 per unit of killcam intensity;
        // the min caps the sum at 1.
        float a = 0.55F * strength + killIntensity * 0.25F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, Math.min(1F, a));
        // Stretches the whole 256×256 texture over the screen.
        g.blit(VIGNETTE, 0, 0, w, h, 0F, 0F, 256, 256, 256, 256);
        // Grain: tile the 64px texture with a per-frame jitter so it crawls.
        float grainA = (0.05F + killIntensity * 0.06F) * strength;
        RenderSystem.setShaderColor(1F, 1F, 1F, grainA);
        // Offsets step by 37 and 53 px mod 64, e.g. frame 2 gives 10 and 42; starting the loops at
        // the negative offset keeps the left and top edges covered.
        int jitterX = (frame * 37) % 64;
        int jitterY = (frame * 53) % 64;
        for (int x = -jitterX; x < w; x += 64) {
            for (int y = -jitterY; y < h; y += 64) {
                g.blit(GRAIN, x, y, 0F, 0F, 64, 64, 64, 64);
            }
        }
        // Resets colour and blend so later fills are not faded by the grain alpha.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    private void renderHealthBars(GuiGraphics g, int w, int h, float partialTick) {
        Font font = Minecraft.getInstance().font;
        LivingEntity fa = ClientBattle.fighterA();
        LivingEntity fb = ClientBattle.fighterB();
        if (fa == null || fb == null) return;

        // Each bar is at most 210 px wide and leaves 84 px either side of centre for the medallion
        // and HP numbers; e.g. w = 320 gives min(210, 76) = 76.
        int barW = Math.min(210, w / 2 - 84);
        int barH = 9;
        // Places the bars 16 px below the top letterbox bar, using the same 0.115 ratio and easing
        // as renderLetterbox but without the killcam extra.
        int top = Math.round(h * 0.115F * easeOutCubic(strength)) + 16;
        int leftX = 18;
        int rightX = w - 18 - barW;
        float alpha = strength;

        drawBar(g, font, fa, ClientBattle.shownHealthA(), leftX, top, barW, barH, false, ACCENT_A, alpha);
        drawBar(g, font, fb, ClientBattle.shownHealthB(), rightX, top, barW, barH, true, ACCENT_B, alpha);

        // "VS" medallion between the bars, with a slow gold pulse.
        float pulse = 0.75F + 0.25F * (float) Math.abs(Math.sin((frame + partialTick) * 0.09));
        int vsColor = blendAlpha(GOLD, alpha * pulse);
        int px = w / 2 - 13;
        int py = top - 4;
        g.fill(px, py, px + 26, py + 15, blendAlpha(BAR_BG, alpha));
        g.renderOutline(px, py, 26, 15, blendAlpha(0x50FFFFFF, alpha));
        g.drawCenteredString(font, "VS", w / 2, py + 4, vsColor);
    }

    private void drawBar(GuiGraphics g, Font font, LivingEntity entity, float shown,
                         int x, int y, int barW, int barH, boolean mirrored, int accent, float alpha) {
        // A floor of 1 avoids dividing by zero; the clamps keep both ratios in 0..1 even if shown
        // exceeds max.
        float max = Math.max(1F, entity.getMaxHealth());
        float actual = Mth.clamp(entity.getHealth() / max, 0F, 1F);
        // shown is the health ClientBattle reports for display; where it exceeds actual health,
        // the difference is drawn in GHOST behind the accent fill.
        float display = Mth.clamp(shown / max, 0F, 1F);

        // Name, trimmed to the bar width (long custom names must not blow it up).
        String name = entity.getDisplayName().getString();
        name = font.plainSubstrByWidth(name, barW - 4);
        int nameColor = blendAlpha(0xFFF4F8FF, alpha);
        // Mirrored names are right-aligned to the bar's right edge.
        int nameX = mirrored ? x + barW - font.width(name) : x;
        g.drawString(font, name, nameX, y - 11, nameColor, true);

        g.fill(x, y, x + barW, y + barH, blendAlpha(BAR_BG, alpha));
        g.renderOutline(x - 1, y - 1, barW + 2, barH + 2, blendAlpha(0x60FFFFFF, alpha));

        // The 1 px inset keeps fills inside the outline; e.g. barW 76 at half health gives innerW
        // 74 and healthW 37.
        int innerW = barW - 2;
        int ghostW = Math.round(innerW * display);   // "recently lost" ghost
        int healthW = Math.round(innerW * actual);   // actual health
        int innerX = x + 1;
        if (!mirrored) {
            if (ghostW > healthW) g.fill(innerX, y + 1, innerX + ghostW, y + barH - 1, blendAlpha(GHOST, alpha));
            g.fill(innerX, y + 1, innerX + healthW, y + barH - 1, blendAlpha(accent, alpha));
        } else {
            // Mirrored bar fills from the right edge inward.
            int ghostStart = x + 1 + innerW - ghostW;
            int healthStart = x + 1 + innerW - healthW;
            if (ghostW > healthW) g.fill(ghostStart, y + 1, x + barW - 1, y + barH - 1, blendAlpha(GHOST, alpha));
            g.fill(healthStart, y + 1, x + barW - 1, y + barH - 1, blendAlpha(accent, alpha));
        }

        // Rounded up, so 0.3 health reads 1; the number sits 5 px outside the bar, left of a
        // mirrored bar and right of the other.
        String hp = "" + (int) Math.ceil(entity.getHealth());
        g.drawString(font, hp, mirrored ? x - font.width(hp) - 5 : x + barW + 5,
            y, blendAlpha(0xFFDCE6F2, alpha), true);
    }

    /** The VS title: fighter names slide in, then "VS" scales in. */
    private void renderVsTitle(GuiGraphics g, int w, int h, float partialTick) {
        int age = ClientBattle.ageTicks();
        if (age > 52) return; // ~2.6s
        float sec = (age + partialTick) / 20F;
        Font font = Minecraft.getInstance().font;

        // Fades in over 0.25 s, holds, then fades out over 0.4 s from 2.2 s, reaching 0 at 2.6 s,
        // the same moment the age check above ends the title.
        float alpha = sec < 0.25F ? sec / 0.25F
            : sec > 2.2F ? Mth.clamp(1F - (sec - 2.2F) / 0.4F, 0F, 1F)
            : 1F;
        // slide runs from 1 to 0 over 0.6 s, so the names start 60 px further out and settle 78 px
        // either side of centre.
        float slide = 1F - easeOutCubic(Mth.clamp(sec / 0.6F, 0F, 1F));
        int cy = (int) (h * 0.34F);
        LivingEntity fa = ClientBattle.fighterA();
        LivingEntity fb = ClientBattle.fighterB();
        if (fa == null || fb == null) return;
        float nameScale = 1.15F;
        // Each name is cut to 34% of the screen width, with an ellipsis if needed.
        String nameA = fit(font, fa.getDisplayName().getString(), (int) (w * 0.34F));
        String nameB = fit(font, fb.getDisplayName().getString(), (int) (w * 0.34F));
        drawScaledCentered(g, font, nameA, (int) (w * 0.5F - 78 - slide * 60), cy, blendAlpha(ACCENT_A, alpha), nameScale);
        drawScaledCentered(g, font, nameB, (int) (w * 0.5F + 78 + slide * 60), cy, blendAlpha(ACCENT_B, alpha), nameScale);

        // "VS" scales in after the names.
        float vsIn = Mth.clamp((sec - 0.4F) / 0.35F, 0F, 1F);
        if (vsIn > 0F) {
            // Overshoot starts at 2.4 and shrinks to 1 as vsIn reaches 1; halfway it is 1.7, so
            // the scale is 2.1 × 1.7 ≈ 3.57.
            float overshoot = 1F + (1F - vsIn) * 1.4F;
            drawScaledCentered(g, font, "VS", w / 2, cy, blendAlpha(GOLD, alpha * vsIn), 2.1F * overshoot);
        }

        String caption = Component.translatable("hud.melneto.spectating").getString();
        drawScaledCentered(g, font, caption, w / 2, cy + 26, blendAlpha(0xFFBFC9D9, alpha * 0.9F), 0.85F);
    }

    private void renderKillcam(GuiGraphics g, int w, int h, CinematicDirector director, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // The configured length in ticks minus the director's ticks left; e.g. 3 s and 55 ticks
        // left gives 5 plus the partial tick.
        float sinceStart = (float) (MCConfig.KILLCAM_SECONDS.get() * 20.0 - director.killcamTicksLeft()) + partialTick;
        if (sinceStart < 8F) {
            // Impact flash.
            float flashA = 0.65F * (1F - sinceStart / 8F);
            g.fill(0, 0, w, h, blendAlpha(0xFFFFFFFF, flashA));
        }
        if (sinceStart < 30F) {
            float t = sinceStart / 30F;
            // Over 30 ticks the text fades in for the first 15%, holds, then fades out over the
            // last 40%; its scale starts at 2.2 times the base and eases to 1 within the first
            // third.
            float alpha = t < 0.15F ? t / 0.15F : Mth.clamp(1F - (t - 0.6F) / 0.4F, 0F, 1F);
            float scale = 1F + (1F - easeOutCubic(Math.min(1F, t * 3F))) * 1.2F;
            String text = Component.translatable("hud.melneto.finish").getString();
            drawScaledCentered(g, font, text, w / 2, (int) (h * 0.2F), blendAlpha(GOLD, alpha), 1.6F * scale);
        }
    }

    /**
     * Hint strip at the bottom: the current mode plus the four mod keys.
     * Fades in when re-shown, stays for {@link #HINT_SHOW_TICKS} ticks, then
     * fades out.
     */
    private void renderHints(GuiGraphics g, int w, int h, CinematicDirector director, float partialTick) {
        if (hintTicks <= 0) return;
        // Fades in over the first 10 ticks after a reset and out over the last 25; e.g. hintTicks
        // 10 gives fadeOut 0.4 and alpha 0.36, in whole-tick steps.
        float fadeIn = Mth.clamp((HINT_SHOW_TICKS - hintTicks) / 10F, 0F, 1F);
        float fadeOut = Mth.clamp(hintTicks / 25F, 0F, 1F);
        float alpha = Math.min(fadeIn, fadeOut) * 0.9F;
        if (alpha < 0.03F) return;

        Font font = Minecraft.getInstance().font;
        String modeName = Component.translatable(director.mode().translationKey()).getString().toUpperCase();
        String line = modeName + "  ·  " + hintLine();
        line = fit(font, line, (int) (w * 0.92F));
        // Sits 14 px above the bottom letterbox bar at full strength; the toast sits another 14 px
        // higher.
        int y = h - Math.round(h * 0.115F) - 14;
        g.drawCenteredString(font, line, w / 2, y, blendAlpha(0xFFE6EDF6, alpha));
    }

    private static String hintLine() {
        return "[" + keyName(ClientInit.keyMode) + "] " + Component.translatable("hud.melneto.hint.camera").getString()
            + "  ·  [" + keyName(ClientInit.keyAuto) + "] " + Component.translatable("hud.melneto.hint.auto").getString()
            + "  ·  [" + keyName(ClientInit.keySelect) + "] " + Component.translatable("hud.melneto.hint.menu").getString()
            + "  ·  [" + keyName(ClientInit.keyRecord) + "] " + Component.translatable("hud.melneto.hint.record").getString();
    }

    private static String keyName(KeyMapping key) {
        // Mappings stay null until they are registered.
        return key != null ? key.getTranslatedKeyMessage().getString() : "?";
    }

    private void renderToast(GuiGraphics g, int w, int h) {
        Component toast = ClientBattle.toast();
        if (toast == null) return;
        Font font = Minecraft.getInstance().font;
        // The toast fades with both its own alpha and the overlay strength.
        float alpha = ClientBattle.toastAlpha() * strength;
        String line = fit(font, toast.getString(), (int) (w * 0.7F));
        int y = h - Math.round(h * 0.115F) - 28;
        g.drawCenteredString(font, line, w / 2, y, blendAlpha(0xFFFFE9A8, alpha));
    }

    // ---------- helpers ----------

    /** Centered text drawn at an arbitrary scale around (cx, cy). */
    private void drawScaledCentered(GuiGraphics g, Font font, String text, int cx, int cy, int color, float scale) {
        // Push and pop keep the translate and scale from leaking into later draws; y -4 in scaled
        // space roughly centres the line on cy.
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0F);
        g.pose().scale(scale, scale, 1F);
        g.drawCenteredString(font, text, 0, -4, color);
        g.pose().popPose();
    }

    private static String fit(Font font, String text, int maxWidth) {
        // Text that fits is returned unchanged; otherwise it is cut so that the text plus the
        // ellipsis fits maxWidth.
        return font.width(text) <= maxWidth ? text
            : font.plainSubstrByWidth(text, maxWidth - font.width("…")) + "…";
    }

    /** Applies a 0..1 alpha to an ARGB color, preserving RGB and scaling its own alpha. */
    private static int blendAlpha(int color, float alpha) {
        // Truncates, so 0.5 on an opaque colour gives 127. The clamp absorbs alpha values above 1
        // or below 0.
        int a = (int) (alpha * (color >>> 24));
        a = Mth.clamp(a, 0, 255);
        // Keeps RGB and replaces the top byte; e.g. BAR_BG (alpha 204) at 0.5 becomes alpha 102.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private static float easeOutCubic(float x) {
        // E.g. 0.5 maps to 1 - 0.125 = 0.875, so motion is fast at first and slows near 1.
        x = Mth.clamp(x, 0F, 1F);
        return 1F - (1F - x) * (1F - x) * (1F - x);
    }
}
