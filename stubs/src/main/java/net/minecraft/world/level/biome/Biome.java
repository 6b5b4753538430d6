// Stand-in for Minecraft's Biome: the climate and decoration of an area; the stand-in keeps none, only its identity.
package net.minecraft.world.level.biome;

public class Biome {
}
