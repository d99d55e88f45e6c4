// Stand-in of the host (NeoForge 21.1): a loaded mod: its configs and extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }

    /** Loads config/<modid>-<type>.toml from the game folder into the spec, creating it with the defaults. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.GAMEDIR.get().resolve("config").resolve(modId + "-" + type.extension() + ".toml"));
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
