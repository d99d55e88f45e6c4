// Stand-in of the host (NeoForge 21.1): the kinds of mod config files.
package net.neoforged.fml.config;

import java.util.Locale;

public final class ModConfig {
    private ModConfig() {
    }

    /** The loader names a mod's file {@code <modid>-<extension>.toml}. */
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
