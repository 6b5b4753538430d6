package br.com.zalrerix.ompworld.worldgen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Looks at what an interrupted island install left behind in the world folder. */
final class ImportedInstallRecovery {
    private ImportedInstallRecovery() {
    }

    /** True once the install moved its audit or its region files out of staging. */
    static boolean hasPublishedEntries(Path worldRoot) throws IOException {
        if (Files.exists(worldRoot.resolve("ompworld-imported-islands-audit.json"))) {
            return true;
        }
        Path region = worldRoot.resolve("region");
        if (!Files.isDirectory(region)) {
            return false;
        }
        try (Stream<Path> files = Files.list(region)) {
            return files.anyMatch(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca"));
        }
    }

    /** Moves the staging directory into a fresh directory under the world root and returns its new path. */
    static Path quarantineUnpublished(Path worldRoot, Path staging) throws IOException {
        Path quarantine = Files.createTempDirectory(worldRoot, ".ompworld-islands-unpublished-");
        return Files.move(staging, quarantine.resolve(staging.getFileName()));
    }
}
