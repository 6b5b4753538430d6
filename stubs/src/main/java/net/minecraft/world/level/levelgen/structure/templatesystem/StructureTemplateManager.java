// Stand-in for Minecraft's StructureTemplateManager: the structure templates of the game; the stand-in loads none.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
