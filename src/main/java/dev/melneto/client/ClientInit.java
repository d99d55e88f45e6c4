/*
 * Builds and registers the mod's four key mappings, adds the HUD layer above all GUI layers, and
 * starts audio capture at client setup. The static key fields stay null until onRegisterKeys runs,
 * and other client code, such as HudOverlay's hint strip, reads them directly, so readers must
 * cope with null.
 */
package dev.melneto.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.melneto.config.MCConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client-only setup: key bindings, HUD layer registration, and the audio
 * capture warmup.
 */
@EventBusSubscriber(modid = "melneto", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientInit {

    /**
     * Read directly by other client code for key checks and labels; each run of onRegisterKeys
     * replaces them.
     */
    public static KeyMapping keySelect;
    public static KeyMapping keyMode;
    public static KeyMapping keyAuto;
    public static KeyMapping keyRecord;

    private ClientInit() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Defaults are B, N, G and F9, all in the melneto category; players can rebind them, so
        // labels should come from the mapping rather than these key codes.
        keySelect = new KeyMapping("key.melneto.select", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B, "key.categories.melneto");
        keyMode = new KeyMapping("key.melneto.mode", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, "key.categories.melneto");
        keyAuto = new KeyMapping("key.melneto.auto", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, "key.categories.melneto");
        keyRecord = new KeyMapping("key.melneto.record", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F9, "key.categories.melneto");
        event.register(keySelect);
        event.register(keyMode);
        event.register(keyAuto);
        event.register(keyRecord);
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // Registered above all layers so the overlay draws over the vanilla HUD, using the single
        // shared HudOverlay instance.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("melneto", "cinematic"), HudOverlay.INSTANCE);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Warm up audio capture with the configured ffmpeg path, falling back to "ffmpeg".
        String ff = MCConfig.FFMPEG_PATH.get().trim();
        // The trim makes a setting of only whitespace fall back to "ffmpeg" as well.
        AudioCapture.warmup(true, ff.isEmpty() ? "ffmpeg" : ff);
    }
}
