/*
 * Chooses where a player lands on an island. base derives a starting block from the island id, or
 * from the island geography, using a value read from the level. find and inColumn search columns
 * around that start. safePosition decides whether the player's box, moved onto a spot, fits there.
 * Sea-floor islands are scanned up and down each column for an air pocket at or below y -17. Other
 * layers stand the player one block above the column's heightmap. A column whose chunk comes back
 * null fails the check instead of being loaded.
 */
package br.com.zalrerix.ompworld.spawn;

import br.com.zalrerix.ompworld.worldgen.FishmanIslandLayout;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.SkypieaLayout;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Picks a dry, collision-safe player position on an island. */
public final class IslandLanding {
    private IslandLanding() {
    }

    /**
     * Two island ids have fixed layouts with their own entry points; every other island uses the
     * geography's spawn point for it.
     */
    public static BlockPos base(ServerLevel level, IslandDefinition island) {
        if ("fishman_island".equals(island.id()))
            return FishmanIslandLayout.entryPos(level.m_7328_());
        if ("skypiea".equals(island.id()))
            return SkypieaLayout.landingPos(level.m_7328_());
        return OnePieceGeography.safeSpawnFor(level.m_7328_(), island);
    }

    /**
     * Tries the base as given first, then square rings of radius 0 to 12 around it. Only cells
     * whose larger offset equals the ring are visited, so ring 0 is the base column and ring 3 has
     * 24 cells. Returns null when no column in the 25 by 25 square yields a spot.
     */
    public static BlockPos find(ServerPlayer player, ServerLevel level, IslandDefinition island) {
        BlockPos base = base(level, island);
        int margin = preferredMargin(island);
        if (safePosition(player, level, island, base, margin)) return base;
        for (int ring = 0; ring <= 12; ring++)
            for (int z = -ring; z <= ring; z++)
                for (int x = -ring; x <= ring; x++)
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                        BlockPos result = inColumn(player, level, island, base.m_7918_(x, 0, z), margin);
                        if (result != null) return result;
                    }
        return null;
    }

    /**
     * Surface islands ask for two extra blocks of clearance on each horizontal side of the
     * player's box; other layers use none.
     */
    static int preferredMargin(IslandDefinition island) {
        return island.layer() == IslandLayer.SURFACE ? 2 : 0;
    }

    /**
     * For layers other than sea floor only the x and z of base matter, since the height comes from
     * the chunk heightmap.
     */
    static BlockPos inColumn(ServerPlayer player, ServerLevel level, IslandDefinition island, BlockPos base, int margin) {
        int x = base.m_123341_(), z = base.m_123343_();
        var chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) return null;
        if (island.layer() != IslandLayer.SEA_FLOOR) {
            // Feet go one above the highest motion-blocking non-leaf block. x & 15 and z & 15 give
            // chunk-local coordinates, e.g. x = -3 gives 13.
            BlockPos pos = new BlockPos(x, chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1, z);
            // The column is rejected when the state tested below the feet is not empty, keeping
            // the landing dry.
            if (!chunk.m_6425_(pos.m_7495_()).m_76178_()) return null;
            return safePosition(player, level, island, pos, margin) ? pos : null;
        }
        // The sea-floor range runs from one above the world bottom up to -17, or three below the
        // top if that is lower. start clamps the base y into it, e.g. base y 40 starts at -17.
        int minY = level.m_141937_() + 1, maxY = Math.min(level.m_151558_() - 3, -17);
        int start = Math.max(minY, Math.min(maxY, base.m_123342_()));
        // Alternates around start: offset 0 checks start once, then start+1, start-1, start+2 and
        // so on, while either side is still in range.
        for (int offset = 0; start + offset <= maxY || start - offset >= minY; offset++) {
            if (start + offset <= maxY) {
                BlockPos up = new BlockPos(x, start + offset, z);
                if (dryOpening(player, level, island, chunk, up)) return up;
            }
            if (offset > 0 && start - offset >= minY) {
                BlockPos down = new BlockPos(x, start - offset, z);
                if (dryOpening(player, level, island, chunk, down)) return down;
            }
        }
        return null;
    }

    /**
     * Needs two empty blocks for feet and head and a floor with a non-empty collision shape, then
     * must pass safePosition with no margin.
     */
    private static boolean dryOpening(ServerPlayer player, ServerLevel level, IslandDefinition island, LevelChunk chunk, BlockPos feet) {
        return chunk.m_8055_(feet).m_60795_() && chunk.m_8055_(feet.m_7494_()).m_60795_()
                && !chunk.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()
                && safePosition(player, level, island, feet, 0);
    }

    /**
     * Rejects spots near the world's vertical limits, sea-floor spots above -17, sky spots below
     * 143, and spots the geography assigns to no island or to another island.
     */
    static boolean safePosition(ServerPlayer player, ServerLevel level, IslandDefinition island, BlockPos feet, int margin) {
        if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()) return false;
        if (island.layer() == IslandLayer.SEA_FLOOR && feet.m_123342_() > -17) return false;
        if (island.layer() == IslandLayer.SKY && feet.m_123342_() < 143) return false;
        if (OnePieceGeography.claimIslandAt(level.m_7328_(), feet.m_123341_(), feet.m_123343_())
                .map(found -> !found.id().equals(island.id())).orElse(true)) return false;
        // Shifts the player's current box so its bottom centre sits at the centre of the feet
        // block.
        AABB box = player.m_20191_().m_82386_(feet.m_123341_() + 0.5 - player.m_20185_(), feet.m_123342_() - player.m_20186_(),
                feet.m_123343_() + 0.5 - player.m_20189_());
        if (margin > 0) box = box.m_82377_(margin, 0, margin);
        if (box.f_82292_ >= level.m_151558_()) return false;
        // Every chunk within one block of the box must be non-null, so the block reads below never
        // touch an absent chunk.
        for (int cz = (int) Math.floor(box.f_82290_ - 1) >> 4; cz <= (int) Math.floor(box.f_82293_ + 1) >> 4; cz++)
            for (int cx = (int) Math.floor(box.f_82288_ - 1) >> 4; cx <= (int) Math.floor(box.f_82291_ + 1) >> 4; cx++)
                if (level.m_7726_().m_7131_(cx, cz) == null) return false;
        // For each block column under the box, nothing from one below the feet up to the box top
        // may fail the emptiness test. The feet block and the two below it may not be any of eight
        // listed block types. A floor is also needed.
        for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++)
            for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
                BlockPos column = new BlockPos(x, feet.m_123342_(), z);
                for (int y = feet.m_123342_() - 1; y < Math.ceil(box.f_82292_); y++)
                    if (!level.m_6425_(new BlockPos(x, y, z)).m_76178_()) return false;
                for (BlockPos checked : List.of(column, column.m_7495_(), column.m_6625_(2))) {
                    BlockState state = level.m_8055_(checked);
                    if (state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                            || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                            || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                            || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_49991_)) return false;
                }
                // Support is a solid block just below, or else a solid block two below whose
                // emptiness test passes.
                boolean supported = !level.m_8055_(column.m_7495_()).m_60812_(level, column.m_7495_()).m_83281_()
                        || (level.m_6425_(column.m_6625_(2)).m_76178_()
                                && !level.m_8055_(column.m_6625_(2)).m_60812_(level, column.m_6625_(2)).m_83281_());
                if (!supported) return false;
            }
        // The final check tests the whole box, margin included, against the level.
        return level.m_45756_(player, box);
    }
}
