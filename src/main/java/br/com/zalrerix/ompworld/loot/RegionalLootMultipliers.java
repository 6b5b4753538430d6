/*
 * Maps a position to a loot multiplier: New World positions get one configured value, other Grand
 * Line positions another, and everything else 1.0.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Regional loot multiplier lookup used by loot conditions and mob drops.
 */
public final class RegionalLootMultipliers {
    private RegionalLootMultipliers() {}

    /**
     * Returns the configured loot multiplier for a position in the One Piece world. Other levels are 1.0.
     */
    public static double multiplierAt(ServerLevel level, double x, double z) {
        if (level.m_46472_() != Level.f_46428_ || !IslandAccess.isOnePieceWorld(level)) {
            return 1.0D;
        }

        // Floor rather than a cast puts negative coordinates in the correct block: x = -0.5 gives
        // -1, not 0.
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        IslandDefinition island = OnePieceGeography.islandAt(level.m_7328_(), blockX, blockZ)
                .orElse(null);
        // New World is checked first. An island counts by its centre, so a block at x = 10 on a
        // Grand Line island centred at x = -50 gets the New World multiplier. Otherwise a position
        // counts when its own region is Grand Line and x < 0.
        if (isNewWorldIsland(island) || isNewWorldZone(blockX, blockZ)) {
            return EquipmentLootConfig.newWorldLootMultiplier();
        }
        if (isGrandLineIsland(island)
                || OnePieceGeography.regionAt(blockX, blockZ) == RegionType.GRAND_LINE) {
            return EquipmentLootConfig.grandLineLootMultiplier();
        }
        return 1.0D;
    }

    private static boolean isGrandLineIsland(IslandDefinition island) {
        return island != null && island.region() == RegionType.GRAND_LINE;
    }

    private static boolean isNewWorldZone(int x, int z) {
        return OnePieceGeography.regionAt(x, z) == RegionType.GRAND_LINE
                && x < 0;
    }

    private static boolean isNewWorldIsland(IslandDefinition island) {
        return island != null
                && island.region() == RegionType.GRAND_LINE
                && island.centerX() < 0;
    }
}
