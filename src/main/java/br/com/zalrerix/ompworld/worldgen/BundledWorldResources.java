package br.com.zalrerix.ompworld.worldgen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Opens data files bundled with the mod: from the mod file, then from the class path. Files of the
 * imported-island pack that the mod does not bundle are looked up in an external pack under
 * config/ompworld/extracted_islands/, whose region files the installer lists itself.
 */
public final class BundledWorldResources {
    private static final String PACK = "data/ompworld/extracted_islands/";

    private BundledWorldResources() {
    }

    /** Path is relative and '/'-separated, as inside the mod jar. Null when no place holds it. */
    public static InputStream open(String path) throws IOException {
        ModList mods = ModList.get();
        IModFileInfo modFile = mods == null ? null : mods.getModFileById("ompworld");
        if (modFile != null && modFile.getFile() != null) {
            Path file = modFile.getFile().findResource(path.split("/"));
            if (Files.isRegularFile(file)) {
                return Files.newInputStream(file);
            }
        }
        InputStream stream = BundledWorldResources.class.getClassLoader().getResourceAsStream(path);
        if (stream != null || !path.startsWith(PACK)) {
            return stream;
        }
        Path external = FMLPaths.CONFIGDIR.get().resolve("ompworld").resolve("extracted_islands")
                .resolve(path.substring(PACK.length()));
        return Files.isRegularFile(external) ? Files.newInputStream(external) : null;
    }
}
