/*
 * Builds a three-tab settings screen whose widgets read from and write into the MCConfig spec
 * values. init lays out the panel, the tab buttons and only the widgets of the active tab; picking
 * another tab sets the tab field and calls rebuildWidgets, which runs init again. Toggles and the
 * encoder button save at once, while sliders and the FFmpeg path box only set values, which
 * removed() then saves. render paints the backdrop, framed panel, active-tab underline and
 * record-tab captions before super.render draws the widgets. CfgSlider maps its 0..1 position onto
 * a snapped range and hands the result to a setter.
 */
package dev.melneto.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.melneto.config.MCConfig;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tabbed settings screen for MelneTo. Widget values write straight into the typed {@link MCConfig}
 * spec values; toggles and the encoder button save immediately, and everything is saved again when
 * the screen is removed.
 *
 * <p>Drawn as a framed panel over a gradient and vignette, with a gold rule under the active tab.
 */
public final class MelneToConfigScreen extends Screen {

    /**
     * Stretched over the whole screen at 85% alpha in render, sampling the full 256x256 texture.
     */
    private static final ResourceLocation VIGNETTE =
        ResourceLocation.fromNamespaceAndPath("melneto", "textures/gui/vignette.png");

    /**
     * ARGB colours; GOLD is used as is for the title and underline, and with its alpha replaced
     * for the panel outlines.
     */
    private static final int GOLD = 0xFFFFD86B;
    private static final int MUTED = 0xFF93A4B8;
    private static final int PANEL_BG = 0xD60D1116;
    /**
     * Widgets sit in two columns COL_W wide with a 6px gap, one grid row every ROW_H pixels.
     */
    private static final int COL_W = 152;
    private static final int ROW_H = 24;
    private static final int PANEL_W = 344;
    private static final int PANEL_H = 232;

    /**
     * Tab indices double as positions in tabButtons and TAB_KEYS.
     */
    private static final int TAB_HUD = 0;
    private static final int TAB_CAMERA = 1;
    private static final int TAB_RECORD = 2;

    /**
     * Cycle order of the encoder button; index 0 is also the fallback when the stored name matches
     * no entry.
     */
    private static final String[] ENCODERS = {"auto", "ffmpeg", "avi"};

    private final Screen parent;
    /**
     * Kept across rebuildWidgets, since init reads it to decide which widgets to create.
     */
    private int tab = TAB_HUD;
    private int px, py;
    private final Button[] tabButtons = new Button[3];
    /**
     * Stays set after leaving the record tab, so render checks the tab as well as null.
     */
    private EditBox ffmpegBox; // only created on the record tab

    public MelneToConfigScreen(Screen parent) {
        super(Component.translatable("gui.melneto.config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. width 854 gives px = (854 - 344) / 2 = 255; height 480 gives py
        // = 114, lifted 10 above centre but never under 14.
        px = (width - PANEL_W) / 2;
        py = Math.max(14, (height - PANEL_H) / 2 - 10);

        // Tab buttons are 102 wide on a 106 step, leaving 4px gaps and spanning px+14 to px+328.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            tabButtons[i] = Button.builder(Component.translatable(TAB_KEYS[i]), b -> {
                // Clicking the active tab does nothing; otherwise the whole widget set is rebuilt
                // for the new tab.
                if (tab != idx) { tab = idx; rebuildWidgets(); }
            }).bounds(px + 14 + i * 106, py + 28, 102, 20).build();
            addRenderableWidget(tabButtons[i]);
        }

        // x1 = px + 172 starts the second column; y0 is the first row, just below the tabs, which
        // end at py + 48.
        int x0 = px + 14, x1 = px + 14 + COL_W + 6, y0 = py + 56;
        if (tab == TAB_HUD) {
            addToggle(x0, y0,            "gui.melneto.config.letterbox",   MCConfig.HUD_LETTERBOX);
            addToggle(x1, y0,            "gui.melneto.config.healthBars",  MCConfig.HUD_HEALTH_BARS);
            addToggle(x0, y0 + ROW_H,    "gui.melneto.config.vsTitle",     MCConfig.HUD_VS_TITLE);
            addToggle(x1, y0 + ROW_H,    "gui.melneto.config.vignette",    MCConfig.HUD_GRAIN);
            addToggle(x0, y0 + ROW_H * 2, "gui.melneto.config.hints",       MCConfig.HUD_HINTS);
            addToggle(x1, y0 + ROW_H * 2, "gui.melneto.config.killcam",     MCConfig.HUD_KILLCAM);
            addToggle(x0, y0 + ROW_H * 3, "gui.melneto.config.hidePlayer",  MCConfig.HIDE_PLAYER_MODEL);
            addToggle(x1, y0 + ROW_H * 3, "gui.melneto.config.hideBlockers", MCConfig.HIDE_BLOCKING_MOBS);
        } else if (tab == TAB_CAMERA) {
            addToggle(x0, y0,            "gui.melneto.config.autoCinema",  MCConfig.AUTO_CINEMA);
            addSlider(x0, y0 + ROW_H,    MCConfig.CAMERA_ORBIT_SPEED, 0.0, 3.0, 0.01, 1.0, "gui.melneto.config.orbitSpeed", "gui.melneto.config.unit.rad");
            // Raising the minimum above the current maximum pushes the maximum up too, so min
            // never exceeds max in the config; the other slider's thumb only moves on the next
            // rebuild.
            addSlider(x0, y0 + ROW_H * 2, 1.0, 20.0, MCConfig.SHOT_MIN_SECONDS.get(), 0.1, 1.0, "gui.melneto.config.shotMin", "gui.melneto.config.unit.seconds", v -> {
                if (v > MCConfig.SHOT_MAX_SECONDS.get()) MCConfig.SHOT_MAX_SECONDS.set(v);
                MCConfig.SHOT_MIN_SECONDS.set(v);
            });
            // Mirror of the minimum slider: lowering the maximum below the minimum drags the
            // minimum down.
            addSlider(x0, y0 + ROW_H * 3, 1.0, 30.0, MCConfig.SHOT_MAX_SECONDS.get(), 0.1, 1.0, "gui.melneto.config.shotMax", "gui.melneto.config.unit.seconds", v -> {
                if (v < MCConfig.SHOT_MIN_SECONDS.get()) MCConfig.SHOT_MIN_SECONDS.set(v);
                MCConfig.SHOT_MAX_SECONDS.set(v);
            });
            addSlider(x1, y0,            MCConfig.KILLCAM_SECONDS, 1.0, 15.0, 0.1, 1.0, "gui.melneto.config.killcamLen", "gui.melneto.config.unit.seconds");
            addSlider(x1, y0 + ROW_H,    MCConfig.CAMERA_MAX_SPREAD, 24.0, 256.0, 1.0, 1.0, "gui.melneto.config.spread", "gui.melneto.config.unit.blocks");
            // The config value is an integer, so the snapped double is rounded before it is
            // stored.
            addSlider(x1, y0 + ROW_H * 2, 8.0, 128.0, MCConfig.SELECT_RANGE.get(), 1.0, 1.0, "gui.melneto.config.selectRange", "gui.melneto.config.unit.blocks",
                v -> MCConfig.SELECT_RANGE.set((int) Math.round(v)));
        } else {
            addToggle(x0, y0,            "gui.melneto.config.autoRecord",  MCConfig.AUTO_RECORD);
            addSlider(x1, y0,            10, 60, MCConfig.RECORD_FPS.get(), 1, 1, "gui.melneto.config.fps", "gui.melneto.config.unit.fps",
                v -> MCConfig.RECORD_FPS.set((int) Math.round(v)));
            // Stored as a fraction from 0.25 to 1.0 but shown times 100 as a percent; the 0.05
            // step becomes 5, so no decimals are printed.
            addSlider(x0, y0 + ROW_H,    MCConfig.RECORD_SCALE, 0.25, 1.0, 0.05, 100.0, "gui.melneto.config.scale", "gui.melneto.config.unit.percent");
            // Built directly rather than through addSlider so it can pass qualityPresetKey, whose
            // preset name becomes a second argument of the unit text.
            addRenderableWidget(new CfgSlider(x1, y0 + ROW_H, 10, 100, MCConfig.RECORD_QUALITY.get(),
                1, 1, "gui.melneto.config.quality", "gui.melneto.config.unit.quality",
                v -> MCConfig.RECORD_QUALITY.set((int) Math.round(v)),
                MelneToConfigScreen::qualityPresetKey));
            addEncoderButton(x0, y0 + ROW_H * 2);
            addToggle(x1, y0 + ROW_H * 2, "gui.melneto.config.audio",       MCConfig.RECORD_AUDIO);

            // Spans both columns (310 px wide) and sits 2px below the row so the label drawn in
            // render fits above it.
            ffmpegBox = new EditBox(font, x0, y0 + ROW_H * 3 + 2, PANEL_W - 28 - 6, 16,
                Component.translatable("gui.melneto.config.ffmpegPath"));
            ffmpegBox.setMaxLength(240);
            ffmpegBox.setValue(MCConfig.FFMPEG_PATH.get());
            // Set after setValue, so filling in the stored path does not fire it; later edits are
            // trimmed and only a changed path is written and reprobed.
            ffmpegBox.setResponder(s -> {
                String v = s.trim();
                if (!v.equals(MCConfig.FFMPEG_PATH.get())) {
                    MCConfig.FFMPEG_PATH.set(v);
                    RecordingManager.invalidateEncoderProbe(); // the new path has to be probed again
                }
            });
            addRenderableWidget(ffmpegBox);
        }

        // Centred at the bottom of the panel, 26px above its lower edge.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(px + PANEL_W / 2 - 100, py + PANEL_H - 26, 200, 20).build());
    }

    /**
     * Static, so it is initialised before any instance runs init even though it is declared below
     * it.
     */
    private static final String[] TAB_KEYS = {
        "gui.melneto.config.tab.hud", "gui.melneto.config.tab.camera", "gui.melneto.config.tab.record"
    };

    // ---- widget helpers ----

    private void addToggle(int x, int y, String key, ModConfigSpec.BooleanValue cfg) {
        // Flips the stored value rather than the label, saves, then relabels from the new value.
        Button b = Button.builder(toggleLabel(key, cfg.get()), btn -> {
            boolean nv = !cfg.get();
            cfg.set(nv);
            save();
            btn.setMessage(toggleLabel(key, nv));
        }).bounds(x, y, COL_W, 20).build();
        addRenderableWidget(b);
    }

    /**
     * Convenience overload for double values: starts from cfg.get() and writes back through
     * cfg::set.
     */
    private void addSlider(int x, int y, ModConfigSpec.DoubleValue cfg, double min, double max, double snap,
                           double displayScale, String nameKey, String unitKey) {
        addSlider(x, y, min, max, cfg.get(), snap, displayScale, nameKey, unitKey, cfg::set);
    }

    private void addSlider(int x, int y, double min, double max, double cur, double snap, double displayScale,
                           String nameKey, String unitKey, Consumer<Double> setter) {
        // A null presetFn gives the plain unit label.
        addRenderableWidget(new CfgSlider(x, y, min, max, cur, snap, displayScale, nameKey, unitKey, setter, null));
    }

    /** Translation key of the quality preset name for a quality value. */
    private static String qualityPresetKey(double v) {
        // Rounds first, so 94.6 counts as 95 (ultra); 85 gives high and 39 gives draft.
        int q = (int) Math.round(v);
        if (q >= 95) return "gui.melneto.config.quality.ultra";
        if (q >= 80) return "gui.melneto.config.quality.high";
        if (q >= 60) return "gui.melneto.config.quality.good";
        if (q >= 40) return "gui.melneto.config.quality.low";
        return "gui.melneto.config.quality.draft";
    }

    private void addEncoderButton(int x, int y) {
        Button b = Button.builder(encoderLabel(), btn -> {
            int idx = encoderIndex();
            // Cycles auto, ffmpeg, avi, then back to auto; an unrecognised stored name counts as
            // auto, so the next click picks ffmpeg.
            int next = (idx + 1) % ENCODERS.length;
            MCConfig.RECORD_ENCODER.set(ENCODERS[next]);
            // A different encoder needs a new probe, as with a changed path.
            RecordingManager.invalidateEncoderProbe();
            save();
            btn.setMessage(encoderLabel());
        }).bounds(x, y, COL_W, 20).build();
        addRenderableWidget(b);
    }

    private static Component toggleLabel(String key, boolean value) {
        return Component.translatable(key).append(": ")
            .append(value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }

    private int encoderIndex() {
        // Trimmed and lower-cased so a hand-edited " FFmpeg " still matches.
        String cur = MCConfig.RECORD_ENCODER.get().trim().toLowerCase(Locale.ROOT);
        int idx = Arrays.asList(ENCODERS).indexOf(cur);
        return idx >= 0 ? idx : 0;
    }

    private Component encoderLabel() {
        return Component.translatable("gui.melneto.config.encoder").append(": ")
            .append(Component.translatable("gui.melneto.config.enc." + ENCODERS[encoderIndex()]));
    }

    /** Writes the client config to disk; failures are ignored. */
    private static void save() {
        // Exceptions from the save are swallowed so a failed write never breaks the click handler
        // or screen close.
        try { MCConfig.CLIENT_SPEC.save(); } catch (Exception ignored) {
        }
    }

    @Override
    public void removed() {
        // Persists the slider and path-box changes, which their setters only set in memory.
        save();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panorama (only when no world is loaded), dark gradient with a vignette on top, then the
        // framed panel.
        if (minecraft.level == null) renderPanorama(g, partialTick);
        g.fillGradient(0, 0, width, height, 0xB0060A0E, 0xC804070A);
        // The vignette is drawn at 85% alpha with blending on; colour and blend are reset
        // afterwards so later draws are not tinted.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.85f);
        g.blit(VIGNETTE, 0, 0, width, height, 0, 0, 256, 256, 256, 256);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        g.fill(px, py, px + PANEL_W, py + PANEL_H, PANEL_BG);
        // Inner outline at 55% gold, plus a second one 1px outside it at 22%.
        g.renderOutline(px, py, PANEL_W, PANEL_H, blendAlpha(GOLD, 0.55f));
        g.renderOutline(px - 1, py - 1, PANEL_W + 2, PANEL_H + 2, blendAlpha(GOLD, 0.22f));
        g.drawString(font, title, px + 14, py + 10, GOLD, true);
        // This local shadows the tab field, hence this.tab for the index.
        Button tab = tabButtons[this.tab];
        if (tab != null) {
            // A 2px gold bar right under the active tab button, inset 2px at each side.
            g.fill(tab.getX() + 2, tab.getY() + tab.getHeight(),
                tab.getX() + tab.getWidth() - 2, tab.getY() + tab.getHeight() + 2, GOLD);
        }
        if (this.tab == TAB_RECORD && ffmpegBox != null) {
            int y0 = py + 56;
            // Label above and hint below the FFmpeg path box.
            g.drawString(font, Component.translatable("gui.melneto.config.ffmpegPath").getString(),
                px + 14, y0 + ROW_H * 3 - 11, 0xFFB9C7D6, false);
            // The label sits 11px above the box's row and the hint at +21, just below the 16px box
            // that starts at +2.
            g.drawString(font, Component.translatable("gui.melneto.config.ffmpegHint").getString(),
                px + 14, y0 + ROW_H * 3 + 21, MUTED, false);
            // Shows the encoder CRF that the current quality maps to.
            int q = Mth.clamp(MCConfig.RECORD_QUALITY.get(), 10, 100);
            // Quality is clamped to 10..100 before RecordingManager.crfFor maps it, and the text
            // shows that CRF with the percent.
            g.drawString(font, Component.translatable("gui.melneto.config.qualityDetail",
                Integer.toString(RecordingManager.crfFor(q)), q + "%").getString(),
                px + 14 + COL_W + 6, y0 + ROW_H * 2 + 6, MUTED, false);
        }
        // Widgets are drawn last so they sit on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn here, as super.render calls this after the panel: render paints the
        // panorama first, and with a world loaded the world shows through its gradient.
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private static int blendAlpha(int color, float alpha) {
        // Replaces the alpha byte with the clamped fraction times 255, truncated: 0.55 gives 140
        // (0x8C) over GOLD's RGB.
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        return (a << 24) | (color & 0xFFFFFF);
    }

    private final class CfgSlider extends AbstractSliderButton {
        private final double min, max, snap, displayScale;
        private final String nameKey, unitKey;
        private final Consumer<Double> setter;
        private final Function<Double, String> presetFn; // appends a tier name per value

        private CfgSlider(int x, int y, double min, double max, double cur, double snap, double displayScale,
                          String nameKey, String unitKey, Consumer<Double> setter,
                          Function<Double, String> presetFn) {
            // Starts the thumb at the clamped current value normalised to 0..1, e.g. 30 fps on
            // 10..60 gives 0.4.
            super(x, y, COL_W, 20, Component.empty(), Mth.clamp((Mth.clamp(cur, min, max) - min) / (max - min), 0.0, 1.0));
            this.min = min;
            this.max = max;
            this.snap = snap;
            this.displayScale = displayScale;
            this.nameKey = nameKey;
            this.unitKey = unitKey;
            this.setter = setter;
            this.presetFn = presetFn;
            updateMessage();
        }

        private double current() {
            // value is the slider's 0..1 position; e.g. 0.5 on 1..20 gives 10.5, which 0.1
            // snapping keeps as 10.5.
            double raw = min + value * (max - min);
            return Math.round(raw / snap) * snap;
        }

        private String display() {
            double d = current() * displayScale;
            // Decimals follow the displayed step: 0.01 gives 2, 0.1 gives 1, 1 or 5 give 0; the
            // 1e-9 nudges logs that floating point puts just under a whole number.
            int dec = Math.max(0, (int) -Math.floor(Math.log10(snap * displayScale) + 1e-9));
            return String.format(Locale.ROOT, "%." + dec + "f", d);
        }

        @Override
        protected void updateMessage() {
            if (nameKey != null) {
                // The unit text gets the formatted number and, when presetFn is set, the
                // translated preset name as a second argument.
                Component unit = presetFn == null
                    ? Component.translatable(unitKey, display())
                    : Component.translatable(unitKey, display(),
                        Component.translatable(presetFn.apply(current())));
                setMessage(Component.translatable(nameKey).append(": ").append(unit));
            }
        }

        @Override
        protected void applyValue() {
            // Passes the snapped value, not the raw position, to the setter; saving happens later.
            if (setter != null) setter.accept(current());
        }
    }
}
