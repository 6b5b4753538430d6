// Stand-in for Minecraft's CarvingContext: what a carver knows of the level it carves; here its generation depth.
package net.minecraft.world.level.levelgen.carver;

public class CarvingContext {
    private final int genDepth;

    public CarvingContext(int genDepth) {
        this.genDepth = genDepth;
    }

    public int m_142208_() {
        return genDepth;
    }
}
