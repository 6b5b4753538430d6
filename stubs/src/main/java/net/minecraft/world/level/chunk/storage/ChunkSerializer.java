// Stand-in for Minecraft's ChunkSerializer: reads chunks from their saved form (a mixin target only).
package net.minecraft.world.level.chunk.storage;

public class ChunkSerializer {
}
