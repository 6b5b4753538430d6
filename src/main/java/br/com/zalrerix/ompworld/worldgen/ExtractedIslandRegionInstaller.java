/*
 * Before the server starts, copies island region files into the world's region folder, once per
 * world. This happens only when the LevelStem under LevelStem.f_63971_ uses OnePieceChunkGenerator
 * with imported islands enabled. Sources are the bundled files or, if none are bundled,
 * config/ompworld/extracted_islands/region. Work goes through a staging directory in this order:
 * options fingerprint, staged regions (copied for layout version 1 or lower, otherwise passed
 * through RegionRelocator), audit JSON with per-file hashes, move of the region folder, then the
 * marker. A leftover staging directory is either finished by re-checking the published regions
 * against the audit, or set aside through ImportedInstallRecovery before a fresh attempt.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldOptions;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ExtractedIslandRegionInstaller {
    /**
     * A file with this name in the world root means the install finished. It is the last file
     * published.
     */
    private static final String MARKER_FILE = "ompworld_extracted_islands.installed";
    /**
     * Classpath and jar-entry prefix for bundled .mca files. It also prefixes every resourcePath
     * built from a directory listing.
     */
    private static final String BUNDLED_REGION_PREFIX = "data/ompworld/extracted_islands/region/";

    /**
     * Runs at highest priority so options are validated and activated, and region files placed,
     * before lower-priority about-to-start handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        LevelStem stem = event.getServer().m_247573_().m_247579_().m_175515_(Registries.f_256862_)
                .m_6246_(LevelStem.f_63971_);
        if (stem == null || !(stem.f_63976_() instanceof OnePieceChunkGenerator generator)) {
            return;
        }
        // Validation and activation run even when imported islands are off or already installed,
        // because every early return comes after them.
        WorldOptions options = generator.worldOptions();
        WorldMapLayout.validate(options);
        WorldOptions.activate(options);
        if (!options.importedIslands()) {
            return;
        }
        Path worldRoot = event.getServer().m_129843_(LevelResource.f_78182_);
        if (Files.exists(worldRoot.resolve(MARKER_FILE))) {
            return;
        }

        try {
            Path staging = worldRoot.resolve(".ompworld-islands-stage");
            // Leftover staging means an earlier install stopped partway. If published entries
            // exist, the transaction is completed and this method returns. Otherwise staging is
            // moved aside and a fresh import continues below.
            if (Files.exists(staging)) {
                if (ImportedInstallRecovery.hasPublishedEntries(worldRoot)) {
                    recoverPublishedTransaction(worldRoot, staging, options);
                    return;
                }
                Path quarantine = ImportedInstallRecovery.quarantineUnpublished(worldRoot, staging);
                OmpWorld.LOGGER.warn(
                        "Preserved interrupted, unpublished island import at {}. Retrying a fresh import.",
                        quarantine
                );
            }
            // Any r.X.Z.mca file already in the world's region folder stops the import, so it
            // never overwrites existing terrain.
            if (hasRegionFiles(worldRoot.resolve("region"))) {
                OmpWorld.LOGGER.info("Existing world region data detected; imported islands will not overwrite it.");
                return;
            }

            List<RegionResource> resources = listBundledRegionFiles();
            List<RegionRelocator.Source> sources = new ArrayList<>();
            // Each source gets lazy openers for the region file and for a relocation index named
            // by swapping .mca for .idx, e.g. r.0.-1.mca pairs with relocation/r.0.-1.idx. Nothing
            // is opened until installTransaction or RegionRelocator reads it.
            for (RegionResource resource : resources) {
                sources.add(new RegionRelocator.Source(
                        resource.fileName(),
                        () -> BundledWorldResources.open(resource.resourcePath()),
                        () -> BundledWorldResources.open(
                                "data/ompworld/extracted_islands/relocation/"
                                        + resource.fileName().replace(".mca", ".idx")
                        )
                ));
            }
            String description = "jar:" + BUNDLED_REGION_PREFIX;
            // The external folder is consulted only when nothing bundled was found. Its sources
            // carry no relocation index opener.
            if (sources.isEmpty()) {
                // Optional external pack: config/ompworld/extracted_islands/region/*.mca.
                Path external = FMLPaths.CONFIGDIR.get().resolve("ompworld").resolve("extracted_islands").resolve("region");
                if (Files.isDirectory(external)) {
                    for (Path source : listRegionFiles(external)) {
                        sources.add(new RegionRelocator.Source(
                                source.getFileName().toString(), () -> Files.newInputStream(source)
                        ));
                    }
                }
                description = external.toString();
            }
            // Failing here, before installTransaction, leaves no staging directory behind.
            if (sources.isEmpty()) {
                throw new IOException("Imported islands are enabled but the bundled/external region pack is missing");
            }

            installTransaction(worldRoot, sources, description, options);
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException(
                    "Could not safely install imported Mine Mine no Mi islands into " + worldRoot,
                    exception
            );
        }
    }

    /**
     * Everything is built inside staging before the world's region folder is touched. After the
     * region and audit moves, publishMarker finishes. An interruption after the region move leaves
     * staging plus published region files, which is the state recoverPublishedTransaction checks.
     */
    private static void installTransaction(
            Path worldRoot, List<RegionRelocator.Source> sources, String description,
            WorldOptions options
    ) throws IOException {
        Path staging = worldRoot.resolve(".ompworld-islands-stage");
        // The caller deals with leftover staging first; this refuses to build over any staging
        // that still exists.
        if (Files.exists(staging)) {
            throw new IOException("An incomplete imported-island staging directory exists at " + staging
                    + "; preserve it for diagnosis before retrying this fresh world");
        }
        logPreparation(worldRoot, options, sources.size());
        Files.createDirectories(staging);
        Files.writeString(
                staging.resolve("options-fingerprint.txt"), options.fingerprint(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW
        );
        Path stagedRegions = staging.resolve("region");
        Files.createDirectory(stagedRegions);

        RegionRelocator.Report report;
        // Layout version 1 or lower copies files unchanged and hashes them afterwards. The
        // report's chunk count is the fixed 187607 rather than a counted value.
        if (options.layoutVersion() <= 1) {
            for (RegionRelocator.Source source : sources) {
                try (InputStream input = source.input().open()) {
                    // A null stream from the opener is treated as a missing resource.
                    if (input == null) {
                        throw new IOException("Missing imported region resource " + source.fileName());
                    }
                    Files.copy(input, stagedRegions.resolve(source.fileName()));
                }
            }
            // The TreeMap sorts hashes by file name, so the audit JSON lists files in a stable
            // order.
            Map<String, String> hashes = new TreeMap<>();
            for (Path regionFile : listRegionFiles(stagedRegions)) {
                hashes.put(regionFile.getFileName().toString(), RegionRelocator.fileHash(regionFile));
            }
            report = new RegionRelocator.Report(187607, hashes.size(), hashes);
        } else {
            report = RegionRelocator.relocate(sources, stagedRegions, options);
        }
        String audit = new GsonBuilder().setPrettyPrinting().create().toJson(report)
                + System.lineSeparator();
        Files.writeString(staging.resolve("audit.json"), audit, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);

        // Files.delete only succeeds on an empty region directory, so existing
        // region data is never removed here.
        Path target = worldRoot.resolve("region");
        if (Files.exists(target)) {
            Files.delete(target);
        }
        // Tries an atomic rename first and falls back to a plain move where the file system
        // rejects atomic moves.
        try {
            Files.move(stagedRegions, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(stagedRegions, target);
        }
        // The audit leaves staging before the marker is written; recovery accepts it in either
        // location.
        Files.move(staging.resolve("audit.json"), worldRoot.resolve("ompworld-imported-islands-audit.json"));
        publishMarker(worldRoot, staging, description, options, report);
    }

    /**
     * Reports figures in MiB. For example, a 4096 MiB max heap with 1024 MiB in use logs 3072 MiB
     * headroom. Free space stays "unknown" if the store can't be read.
     */
    private static void logPreparation(Path worldRoot, WorldOptions options, int sourceRegions) {
        Runtime runtime = Runtime.getRuntime();
        long mib = 1024 * 1024;
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        String storage = "unknown";
        try {
            storage = Long.toString(Files.getFileStore(worldRoot).getUsableSpace() / mib);
        } catch (IOException | SecurityException | UnsupportedOperationException ignored) {
            // Progress reporting must never fail the import itself.
        }
        OmpWorld.LOGGER.info(
                "Preparing imported islands: layout={}, source regions={}, max heap={} MiB, heap headroom={} MiB, usable world storage={} MiB. Compact/custom layouts stream each chunk; keep the game open until completion.",
                options.layoutVersion(), sourceRegions,
                runtime.maxMemory() / mib,
                Math.max(0, runtime.maxMemory() - usedHeap) / mib, storage
        );
    }

    /**
     * Writes key=value lines into staging, moves them to MARKER_FILE, then deletes the fingerprint
     * and staging itself. Files.delete on staging fails if anything else is still inside, so
     * region, audit and marker must already have moved out.
     */
    private static void publishMarker(
            Path worldRoot, Path staging, String description, WorldOptions options,
            RegionRelocator.Report report
    ) throws IOException {
        String marker = "installedAt=" + Instant.now() + System.lineSeparator()
                + "source=" + description + System.lineSeparator()
                + "layoutVersion=" + options.layoutVersion() + System.lineSeparator()
                + "optionsFingerprint=" + options.fingerprint() + System.lineSeparator()
                + "regionFiles=" + report.regions() + System.lineSeparator()
                + "chunks=" + report.chunks() + System.lineSeparator();
        // A marker left by an interrupted earlier publish is reused, keeping its installedAt and
        // source values.
        if (!Files.exists(staging.resolve("installed.marker"))) {
            Files.writeString(
                    staging.resolve("installed.marker"), marker, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW
            );
        }
        Files.move(staging.resolve("installed.marker"), worldRoot.resolve(MARKER_FILE));
        Files.delete(staging.resolve("options-fingerprint.txt"));
        Files.delete(staging);
        OmpWorld.LOGGER.info(
                "Installed {} imported island chunks in {} region files using layout {} into {}.",
                report.chunks(), report.regions(), options.layoutVersion(),
                worldRoot.resolve("region")
        );
    }

    /**
     * Finishes an install whose regions already reached the world folder. The staged fingerprint
     * must equal the current options fingerprint, an audit must exist, and region files must be
     * present. Every file is then compared with the audit before publishing.
     */
    private static void recoverPublishedTransaction(
            Path worldRoot, Path staging, WorldOptions options
    ) throws IOException {
        Path fingerprint = staging.resolve("options-fingerprint.txt");
        Path stagedAudit = staging.resolve("audit.json");
        Path publishedAudit = worldRoot.resolve("ompworld-imported-islands-audit.json");
        // The staged audit is preferred; the published one is used when the interruption came
        // after the audit move.
        Path audit = Files.isRegularFile(stagedAudit) ? stagedAudit : publishedAudit;
        if (!Files.isRegularFile(fingerprint)
                || !Files.readString(fingerprint, StandardCharsets.UTF_8).equals(options.fingerprint())
                || !Files.isRegularFile(audit) || !hasRegionFiles(worldRoot.resolve("region"))) {
            throw new IOException("Incomplete imported-island staging at " + staging
                    + "; no verified published transaction can be recovered safely");
        }
        RegionRelocator.Report report;
        try {
            report = new GsonBuilder().create().fromJson(
                    Files.readString(audit, StandardCharsets.UTF_8), RegionRelocator.Report.class
            );
        } catch (RuntimeException exception) {
            throw new IOException("Invalid imported-island staging audit", exception);
        }
        List<Path> regions = listRegionFiles(worldRoot.resolve("region"));
        // The chunk count must be 187607, and the number of region files on disk must equal both
        // report.regions() and the hash map size. For example, an audit for 12 files against 13
        // files on disk fails here.
        if (report == null || report.chunks() != 187607 || report.sha256() == null
                || report.regions() != regions.size() || report.sha256().size() != regions.size()) {
            throw new IOException("Published imported-island region counts disagree with the staged audit");
        }
        for (Path region : regions) {
            // A file name missing from the map yields null, which fails the comparison.
            if (!RegionRelocator.fileHash(region).equals(report.sha256().get(region.getFileName().toString()))) {
                throw new IOException("Published imported-island hash verification failed: " + region);
            }
        }
        if (Files.isRegularFile(stagedAudit)) {
            // With both audits present it is unclear which is current, so recovery stops instead
            // of choosing.
            if (Files.exists(publishedAudit)) {
                throw new IOException("Both staged and published imported audits exist");
            }
            Files.move(stagedAudit, publishedAudit);
        }
        publishMarker(worldRoot, staging, "recovered-verified-staging", options, report);
    }

    /**
     * Keeps regular files named like r.X.Z.mca, sorted by path. Unlike listRegionResources,
     * Files.list throws here if the directory is missing.
     */
    private static List<Path> listRegionFiles(Path regionDir) throws IOException {
        try (Stream<Path> stream = Files.list(regionDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(ExtractedIslandRegionInstaller::isRegionFile)
                    .sorted()
                    .toList();
        }
    }

    /**
     * Lookup order: Forge mod file, then a file: classpath directory, then a jar: classpath URL,
     * then the archive this class was loaded from. Only an empty mod-file result falls through;
     * the first other branch that applies returns its result even if empty.
     */
    private static List<RegionResource> listBundledRegionFiles()
            throws IOException, URISyntaxException {
        List<RegionResource> modFileResources = listBundledRegionFilesFromForgeModFile();
        if (!modFileResources.isEmpty()) {
            return modFileResources;
        }

        ClassLoader loader = ExtractedIslandRegionInstaller.class.getClassLoader();
        URL directory = loader.getResource(BUNDLED_REGION_PREFIX);
        if (directory != null && "file".equals(directory.getProtocol())) {
            return listRegionResources(Path.of(directory.toURI()));
        }
        if (directory != null && "jar".equals(directory.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) directory.openConnection();
            // With caching off, the connection's JarFile is not a shared cached instance, so
            // closing it in the try block affects only this lookup.
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                return bundledRegionFilesFromJar(jar);
            }
        }

        CodeSource source = ExtractedIslandRegionInstaller.class.getProtectionDomain().getCodeSource();
        URL ownLocation = source == null ? null : source.getLocation();
        if (ownLocation != null && "file".equals(ownLocation.getProtocol())) {
            Path ownPath = Path.of(ownLocation.toURI());
            if (!canOpenArchive(ownPath)) {
                return List.of();
            }
            try (JarFile jar = new JarFile(ownPath.toFile())) {
                return bundledRegionFilesFromJar(jar);
            }
        }
        return List.of();
    }

    /**
     * Asks Forge for the mod file registered as ompworld. It first lists the region folder as a
     * resource inside it; if that yields nothing, it opens the mod file itself as a jar when it is
     * an openable archive.
     */
    private static List<RegionResource> listBundledRegionFilesFromForgeModFile()
            throws IOException {
        ModList mods = ModList.get();
        IModFileInfo modFileInfo = mods == null ? null : mods.getModFileById("ompworld");
        if (modFileInfo == null) {
            return List.of();
        }
        IModFile modFile = modFileInfo.getFile();
        if (modFile == null) {
            return List.of();
        }

        Path regionDir = modFile.findResource(
                "data", "ompworld", "extracted_islands", "region"
        );
        List<RegionResource> resources = listRegionResources(regionDir);
        if (!resources.isEmpty()) {
            return resources;
        }

        Path modPath = modFile.getFilePath();
        if (canOpenArchive(modPath)) {
            try (JarFile jar = new JarFile(modPath.toFile())) {
                return bundledRegionFilesFromJar(jar);
            }
        }
        return List.of();
    }

    /**
     * Path.toFile works only on the default file system, so paths inside another file system, such
     * as a mounted archive, return false before JarFile is tried.
     */
    static boolean canOpenArchive(Path path) {
        return path != null
                && path.getFileSystem() == FileSystems.getDefault()
                && Files.isRegularFile(path);
    }

    /**
     * Returns empty for a null or non-directory path. Each resourcePath is rebuilt as
     * BUNDLED_REGION_PREFIX plus the file name, i.e. a classpath name rather than the listed file
     * path.
     */
    static List<RegionResource> listRegionResources(Path regionDir) throws IOException {
        if (regionDir == null || !Files.isDirectory(regionDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(regionDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(ExtractedIslandRegionInstaller::isRegionFile)
                    .sorted()
                    .map(path -> new RegionResource(
                            path.getFileName().toString(), BUNDLED_REGION_PREFIX + path.getFileName()
                    ))
                    .toList();
        }
    }

    private static List<RegionResource> bundledRegionFilesFromJar(JarFile jar) {
        List<RegionResource> files = new ArrayList<>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(BUNDLED_REGION_PREFIX)) {
                continue;
            }
            // Takes the last path segment, so an entry in a nested folder under the prefix is kept
            // if its name matches; .../region/r.-1.2.mca gives r.-1.2.mca.
            String fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            if (fileName.matches("r\\.-?\\d+\\.-?\\d+\\.mca")) {
                files.add(new RegionResource(fileName, entry.getName()));
            }
        }
        // Jar entry order isn't sorted, so results are sorted by file name like the directory
        // listings.
        files.sort(Comparator.comparing(RegionResource::fileName));
        return files;
    }

    /**
     * A missing folder counts as having no region files. Otherwise the result is true at the first
     * matching regular file.
     */
    private static boolean hasRegionFiles(Path regionDir) throws IOException {
        if (!Files.isDirectory(regionDir)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(regionDir)) {
            return stream.anyMatch(path -> Files.isRegularFile(path) && isRegionFile(path));
        }
    }

    /**
     * Allows negative coordinates: r.-3.0.mca matches, while r.a.0.mca and r.0.mca do not.
     */
    private static boolean isRegionFile(Path path) {
        return path.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca");
    }

    /**
     * fileName is the bare name used in staging; resourcePath is what BundledWorldResources.open
     * receives.
     */
    record RegionResource(String fileName, String resourcePath) {
    }
}
