/*
 * A placed structure: its centre, half-extents on each axis, loot table and mob IDs. intersects
 * tests the box from centre - half to centre + half against the query box with inclusive bounds,
 * so boxes that only touch count as intersecting.
 */
package br.com.zalrerix.ompworld.worldgen;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record OmpStructureDefinition(
        String id,
        OmpStructureKind kind,
        int centerX,
        int centerZ,
        int halfX,
        int halfZ,
        ResourceLocation lootTable,
        List<ResourceLocation> mobSpawns) {

    public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        return centerX + halfX >= minX
                && centerX - halfX <= maxX
                && centerZ + halfZ >= minZ
                && centerZ - halfZ <= maxZ;
    }
}
