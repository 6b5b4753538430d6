/*
 * Rewrites old-format chunk NBT that has a compound "Level" tag. Each section with a one-entry
 * palette and no BlockStates gets an empty BlockStates array, but only when the chunk is listed in
 * the extracted island index; otherwise the tag is left untouched.
 */
package br.com.zalrerix.ompworld.worldgen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public final class LegacyIslandTerrain {
    public static final ResourceLocation GENERATOR = new ResourceLocation("ompworld", "one_piece");

    private LegacyIslandTerrain() {}

    public static void preserveSingletonSections(CompoundTag root) {
        if (!root.m_128425_("Level", 10)) return;
        CompoundTag level = root.m_128469_("Level");
        ListTag sections = level.m_128437_("Sections", 10);
        boolean checked = false;
        for (int i = 0; i < sections.size(); i++) {
            var section = sections.m_128728_(i);
            if (section.m_128441_("BlockStates") || section.m_128437_("Palette", 10).size() != 1) continue;
            // The index lookup runs once, at the first section that needs it, so chunks without
            // such sections never query it.
            if (!checked) {
                var pos = new ChunkPos(level.m_128451_("xPos"), level.m_128451_("zPos"));
                if (!ExtractedIslandChunkIndex.available() || !ExtractedIslandChunkIndex.contains(pos)) return;
                checked = true;
            }
            // Single-palette sections of extracted island chunks get an empty BlockStates array.
            section.m_128388_("BlockStates", new long[0]);
        }
    }
}
