// Stand-in for Mine Mine no Mi's BlockProtectionRule: which existing blocks an ability may replace.
package xyz.pixelatedw.mineminenomi.api.protection;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class BlockProtectionRule {
    private final Predicate<BlockState> replaceable;

    public BlockProtectionRule(Predicate<BlockState> replaceable) {
        this.replaceable = replaceable;
    }

    public boolean canReplace(BlockState state) {
        return this.replaceable.test(state);
    }
}
