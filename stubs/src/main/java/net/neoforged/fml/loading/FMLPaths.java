// Stand-in for FML's FMLPaths: the game directory, taken from the "gwo.gamedir" system property
// (set by the launcher) or the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("gwo.gamedir", ".")).toAbsolutePath().normalize();
    }
}
