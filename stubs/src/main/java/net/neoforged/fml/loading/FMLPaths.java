// Stand-in of the host (NeoForge 21.1): the game folder, from the system property fml.gameDir (default: the working folder).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
    }
}
