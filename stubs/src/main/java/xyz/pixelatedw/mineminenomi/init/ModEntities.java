// Stand-in for Mine Mine no Mi's ModEntities: the mobs the addon's spawners name, registered under mineminenomi: ids as plain mobs.
package xyz.pixelatedw.mineminenomi.init;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers every listed id as an anonymous, behaviourless Mob subclass, grouped into water
 * creature, misc and monster categories.
 */
public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mineminenomi");

    static {
        List.of("sea_king", "fighting_fish", "flying_fish", "sea_cow", "panda_shark").forEach(id -> mob(id, MobCategory.WATER_CREATURE));
        mob("celestial_dragon", MobCategory.MISC);
        List.of("marine_grunt", "marine_with_sword", "marine_with_gun", "pirate_grunt", "pirate_with_sword", "pirate_with_gun",
                "bandit_grunt", "bandit_with_sword", "revolutionary_grunt", "revolutionary_soldier", "revolutionary_with_sword")
                .forEach(id -> mob(id, MobCategory.MONSTER));
    }

    private ModEntities() {
    }

    private static void mob(String id, MobCategory category) {
        ENTITIES.register(id, () -> EntityType.Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, category).m_20712_(id));
    }
}
