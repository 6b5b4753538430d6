// Stand-in for Minecraft's ChunkStorage: upgrades saved chunk data (a mixin target only).
package net.minecraft.world.level.chunk.storage;

public class ChunkStorage {
}
