/*
 * Decides where this mod's structures go and which loot and mobs they carry. Island structures
 * follow from the island's starter flag, theme and size. Sea structures come from a grid of
 * 1600-block cells, each holding at most one candidate whose existence, position and kind are
 * hashed from the world seed and the cell. A candidate is dropped near the world edge, near the
 * Fishman Island reserve, on claim-disabled or Red Line spots, or close to any island. Results are
 * recomputed on every call.
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.entity.AquaticThreatSpawnPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class OmpStructureCatalog {

    /**
     * SEA_ISLAND_CLEARANCE is the half-width of the square searched for islands around a sea
     * candidate. The three salts give x, z and the variant hashes separate from the spawn roll.
     */
    private static final int SEA_CELL_SIZE = 1600;
    private static final int SEA_ISLAND_CLEARANCE = 384;
    private static final long SEA_X_SALT = 0x243f6a8885a308d3L;
    private static final long SEA_Z_SALT = 0x13198a2e03707344L;
    private static final long SEA_VARIANT_SALT = 0xa4093822299f31d0L;

    /**
     * Loot tables used by the definitions below; all of them except FRUIT_CACHE are in the
     * mineminenomi namespace.
     */
    private static final ResourceLocation PIRATE_TREASURE = new ResourceLocation("mineminenomi", "chests/pirate/large_ship/treasure");
    private static final ResourceLocation PIRATE_SUPPLIES = new ResourceLocation("mineminenomi", "chests/pirate/large_ship/supplies");
    private static final ResourceLocation MARINE_CAPTAIN = new ResourceLocation("mineminenomi", "chests/marine/large_base/captain");
    private static final ResourceLocation MARINE_SUPPLIES = new ResourceLocation("mineminenomi", "chests/marine/large_base/supplies");
    private static final ResourceLocation SKY_HOUSE = new ResourceLocation("mineminenomi", "chests/sky_island/house");
    private static final ResourceLocation FRUIT_CACHE = new ResourceLocation("ompworld", "chests/fruit_cache");

    private OmpStructureCatalog() {
    }

    public static List<OmpStructureDefinition> islandStructures(IslandDefinition island) {
        List<OmpStructureDefinition> structures = new ArrayList<>();
        // A starter island gets only a dock a third of the radius east of its centre, whatever its
        // theme; for example, radius 300 puts it 100 blocks east.
        if (island.starterIsland()) {
            structures.add(new OmpStructureDefinition(
                    island.id() + "_dock",
                    OmpStructureKind.STARTER_DOCK,
                    island.centerX() + island.radius() / 3,
                    island.centerZ(),
                    34,
                    18,
                    PIRATE_SUPPLIES,
                    List.of()));
            return structures;
        }

        // The theme picks one fixed landmark, NORMAL hands off to the size, and themes without a
        // case, such as ZOU, get an empty list.
        switch (island.theme()) {
            case PUNK_HAZARD -> structures.add(new OmpStructureDefinition(
                    "punk_hazard_lab",
                    OmpStructureKind.PUNK_LAB,
                    island.centerX(),
                    island.centerZ(),
                    52,
                    42,
                    FRUIT_CACHE,
                    pirateMobs()));
            case WHOLE_CAKE -> structures.add(new OmpStructureDefinition(
                    "whole_cake_castle",
                    OmpStructureKind.CANDY_CASTLE,
                    island.centerX(),
                    island.centerZ(),
                    64,
                    54,
                    FRUIT_CACHE,
                    pirateMobs()));
            // Alabasta, Wano and Drum landmarks sit off centre: Alabasta 90 west and 40 north,
            // Wano 80 north, Drum 70 south.
            case ALABASTA -> structures.add(new OmpStructureDefinition(
                    "alabasta_castle",
                    OmpStructureKind.DESERT_CASTLE,
                    island.centerX() - 90,
                    island.centerZ() - 40,
                    66,
                    58,
                    FRUIT_CACHE,
                    banditMobs()));
            case DRUM -> structures.add(new OmpStructureDefinition(
                    "drum_snow_fort",
                    OmpStructureKind.SNOW_FORT,
                    island.centerX(),
                    island.centerZ() + 70,
                    48,
                    42,
                    SKY_HOUSE,
                    winterMobs()));
            case SABAODY -> structures.add(new OmpStructureDefinition(
                    "sabaody_market",
                    OmpStructureKind.BUBBLE_MARKET,
                    island.centerX(),
                    island.centerZ(),
                    58,
                    48,
                    FRUIT_CACHE,
                    pirateMobs()));
            case SKYPIEA -> structures.add(new OmpStructureDefinition(
                    "skypiea_temple",
                    OmpStructureKind.SKY_TEMPLE,
                    island.centerX(),
                    island.centerZ(),
                    48,
                    48,
                    SKY_HOUSE,
                    skypieaMobs()));
            case MARINEFORD -> structures.add(new OmpStructureDefinition(
                    "marineford_fortress",
                    OmpStructureKind.MARINE_FORT,
                    island.centerX(),
                    island.centerZ(),
                    82,
                    66,
                    MARINE_CAPTAIN,
                    marineMobs()));
            case WANO -> structures.add(new OmpStructureDefinition(
                    "wano_castle",
                    OmpStructureKind.WANO_CASTLE,
                    island.centerX(),
                    island.centerZ() - 80,
                    70,
                    60,
                    FRUIT_CACHE,
                    pirateMobs()));
            case NORMAL -> addNormalIslandStructures(structures, island);
            default -> {
            }
        }
        return structures;
    }

    public static List<OmpStructureDefinition> seaStructuresNear(long seed, int minWorldX, int minWorldZ, int maxWorldX, int maxWorldZ) {
        List<OmpStructureDefinition> structures = new ArrayList<>();
        // Covers every cell overlapping the box plus one extra cell on each side, then keeps the
        // structures whose footprint intersects the box. Example: a box from 0 to 100 on both axes
        // covers cells -1 to 1, so nine cells are checked.
        int minCellX = Math.floorDiv(minWorldX, SEA_CELL_SIZE) - 1;
        int maxCellX = Math.floorDiv(maxWorldX, SEA_CELL_SIZE) + 1;
        int minCellZ = Math.floorDiv(minWorldZ, SEA_CELL_SIZE) - 1;
        int maxCellZ = Math.floorDiv(maxWorldZ, SEA_CELL_SIZE) + 1;

        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                OmpStructureDefinition structure = seaStructureForCell(seed, cellX, cellZ);
                if (structure != null && structure.intersects(minWorldX, minWorldZ, maxWorldX, maxWorldZ)) {
                    structures.add(structure);
                }
            }
        }
        return structures;
    }

    private static void addNormalIslandStructures(List<OmpStructureDefinition> structures, IslandDefinition island) {
        // TINY and SMALL normal islands get nothing, and MEDIUM and larger get a centred pirate
        // base.
        if (island.size() == IslandSize.TINY || island.size() == IslandSize.SMALL) {
            return;
        }

        structures.add(new OmpStructureDefinition(
                island.id() + "_pirate_base",
                OmpStructureKind.PIRATE_BASE,
                island.centerX(),
                island.centerZ(),
                54,
                44,
                PIRATE_TREASURE,
                pirateMobs()));

        // HUGE islands also get a ruin a quarter of the radius east and north of centre; a radius
        // of 1200 puts it 300 blocks off on each axis.
        if (island.size() == IslandSize.HUGE) {
            structures.add(new OmpStructureDefinition(
                    island.id() + "_ruin",
                    OmpStructureKind.DESERT_CASTLE,
                    island.centerX() + island.radius() / 4,
                    island.centerZ() - island.radius() / 4,
                    46,
                    40,
                    FRUIT_CACHE,
                    banditMobs()));
        }
    }

    private static OmpStructureDefinition seaStructureForCell(long seed, int cellX, int cellZ) {
        // Only cells whose roll is at most 0.34 get a candidate, about 34% of them.
        if (unit(mix(seed, cellX, cellZ)) > 0.34D) {
            return null;
        }

        // The candidate stays at least 220 blocks inside its cell. Example: cell 2 with a hash
        // value of 0.5 gives 3200 + 220 + 580 = 4000.
        int x = cellX * SEA_CELL_SIZE + 220 + (int) (unit(mix(seed ^ SEA_X_SALT, cellX, cellZ)) * (SEA_CELL_SIZE - 440));
        int z = cellZ * SEA_CELL_SIZE + 220 + (int) (unit(mix(seed ^ SEA_Z_SALT, cellX, cellZ)) * (SEA_CELL_SIZE - 440));
        // Rejects candidates within a 300-block margin of the world boundary, inside the Fishman
        // reserve with 384 blocks of clearance, on claim-disabled or RED_LINE spots, or with any
        // island in the 768-block square around the point.
        if (!RoundedWorldBoundary.contains(x, z, 300.0D)) {
            return null;
        }
        if (FishmanIslandLayout.reservedAreaIntersects(x, z, SEA_ISLAND_CLEARANCE)) {
            return null;
        }
        if (OnePieceGeography.claimDisabledAt(x, z)
                || OnePieceGeography.regionAt(x, z) == RegionType.RED_LINE
                || !OnePieceGeography.islandsNear(
                seed,
                x - SEA_ISLAND_CLEARANCE,
                z - SEA_ISLAND_CLEARANCE,
                x + SEA_ISLAND_CLEARANCE,
                z + SEA_ISLAND_CLEARANCE).isEmpty()) {
            return null;
        }

        // Among the remaining candidates, a hash above 0.70 gives a marine battleship (about 30%),
        // above 0.18 a pirate ship (about 52%), and anything else a sea ruin (about 18%).
        double variant = unit(mix(seed ^ SEA_VARIANT_SALT, cellX, cellZ));
        if (variant > 0.70D) {
            return new OmpStructureDefinition("sea_marine_" + cellX + "_" + cellZ, OmpStructureKind.MARINE_BATTLESHIP, x, z, 52, 24, MARINE_SUPPLIES, marineMobs());
        }
        if (variant > 0.18D) {
            return new OmpStructureDefinition("sea_pirate_" + cellX + "_" + cellZ, OmpStructureKind.PIRATE_SHIP, x, z, 50, 22, PIRATE_TREASURE, pirateMobs());
        }
        // A ruin's only mob is fighting_fish, and only where
        // AquaticThreatSpawnPolicy.admissionChance is positive; elsewhere it has no mobs.
        return new OmpStructureDefinition(
                "sea_ruin_" + cellX + "_" + cellZ,
                OmpStructureKind.SEA_RUIN,
                x,
                z,
                28,
                28,
                FRUIT_CACHE,
                AquaticThreatSpawnPolicy.admissionChance(x, z) > 0.0D
                        ? List.of(new ResourceLocation("mineminenomi", "fighting_fish"))
                        : List.of());
    }

    /**
     * pirate_grunt appears twice, so it makes up half of this list; the marine and bandit grunts
     * are listed the same way.
     */
    private static List<ResourceLocation> pirateMobs() {
        return List.of(
                new ResourceLocation("mineminenomi", "pirate_grunt"),
                new ResourceLocation("mineminenomi", "pirate_grunt"),
                new ResourceLocation("mineminenomi", "pirate_brute"),
                new ResourceLocation("mineminenomi", "pirate_captain"));
    }

    private static List<ResourceLocation> marineMobs() {
        return List.of(
                new ResourceLocation("mineminenomi", "marine_grunt"),
                new ResourceLocation("mineminenomi", "marine_grunt"),
                new ResourceLocation("mineminenomi", "marine_sniper"),
                new ResourceLocation("mineminenomi", "marine_captain"));
    }

    private static List<ResourceLocation> banditMobs() {
        return List.of(
                new ResourceLocation("mineminenomi", "bandit_grunt"),
                new ResourceLocation("mineminenomi", "bandit_grunt"),
                new ResourceLocation("mineminenomi", "bandit_brute"),
                new ResourceLocation("mineminenomi", "bandit_leader"));
    }

    private static List<ResourceLocation> winterMobs() {
        return List.of(
                new ResourceLocation("mineminenomi", "lapahn"),
                new ResourceLocation("minecraft", "stray"));
    }

    private static List<ResourceLocation> skypieaMobs() {
        return List.of(
                new ResourceLocation("mineminenomi", "skypiean_civilian"),
                new ResourceLocation("mineminenomi", "skypiean_trader"));
    }

    /**
     * Deterministic 64-bit hash of a seed and a cell, with constants separate from those in
     * IslandDefinition.
     */
    private static long mix(long seed, int x, int z) {
        long h = seed ^ 0x6a09e667f3bcc909L;
        h ^= (long) x * 0x9e3779b97f4a7c15L;
        h = Long.rotateLeft(h, 31);
        h ^= (long) z * 0xc2b2ae3d27d4eb4fL;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= (h >>> 33);
        return h;
    }

    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53D;
    }
}
