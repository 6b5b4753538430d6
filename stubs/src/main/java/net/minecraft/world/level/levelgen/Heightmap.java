// Stand-in for Minecraft's Heightmap: per chunk column, the first free y above the highest block of a kind.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.m_141937_());
    }

    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) chunk.heightmap(type).recompute();
    }

    private void recompute() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.m_7697_().m_45604_(), baseZ = chunk.m_7697_().m_45605_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                data[x + z * 16] = scanDown(pos, baseX + x, chunk.m_151558_() - 1, baseZ + z);
            }
        }
    }

    private int scanDown(BlockPos.MutableBlockPos pos, int x, int fromY, int z) {
        for (int y = fromY; y >= chunk.m_141937_(); y--) {
            if (type.isOpaque.test(chunk.m_8055_(pos.m_122178_(x, y, z)))) return y + 1;
        }
        return chunk.m_141937_();
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int index = (x & 15) + (z & 15) * 16;
        int first = data[index];
        if (y < first - 1) return false;
        if (type.isOpaque.test(state)) {
            if (y < first) return false;
            data[index] = y + 1;
            return true;
        }
        if (y != first - 1) return false;
        data[index] = scanDown(new BlockPos.MutableBlockPos(), chunk.m_7697_().m_45604_() + (x & 15), y - 1,
                chunk.m_7697_().m_45605_() + (z & 15));
        return true;
    }

    public void copyFrom(Heightmap generated) {
        System.arraycopy(generated.data, 0, data, 0, data.length);
    }

    public int firstAvailable(int x, int z) {
        return data[(x & 15) + (z & 15) * 16];
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280555_),
        OCEAN_FLOOR(BlockState::m_280555_),
        MOTION_BLOCKING(state -> state.m_280555_() || !state.m_60819_().m_76178_()),
        /**
         * Treats leaves like MOTION_BLOCKING does; the game's MOTION_BLOCKING_NO_LEAVES skips leaf
         * blocks, so its columns can end lower than here.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.m_280555_() || !state.m_60819_().m_76178_());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> m_64299_() {
            return isOpaque;
        }
    }
}
