/*
 * Repairs loot in the imported-island containers listed in a bundled CSV manifest. When a chunk
 * loads, onChunkLoad looks up that chunk's entries in a cached per-chunk index and passes each
 * entry whose position ImportedIslandChestLootData consumes to migrate. migrate leaves containers
 * that already hold items or a resolving table as they are, otherwise assigns a table picked by
 * resolve with a seed from lootSeed, and in both cases writes a version marker. loadIndex builds
 * the index, and index() rebuilds it whenever the active WorldOptions instance changes.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.BundledWorldResources;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.WorldMapLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Assigns loot to the imported-island containers listed in
 * {@code data/ompworld/extracted_islands/chests.csv} that have neither items nor a working loot
 * table. Each container is migrated once and then marked in its persistent data.
 */
public final class ImportedIslandChestLootEvents {
    private static final String RESOURCE = "data/ompworld/extracted_islands/chests.csv";
    /**
     * The manifest must contain exactly this many rows; for example, 539 or 541 rows reject the
     * whole index and leave repair disabled.
     */
    private static final int EXPECTED_ENTRIES = 540;
    private static final String MIGRATION_MARKER = "ompworld_imported_chest_loot_version";
    private static final int MIGRATION_VERSION = 1;

    private static final ResourceLocation PIRATE_SUPPLIES = table("mineminenomi", "chests/pirate/large_ship/supplies");
    private static final ResourceLocation PIRATE_TREASURE = table("mineminenomi", "chests/pirate/large_ship/treasure");
    private static final ResourceLocation PIRATE_WEAPONS = table("mineminenomi", "chests/pirate/large_ship/weapons");
    private static final ResourceLocation MARINE_SUPPLIES = table("mineminenomi", "chests/marine/large_base/supplies");
    private static final ResourceLocation MARINE_CAPTAIN = table("mineminenomi", "chests/marine/large_base/captain");
    private static final ResourceLocation BANDIT_FOOD = table("mineminenomi", "chests/bandit/cave/food");
    private static final ResourceLocation BANDIT_GOLD = table("mineminenomi", "chests/bandit/cave/gold");
    private static final ResourceLocation BANDIT_ARMORY = table("mineminenomi", "chests/bandit/cave/armory");
    private static final ResourceLocation SKY_HOUSE = table("mineminenomi", "chests/sky_island/house");
    private static final ResourceLocation TAVERN_FOOD = table("mineminenomi", "chests/tavern/food");
    private static final Set<String> MARINE_ISLANDS = Set.of(
            "enies_lobby", "marineford", "nether_gateway", "shells_town");
    private static final Set<String> DESERT_ISLANDS = Set.of("alabasta", "cactus_island");

    private final AtomicInteger repaired = new AtomicInteger();

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Anything other than a server level with dimension key Level.f_46428_, a full LevelChunk
        // and an OnePieceChunkGenerator returns before index() is called, so other worlds never
        // load the manifest.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !Level.f_46428_.equals(level.m_46472_())
                || !(event.getChunk() instanceof LevelChunk chunk)
                || !(level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator)) {
            return;
        }
        if (!WorldOptions.forLevel(level).importedIslands()) {
            return;
        }

        // The lookup uses the chunk's packed coordinates, the same key loadIndex builds from each
        // translated position. A chunk with no manifest rows gets null.
        List<Entry> entries = index().byChunk().get(chunk.m_7697_().m_45588_());
        if (entries == null) {
            return;
        }

        // An entry reaches migrate only when consume returns true for its position, and that call
        // happens before migrate inspects the block.
        ImportedIslandChestLootData migration = ImportedIslandChestLootData.get(level);
        for (Entry entry : entries) {
            if (migration.consume(entry.pos())) {
                migrate(level, chunk, entry);
            }
        }
    }

    private void migrate(ServerLevel level, LevelChunk chunk, Entry entry) {
        // The block at the position must be one of two block types. Otherwise the entry is left
        // alone and the container is not marked.
        if (!chunk.m_8055_(entry.pos()).m_60713_(Blocks.f_50087_)
                && !chunk.m_8055_(entry.pos()).m_60713_(Blocks.f_50325_)) {
            return;
        }
        BlockEntity blockEntity = chunk.m_7702_(entry.pos());
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            return;
        }

        CompoundTag persistent = container.getPersistentData();
        if (persistent.m_128451_(MIGRATION_MARKER) >= MIGRATION_VERSION) {
            return;
        }
        // The saved tag is checked rather than the live inventory. A non-empty Items entry of NBT
        // list type 9 holding compounds (type 10) means the container already has contents, so it
        // is only marked.
        CompoundTag saved = container.m_187482_();
        if (saved.m_128425_("Items", 9) && !saved.m_128437_("Items", 10).isEmpty()) {
            mark(chunk, persistent);
            return;
        }
        // An id that fails to parse, or one whose lookup yields LootTable.f_79105_, counts as
        // having no working table and falls through to the replacement.
        String currentTable = saved.m_128461_("LootTable");
        ResourceLocation currentId = ResourceLocation.m_135820_(currentTable);
        if (currentId != null && level.m_7654_().m_278653_().m_278676_(currentId)
                != LootTable.f_79105_) {
            // Already has a loot table that resolves to real loot.
            mark(chunk, persistent);
            return;
        }

        ResourceLocation replacement = resolve(entry);
        // Seeded from world seed, position and table so the roll is reproducible.
        container.m_59626_(replacement, lootSeed(level.m_7328_(), entry.pos(), replacement));
        mark(chunk, persistent);
        // The first five repairs are logged, then every hundredth: counts 1 to 5, 100, 200 and so
        // on. Counts 6 to 99 are silent.
        int count = repaired.incrementAndGet();
        if (count <= 5 || count % 100 == 0) {
            OmpWorld.LOGGER.info("Repaired imported island chest {} with {} ({} this run).",
                    entry.pos().m_123344_(), replacement, count);
        }
    }

    /**
     * Stores the current version under the marker key and flags the chunk with m_8092_(true), so
     * the changed block-entity data is saved with it.
     */
    private static void mark(LevelChunk chunk, CompoundTag persistent) {
        persistent.m_128405_(MIGRATION_MARKER, MIGRATION_VERSION);
        chunk.m_8092_(true);
    }

    /**
     * Baratie and Skypiea win outright. Marine islands come next, so a marine island with a
     * simple_dungeon path still gets a marine table. Desert islands, or dungeon and mineshaft
     * paths, get bandit tables, and the rest get pirate tables. Example: alabasta with
     * chests/desert_pyramid sets treasure and yields BANDIT_GOLD. shells_town with
     * chests/village/village_armorer sets weapons and yields MARINE_CAPTAIN.
     */
    private static ResourceLocation resolve(Entry entry) {
        if ("baratie".equals(entry.islandId())) {
            return TAVERN_FOOD;
        }
        if ("skypiea".equals(entry.islandId())) {
            return SKY_HOUSE;
        }

        String path = entry.fallback().m_135815_();
        boolean weapons = path.contains("weaponsmith") || path.contains("armorer");
        boolean treasure = path.contains("treasure")
                || path.contains("desert_pyramid")
                || path.contains("underwater_ruin_big");
        if (MARINE_ISLANDS.contains(entry.islandId())) {
            return (weapons || treasure) ? MARINE_CAPTAIN : MARINE_SUPPLIES;
        }
        if (DESERT_ISLANDS.contains(entry.islandId())
                || path.contains("simple_dungeon")
                || path.contains("abandoned_mineshaft")) {
            return weapons ? BANDIT_ARMORY : treasure ? BANDIT_GOLD : BANDIT_FOOD;
        }
        if (weapons) {
            return PIRATE_WEAPONS;
        }
        return treasure ? PIRATE_TREASURE : PIRATE_SUPPLIES;
    }

    /**
     * XORs the world seed, the packed position and the table hash, with the hash first multiplied
     * by a constant. Two rounds of value ^= value >>> 33 around a multiply then fold the high bits
     * into the low ones. The same world, position and table always give the same seed, while a
     * different table at the same spot gives a different one.
     */
    private static long lootSeed(long worldSeed, BlockPos pos, ResourceLocation table) {
        long value = worldSeed
                ^ pos.m_121878_()
                ^ ((long) table.hashCode() * -7046029254386353131L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return value;
    }

    private static ResourceLocation table(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /**
     * Columns are found by header name, so their order is free. Cells are split on plain commas,
     * so a field cannot hold a comma. Any IO, number or validation failure is logged and returns
     * an empty index. That empty index is cached like a real one, so no chunk is repaired until
     * the options instance changes.
     */
    private static Index loadIndex() {
        Map<Long, List<Entry>> mutable = new HashMap<>();
        Set<Long> positions = new HashSet<>();
        int loaded = 0;
        try (InputStream stream = BundledWorldResources.open(RESOURCE)) {
            if (stream == null) {
                OmpWorld.LOGGER.error(
                        "Imported island chest manifest is missing: {}. Chest repair is disabled.",
                        RESOURCE);
                return new Index(Map.of());
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String header = reader.readLine();
                String[] columns = header == null ? new String[0] : header.split(",", -1);
                int x = column(columns, "x");
                int y = column(columns, "y");
                int z = column(columns, "z");
                int island = column(columns, "island_id");
                int table = column(columns, "loot_table");
                if (x < 0 || y < 0 || z < 0 || island < 0 || table < 0) {
                    throw new IOException("Imported chest manifest has an invalid header");
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty cells, so a row ending in an empty
                    // island_id passes the length check and is rejected by the blank check
                    // instead.
                    String[] cells = line.split(",", -1);
                    // This is the highest index a row must reach. The header
                    // x,y,z,island_id,loot_table gives 4, so each row needs at least five cells.
                    int required = Math.max(Math.max(Math.max(x, y), Math.max(z, island)), table);
                    if (cells.length <= required) {
                        throw new IOException("Malformed imported chest row: " + line);
                    }
                    BlockPos pos = new BlockPos(
                            Integer.parseInt(cells[x]),
                            Integer.parseInt(cells[y]),
                            Integer.parseInt(cells[z]));
                    ResourceLocation fallback = ResourceLocation.m_135820_(cells[table]);
                    if (fallback == null
                            || cells[island].isBlank()
                            || !positions.add(pos.m_121878_())) {
                        throw new IOException("Invalid or duplicate imported chest row: " + line);
                    }
                    // Each island group shifts by whole chunks: dxChunks 2 moves x by 32 blocks,
                    // while y never changes.
                    WorldMapLayout.ChunkOffset offset = WorldMapLayout.translationForGroup(
                            cells[island], WorldOptions.active());
                    pos = pos.m_7918_(offset.dxChunks() * 16, 0, offset.dzChunks() * 16);
                    Entry entry = new Entry(pos, cells[island], fallback);
                    // The arithmetic shift floors negative values: x = -20 falls in chunk -2, and
                    // x = 20 in chunk 1.
                    mutable.computeIfAbsent(
                            ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4),
                            ignored -> new ArrayList<>()).add(entry);
                    loaded++;
                }
                if (loaded != EXPECTED_ENTRIES) {
                    throw new IOException("Expected " + EXPECTED_ENTRIES
                            + " imported chests, found " + loaded);
                }
            }
        } catch (IOException | NumberFormatException ex) {
            OmpWorld.LOGGER.error("Failed to load imported island chest manifest. Chest repair is disabled.", ex);
            return new Index(Map.of());
        }

        Map<Long, List<Entry>> immutable = new HashMap<>();
        mutable.forEach((chunk, entries) -> immutable.put(chunk, List.copyOf(entries)));
        OmpWorld.LOGGER.info("Loaded {} exact imported chests across {} chunks for idempotent loot repair.",
                loaded, immutable.size());
        return new Index(Map.copyOf(immutable));
    }

    private static int column(String[] header, String name) {
        for (int index = 0; index < header.length; index++) {
            if (name.equals(header[index])) {
                return index;
            }
        }
        return -1;
    }

    private record Entry(BlockPos pos, String islandId, ResourceLocation fallback) {}

    private record Index(Map<Long, List<Entry>> byChunk) {}

    private static volatile WorldOptions indexedOptions;
    private static volatile Index cached;

    /**
     * Synchronized so that concurrent chunk loads build the index once. The comparison is by
     * reference, so a new WorldOptions instance, even one with equal settings, triggers a full
     * reload; loadIndex translates positions using the active options.
     */
    private static synchronized Index index() {
        WorldOptions options = WorldOptions.active();
        if (indexedOptions != options) {
            cached = loadIndex();
            indexedOptions = options;
        }
        return cached;
    }
}
