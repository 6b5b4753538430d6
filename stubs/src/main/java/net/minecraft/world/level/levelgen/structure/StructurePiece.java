// Stand-in for Minecraft's StructurePiece: one part of a structure start, with its bounds.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox m_73547_() {
        return boundingBox;
    }
}
