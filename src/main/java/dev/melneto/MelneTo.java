package dev.melneto;

import dev.melneto.client.MelneToConfigScreen;
import dev.melneto.config.MCConfig;
import dev.melneto.network.ModNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The mod's entry point: registers both configs and the network, and on the client offers the
 * settings screen through the mod list's config button.
 */
@Mod("melneto")
public final class MelneTo {

    public MelneTo(IEventBus modBus, ModContainer container, Dist dist) {
        container.registerConfig(ModConfig.Type.COMMON, MCConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, MCConfig.CLIENT_SPEC);
        ModNetwork.init();
        if (dist.isClient()) {
            container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new MelneToConfigScreen(parent));
        }
    }
}
