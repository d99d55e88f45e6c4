/*
 * Loads both mod config specs from hand-written TOML files and checks that their values arrive,
 * including the detection gap read from the key pairRange. It also checks that keys absent from a
 * file are written back with defaults and that a saved client value lands in the file. The
 * original files are restored and reloaded afterwards whether or not the test passes.
 */
package dev.melneto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ConfigFilesTest extends GameTest {

    /**
     * Registering the common and client specs on the mod container makes them load from the files
     * on disk.
     */
    private static void load() {
        mods.get(0).registerConfig(ModConfig.Type.COMMON, MCConfig.COMMON_SPEC);
        mods.get(0).registerConfig(ModConfig.Type.CLIENT, MCConfig.CLIENT_SPEC);
    }

    @Test
    void valuesLoadFromAndSaveToTheTomlFiles() throws Exception {
        Path dir = FMLPaths.GAMEDIR.get().resolve("config");
        Path common = dir.resolve("melneto-common.toml"), client = dir.resolve("melneto-client.toml");
        String c0 = Files.readString(common), k0 = Files.readString(client);
        try {
            // Each file holds only a few keys, so the rest must come from the specs' defaults.
            Files.writeString(common, "[detection]\npairRange = 30.5\nenabled = false\n");
            Files.writeString(client, "[client]\nselectRange = 100\n[client.recording]\nrecordFps = 50\n");
            load();
            assertEquals(30.5, MCConfig.DETECT_MAX_FIGHTER_GAP.get());
            assertEquals(false, MCConfig.DETECT_ENABLED.get());
            assertEquals(100, MCConfig.SELECT_RANGE.get());
            assertEquals(50, MCConfig.RECORD_FPS.get());
            // followWatchingPlayers was not in the written file, so its presence shows the
            // defaults were written back on load.
            assertTrue(Files.readString(common).contains("followWatchingPlayers = true"));

            MCConfig.RECORD_QUALITY.set(90);
            MCConfig.CLIENT_SPEC.save();
            assertTrue(Files.readString(client).contains("recordQuality = 90"));
        } finally {
            // Puts back the original contents and reloads, so later tests see the same config.
            Files.writeString(common, c0);
            Files.writeString(client, k0);
            load();
        }
    }
}
