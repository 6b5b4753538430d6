// Stand-in for Minecraft's PoiTypes: finds the point-of-interest type that a block state makes.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    public static Optional<Holder<PoiType>> m_218075_(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static Holder<PoiType> register(PoiType type) {
        Holder<PoiType> holder = Holder.m_205709_(type);
        for (BlockState state : type.f_27325_()) {
            if (TYPE_BY_STATE.putIfAbsent(state, holder) != null) throw new IllegalStateException(state + " is defined in more than one PoI type");
        }
        return holder;
    }
}
