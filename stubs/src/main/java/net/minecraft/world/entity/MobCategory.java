// Stand-in for Minecraft's MobCategory: the spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, WATER_CREATURE, WATER_AMBIENT, MISC
}
