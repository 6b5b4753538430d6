// Stand-in for Minecraft's ChunkMap: the chunk manager of one server level (target of a mixin).
package net.minecraft.server.level;

public class ChunkMap {
}
