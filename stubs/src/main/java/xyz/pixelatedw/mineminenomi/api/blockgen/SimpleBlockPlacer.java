// Stand-in for Mine Mine no Mi's SimpleBlockPlacer: remembers the blocks an ability placed so they can be undone.
package xyz.pixelatedw.mineminenomi.api.blockgen;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleBlockPlacer {
    private final Map<BlockPos, BlockState> placed = new LinkedHashMap<>();

    public void add(BlockPos pos, BlockState state) {
        this.placed.put(pos, state);
    }

    public void clear() {
        this.placed.clear();
    }
}
