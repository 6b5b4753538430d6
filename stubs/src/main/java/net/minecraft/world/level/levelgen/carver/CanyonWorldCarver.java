// Stand-in for Minecraft's CanyonWorldCarver: the canyon carver (a mixin target only).
package net.minecraft.world.level.levelgen.carver;

public class CanyonWorldCarver {
}
