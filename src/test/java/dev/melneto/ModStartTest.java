/*
 * Checks what loading the mod sets up: both config files on disk, the three network payloads, the
 * four key mappings with their default keys and category, and the cinematic HUD layer. It then
 * toggles auto cinema by command and opens and closes the settings screen obtained through the
 * config-screen extension.
 */
package dev.melneto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.client.ClientBattle;
import dev.melneto.client.MelneToConfigScreen;
import dev.melneto.config.MCConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModStartTest extends GameTest {

    @Test
    void loadingTheModRegistersEverything() throws Exception {
        // The melneto mod is taken as the first loaded container, and its id is checked next.
        ModContainer melneto = mods.get(0);
        assertEquals("melneto", melneto.getModId());
        Path config = FMLPaths.GAMEDIR.get().resolve("config");
        // Each config file must exist and contain one of its own keys: pairRange in common,
        // recordFps in client.
        assertTrue(Files.readString(config.resolve("melneto-common.toml")).contains("pairRange"));
        assertTrue(Files.readString(config.resolve("melneto-client.toml")).contains("recordFps"));

        for (String id : List.of("battle_start", "battle_end", "cinema_follow")) {
            assertTrue(PayloadRegistrar.REGISTERED.containsKey(ResourceLocation.fromNamespaceAndPath("melneto", id)), id);
        }
        // Checks both the order of the mappings and each default key: B, N, G and F9.
        assertEquals(List.of("key.melneto.select:" + GLFW.GLFW_KEY_B, "key.melneto.mode:" + GLFW.GLFW_KEY_N,
                "key.melneto.auto:" + GLFW.GLFW_KEY_G, "key.melneto.record:" + GLFW.GLFW_KEY_F9),
            mc.keyMappings.stream().map(k -> k.getName() + ":" + k.getKey()).toList());
        assertTrue(mc.keyMappings.stream().map(KeyMapping::getCategory).allMatch("key.categories.melneto"::equals));
        assertTrue(mc.guiLayers.containsKey(ResourceLocation.fromNamespaceAndPath("melneto", "cinematic")));

        // The command writes the common config value, and ClientBattle.autoCinema() reports it
        // once turned back on.
        command("melneto auto off");
        assertEquals(false, MCConfig.AUTO_CINEMA.get());
        command("melneto auto on");
        assertTrue(ClientBattle.autoCinema());

        // An anonymous Screen serves as the parent, standing for the mod list.
        Screen modList = new Screen(Component.literal("Mods")) {};
        Screen settings = melneto.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(melneto, modList);
        assertInstanceOf(MelneToConfigScreen.class, settings);
        mc.setScreen(settings);
        // Closing the settings screen must hand control back to the parent it was created with.
        settings.onClose();
        assertEquals(modList, mc.screen);
    }
}
