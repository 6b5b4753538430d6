// Stand-in for Minecraft's EntityType: an entity kind with its category, size and factory.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    /**
     * The cod, salmon, tropical fish, pufferfish, squid, dolphin, villager and stray types below
     * build plain anonymous Mob or Monster subclasses rather than Minecraft's own classes for
     * them.
     */
    public static final EntityType<Boat> f_20552_ = register("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
    public static final EntityType<Drowned> f_20562_ = register("drowned", Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemFrame> f_20462_ = register("item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    private static final List<EntityType<? extends Mob>> SPAWNED_BY_ID = List.of(
            register("cod", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_AMBIENT).m_20699_(0.5F, 0.3F)),
            register("salmon", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_AMBIENT).m_20699_(0.7F, 0.4F)),
            register("tropical_fish", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_AMBIENT).m_20699_(0.5F, 0.4F)),
            register("pufferfish", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_AMBIENT).m_20699_(0.7F, 0.7F)),
            register("squid", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_CREATURE).m_20699_(0.8F, 0.8F)),
            register("dolphin", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.WATER_CREATURE).m_20699_(0.9F, 0.6F)),
            register("villager", Builder.<Mob>m_20704_((type, level) -> new Mob(type, level) {}, MobCategory.MISC).m_20699_(0.6F, 1.95F)),
            register("stray", Builder.<Monster>m_20704_((type, level) -> new Monster(type, level) {}, MobCategory.MONSTER).m_20699_(0.6F, 1.99F)));

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /**
     * Calls the factory with no feature-flag check; Minecraft returns null for a type that is not
     * enabled in the level.
     */
    public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public float m_20678_() {
        return width;
    }

    public float m_20679_() {
        return height;
    }

    /**
     * Gives the bare id, such as "boat"; Minecraft returns the description id, such as
     * "entity.minecraft.boat".
     */
    @Override
    public String toString() {
        return name;
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, width, height, name);
        }
    }
}
