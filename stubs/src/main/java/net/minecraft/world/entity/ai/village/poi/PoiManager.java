// Stand-in for Minecraft's PoiManager: the point-of-interest records of a level, by block position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    public Optional<Holder<PoiType>> m_27177_(BlockPos pos) {
        return Optional.ofNullable(records.get(pos));
    }

    public void m_217919_(BlockPos pos, Holder<PoiType> type) {
        // Duplicate records here, and missing ones in m_27079_, throw; Minecraft only logs such
        // mismatches.
        if (records.putIfAbsent(pos, type) != null) throw new IllegalStateException("POI data mismatch: already registered at " + pos);
    }

    public void m_27079_(BlockPos pos) {
        if (records.remove(pos) == null) throw new IllegalStateException("POI data mismatch: never registered at " + pos);
    }
}
