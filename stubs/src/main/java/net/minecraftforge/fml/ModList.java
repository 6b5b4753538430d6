// Stand-in for Forge's ModList: the loaded mods (registered by the start class) by id.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Forge fills its mod list from the loader, with no such method; here entries come only from
     * this call, and a repeated id replaces the earlier container but keeps the earlier place in
     * iteration order.
     */
    public synchronized ModContainer addMod(String modId, String version, Path root) {
        ModContainer container = new ModContainer(new LoadedMod(modId, new DefaultArtifactVersion(version), root));
        mods.put(modId, container);
        return container;
    }

    /**
     * Returns ModContainer entries, while Forge's getMods returns IModInfo entries.
     */
    public synchronized List<ModContainer> getMods() {
        return new ArrayList<>(mods.values());
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer container = mods.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    private static final class LoadedMod implements IModInfo, IModFileInfo, IModFile {
        private final String modId;
        private final ArtifactVersion version;
        private final Path root;
        private FileSystem archive;

        LoadedMod(String modId, ArtifactVersion version, Path root) {
            this.modId = modId;
            this.version = version;
            this.root = root;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }

        @Override
        public IModFileInfo getOwningFile() {
            return this;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            return root;
        }

        @Override
        public synchronized Path findResource(String... pathName) {
            Path base = root;
            if (Files.isRegularFile(root)) {
                try {
                    if (archive == null) {
                        archive = FileSystems.newFileSystem(root);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                base = archive.getPath("/");
            }
            for (String part : pathName) {
                base = base.resolve(part);
            }
            return base;
        }
    }
}
