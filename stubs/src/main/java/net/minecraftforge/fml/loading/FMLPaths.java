// Stand-in for Forge's FMLPaths: the game folder and the config folder inside it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    public Path get() {
        if (path != null) {
            return path;
        }
        return this == GAMEDIR ? Path.of("").toAbsolutePath() : GAMEDIR.get().resolve("config");
    }

    public void set(Path value) {
        path = value == null ? null : value.toAbsolutePath();
    }
}
