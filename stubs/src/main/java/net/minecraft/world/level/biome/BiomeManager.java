// Stand-in for Minecraft's BiomeManager: the level's biome lookup handed to carvers; the stand-in carves with none.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
