/*
 * Tests how ExtractedIslandRegionInstaller copies an external pack of region files into a world
 * before the server starts. pack writes one region file under the config folder that
 * FMLPaths.CONFIGDIR points at. start builds a server whose overworld stem uses the legacy default
 * options, then fires the installer's start hook by hand. The first test covers three cases: a
 * leftover stage that is set aside, a fresh install with its audit and marker, and recovery when
 * only the marker is missing. The second test shows that an existing region file blocks the
 * install.
 */
package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.resources.RegistryOps;
import net.minecraft.data.registries.VanillaRegistries;
import com.mojang.serialization.JsonOps;

class ExtractedIslandRegionInstallerTest {
    private static final WorldOptions OPTIONS = WorldOptions.legacyDefaults();
    private static final String MARKER = "ompworld_extracted_islands.installed";
    private static final String AUDIT = "ompworld-imported-islands-audit.json";

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // pack sets the static CONFIGDIR, so it is cleared here to keep one test's pack out of the
        // next.
        FMLPaths.CONFIGDIR.set(null);
        WorldOptions.resetActive();
    }

    @Test
    void unpublishedStageIsQuarantinedThenInstallIsPublishedAndRecovered() throws Exception {
        byte[] pack = pack();
        Path world = dir.resolve("world");
        Path stage = world.resolve(".ompworld-islands-stage");
        Files.createDirectories(stage.resolve("region"));
        // This stage's fingerprint is not the current options' fingerprint, so it reads as an
        // install that never published.
        Files.writeString(stage.resolve("options-fingerprint.txt"), "interrupted");

        start(world);
        Path region = world.resolve("region/r.0.-1.mca");
        assertArrayEquals(pack, Files.readAllBytes(region));
        assertTrue(Files.readString(world.resolve(AUDIT)).contains(RegionRelocator.fileHash(region)));
        assertTrue(Files.readString(world.resolve(MARKER)).contains("chunks=187607"));
        assertFalse(Files.exists(stage));
        try (Stream<Path> files = Files.list(world)) {
            // The unmatched stage is moved, not deleted, into a folder whose name starts with
            // .ompworld-islands-unpublished-, and its fingerprint file keeps its content.
            Path quarantine = files.filter(path -> path.getFileName().toString().startsWith(".ompworld-islands-unpublished-"))
                    .findFirst().orElseThrow();
            assertEquals("interrupted", Files.readString(quarantine.resolve(".ompworld-islands-stage/options-fingerprint.txt")));
        }

        // Interrupted after regions and audit were published, before the marker.
        Files.delete(world.resolve(MARKER));
        Files.createDirectories(stage);
        // This time the stage carries the current options' fingerprint, so the installer accepts
        // the regions already published and writes the marker with
        // source=recovered-verified-staging instead of setting the stage aside.
        Files.writeString(stage.resolve("options-fingerprint.txt"), OPTIONS.fingerprint());
        start(world);
        assertTrue(Files.readString(world.resolve(MARKER)).contains("source=recovered-verified-staging"));
        assertFalse(Files.exists(stage));
        assertArrayEquals(pack, Files.readAllBytes(region));
    }

    @Test
    void existingRegionDataWins() throws Exception {
        pack();
        Path world = dir.resolve("world");
        Path region = Files.createDirectories(world.resolve("region")).resolve("r.0.-1.mca");
        // A file already at the target region path wins: it is kept byte for byte, and neither the
        // marker nor the audit is written.
        Files.write(region, new byte[8192]);
        start(world);
        assertArrayEquals(new byte[8192], Files.readAllBytes(region));
        assertFalse(Files.exists(world.resolve(MARKER)));
        assertFalse(Files.exists(world.resolve(AUDIT)));
    }

    /** An external pack of one small region file: an empty header with one timestamp set. */
    private byte[] pack() throws Exception {
        // Points CONFIGDIR at the temp config folder, where the installer looks for
        // config/ompworld/extracted_islands/region.
        FMLPaths.CONFIGDIR.set(dir.resolve("config"));
        byte[] region = new byte[8192];
        // Offset 4096 + 3 is the lowest byte of the first big-endian 4-byte entry in the second
        // header sector, so that entry reads 42 while every entry of the first sector stays 0.
        region[4096 + 3] = 42;
        Path packDir = Files.createDirectories(dir.resolve("config/ompworld/extracted_islands/region"));
        Files.write(packDir.resolve("r.0.-1.mca"), region);
        return region;
    }

    /**
     * Builds the least server the installer needs: a registry holding only the overworld
     * LevelStem, whose generator decodes OPTIONS, with the world folder's parent as the server
     * root. Each call runs the installer once over whatever the world folder holds at that moment.
     */
    private static void start(Path world) {
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
        stems.register(LevelStem.f_63971_, new LevelStem(OnePieceChunkGenerator.CODEC
                .parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), OPTIONS.toJson()).getOrThrow(false, message -> { })));
        MinecraftServer server = new MinecraftServer(world.getParent(), world, 1L, true);
        server.setRegistries(new LayeredRegistryAccess<>(new RegistryAccess.ImmutableRegistryAccess(List.of(stems))));
        new ExtractedIslandRegionInstaller().onServerAboutToStart(new ServerAboutToStartEvent(server));
    }
}
