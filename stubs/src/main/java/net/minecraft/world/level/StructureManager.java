// Stand-in for Minecraft's StructureManager: the structure starts a generation step may read; the stand-in reads none.
package net.minecraft.world.level;

public class StructureManager {
}
