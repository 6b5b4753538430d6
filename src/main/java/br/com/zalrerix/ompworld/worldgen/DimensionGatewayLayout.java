package br.com.zalrerix.ompworld.worldgen;

import net.minecraft.core.BlockPos;

/**
 * The Nether is reached from anywhere on Ilha Infernal (South Blue); the End from the dungeon
 * under the centre of Ilha do Fim (North Blue). Returns land on the centre of the same island.
 */
public final class DimensionGatewayLayout {
    private static final int DUNGEON_HALF_WIDTH = 32;
    /** The dungeon lies in the island's rock, below sea level. */
    private static final int DUNGEON_TOP_Y = 62;

    private DimensionGatewayLayout() {
    }

    public static boolean isInsideNetherGateway(int x, int z) {
        return island("nether_gateway").contains(x, z);
    }

    public static boolean isInsideEndDungeon(int x, int y, int z) {
        IslandDefinition fim = island("fim");
        return y <= DUNGEON_TOP_Y && Math.abs(x - fim.centerX()) <= DUNGEON_HALF_WIDTH
                && Math.abs(z - fim.centerZ()) <= DUNGEON_HALF_WIDTH;
    }

    public static BlockPos netherReturnPos(long seed) {
        return onGround(island("nether_gateway"));
    }

    public static BlockPos endReturnPos(long seed) {
        return onGround(island("fim"));
    }

    private static BlockPos onGround(IslandDefinition island) {
        return new BlockPos(island.centerX(), OnePieceChunkGenerator.islandGround(island, island.centerX(), island.centerZ()) + 1,
                island.centerZ());
    }

    private static IslandDefinition island(String id) {
        return UniqueIslandCatalog.byId(id).orElseThrow();
    }
}
