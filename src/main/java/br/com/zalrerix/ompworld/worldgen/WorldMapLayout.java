package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.logpose.LogPoseChartProjection;

import java.util.HashMap;
import java.util.Map;

/**
 * Whole-chunk shifts that move each imported island group from its bundled place, which is its
 * place under layout 1, to its island's place under other options. A group id is its island's id.
 */
public final class WorldMapLayout {
    private static final WorldOptions LAYOUT_1 = WorldOptions.legacyDefaults();
    private static volatile Shifts cached;

    private WorldMapLayout() {
    }

    public static ChunkOffset translationForGroup(String groupId, WorldOptions options) {
        if (options.layoutVersion() <= 1) {
            return new ChunkOffset(0, 0);
        }
        Shifts shifts = cached;
        // Racing callers may both build the table; either result is the same.
        if (shifts == null || shifts.options() != options) {
            Map<String, IslandDefinition> bundled = UniqueIslandCatalog.placed(LAYOUT_1);
            Map<String, ChunkOffset> offsets = new HashMap<>();
            UniqueIslandCatalog.placed(options).forEach((id, island) -> offsets.put(id, new ChunkOffset(
                    (int) Math.round((island.centerX() - bundled.get(id).centerX()) / 16.0D),
                    (int) Math.round((island.centerZ() - bundled.get(id).centerZ()) / 16.0D))));
            cached = shifts = new Shifts(options, offsets);
        }
        ChunkOffset offset = shifts.offsets().get(groupId);
        if (offset == null) {
            throw new IllegalArgumentException("Unknown imported island group " + groupId);
        }
        return offset;
    }

    /**
     * Refuses options under which an island, moved from its bundled place by its shift, would not
     * keep its whole radius inside the boundary, before those options are activated.
     */
    public static void validate(WorldOptions options) {
        for (IslandDefinition island : UniqueIslandCatalog.placed(LAYOUT_1).values()) {
            ChunkOffset offset = translationForGroup(island.id(), options);
            int r = island.radius();
            if (new LogPoseChartProjection(options.worldRadius() - r, options.worldHalfHeight() - r,
                    Math.max(0, options.worldCornerRadius() - r), 0, 0, 0)
                    .zoneAt(island.centerX() + offset.dxChunks() * 16, island.centerZ() + offset.dzChunks() * 16)
                    == LogPoseChartProjection.Zone.OUTSIDE) {
                throw new IllegalArgumentException("Island " + island.id() + " leaves the world boundary of these options");
            }
        }
    }

    public record ChunkOffset(int dxChunks, int dzChunks) {
    }

    private record Shifts(WorldOptions options, Map<String, ChunkOffset> offsets) {
    }
}
