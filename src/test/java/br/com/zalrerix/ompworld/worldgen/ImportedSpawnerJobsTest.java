/*
 * Checks that pirate spawners in imported island chunks are rewritten when loaded, and only in
 * worlds that use imported islands. The test writes a region file by hand holding one chunk with
 * three block entities, then installs it as an extracted-island pack alongside a barrel index and
 * loads the chunk through the game. It then puts the same region straight into a plain world's
 * save, loads it again, and expects the spawner to keep its original mob.
 */
package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zalrerix.ompworld.WorldOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGame;

class ImportedSpawnerJobsTest {
    @TempDir
    Path dir;

    /**
     * Block-entity tag with the given id. A non-null spawns adds a SpawnData compound whose id is
     * spawns; null leaves SpawnData out, as for the poneglyph.
     */
    private static CompoundTag blockEntity(String id, String spawns) {
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", id);
        if (spawns != null) {
            CompoundTag data = new CompoundTag();
            data.m_128359_("id", spawns);
            entity.m_128365_("SpawnData", data);
        }
        return entity;
    }

    @Test
    void importedPirateSpawnersLoadAsGruntsOnlyInWorldsWithImportedIslands() throws Exception {
        // A pack region holding chunk 1 1 with two spawners and a poneglyph, zlib-compressed in sector 2.
        ListTag entities = new ListTag();
        entities.add(blockEntity("minecraft:mob_spawner", "mineminenomi:pirate_with_gun"));
        entities.add(blockEntity("minecraft:mob_spawner", "minecraft:zombie"));
        entities.add(blockEntity("mineminenomi:poneglyph", null));
        CompoundTag chunk = new CompoundTag();
        chunk.m_128365_("block_entities", entities);
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(nbt))) {
            NbtIo.m_128941_(chunk, out);
        }
        // Chunk 1 1 has header index 1 + 32 × 1 = 33, so its location entry is at byte 4 × 33 =
        // 132. The value 2 << 8 | 1 = 513 places the chunk at sector 2 with a length of 1 sector,
        // and three 4096-byte sectors hold the two header sectors plus that one.
        ByteBuffer region = ByteBuffer.allocate(3 * 4096).putInt(4 * 33, 2 << 8 | 1);
        region.position(8192);
        // The length field counts the compression-type byte as well as the compressed NBT, hence
        // the + 1.
        region.putInt(nbt.size() + 1).put((byte) 2).put(nbt.toByteArray());
        Path pack = Files.createDirectories(dir.resolve("imported/config/ompworld/extracted_islands/region"));
        Files.write(pack.resolve("r.0.0.mca"), region.array());
        // The barrel loot reads the same load and wants its index whole: 125 135 barrels in 927 chunks.
        StringBuilder barrels = new StringBuilder("group_id,chunk_x,chunk_z,positions_y_z_x_u16be_base64\n");
        // Counting two bytes per barrel, 926 rows of 270 bytes (135 each) and a last row of 250
        // bytes (125) give 926 × 135 + 125 = 125 135.
        for (int i = 0; i < 927; i++) {
            ByteBuffer positions = ByteBuffer.allocate(i < 926 ? 270 : 250);
            // Each row is filled with consecutive big-endian char values 0, 1, 2… until its buffer
            // is full.
            for (char c = 0; positions.hasRemaining(); c++) positions.putChar(c);
            // Rows use chunk_x 1000 + i at chunk_z 0, so none of them is chunk 1 1.
            barrels.append("alabasta,").append(1000 + i).append(",0,").append(Base64.getEncoder().encodeToString(positions.array())).append('\n');
        }
        Files.writeString(pack.resolveSibling("imported_barrels.csv"), barrels);

        Properties props = new Properties();
        // The legacy defaults with importedIslands on make this world read the pack. In it
        // pirate_with_gun loads as pirate_grunt, while the zombie spawner and the poneglyph load
        // unchanged.
        props.setProperty("generator-settings", WorldOptions.legacyDefaults().toBuilder().importedIslands(true).build().toJson().toString());
        StandInGame game = StandInGame.start(dir.resolve("imported"), props, false);
        assertEquals("loaded saved chunk 1 1: minecraft:mob_spawner (mineminenomi:pirate_grunt) minecraft:mob_spawner (minecraft:zombie) mineminenomi:poneglyph",
                game.run("loadchunk 1 1"));
        game.stop();

        // The plain world gets the same bytes as an ordinary save region and default settings, and
        // nothing is rewritten.
        Files.createDirectories(dir.resolve("plain/world/region"));
        Files.write(dir.resolve("plain/world/region/r.0.0.mca"), region.array());
        game = StandInGame.start(dir.resolve("plain"), null, false);
        assertEquals("loaded saved chunk 1 1: minecraft:mob_spawner (mineminenomi:pirate_with_gun) minecraft:mob_spawner (minecraft:zombie) mineminenomi:poneglyph",
                game.run("loadchunk 1 1"));
        game.stop();
    }
}
