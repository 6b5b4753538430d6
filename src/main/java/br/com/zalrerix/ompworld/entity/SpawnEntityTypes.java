/*
 * Looks up an entity type by registry id through the Forge entity registry, returning null when
 * the id is not registered.
 */
package br.com.zalrerix.ompworld.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpawnEntityTypes {

	private SpawnEntityTypes() {
	}

	public static EntityType<?> find(ResourceLocation id) {
		return ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
	}
}
