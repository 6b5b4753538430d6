// Stand-in for Minecraft's DamageSource: a damage type with its direct and causing entities.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> typeKey;
    private final DamageType type;
    private final Set<TagKey<DamageType>> tags;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> typeKey, DamageType type, Set<TagKey<DamageType>> tags, Entity directEntity, Entity causingEntity) {
        this.typeKey = typeKey;
        this.type = type;
        this.tags = Set.copyOf(tags);
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String m_19385_() {
        return type.f_268677_();
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return typeKey.equals(key);
    }

    /**
     * Membership comes from the set given at construction, not from loaded tag data as in
     * Minecraft.
     */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
