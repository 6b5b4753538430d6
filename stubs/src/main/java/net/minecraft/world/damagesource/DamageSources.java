// Stand-in for Minecraft's DamageSources: makes the damage sources of the vanilla damage types.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final ResourceKey<DamageType> GENERIC = key("generic");
    private static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    private static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    private static final TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("bypasses_invulnerability"));

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path));
    }

    private DamageSource source(ResourceKey<DamageType> key, String msgId, Set<TagKey<DamageType>> tags, Entity direct, Entity causing) {
        return new DamageSource(key, new DamageType(msgId), tags, direct, causing);
    }

    public DamageSource m_269425_() {
        return source(GENERIC, "generic", Set.of(), null, null);
    }

    public DamageSource m_269264_() {
        return source(GENERIC_KILL, "genericKill", Set.of(BYPASSES_INVULNERABILITY), null, null);
    }

    /**
     * Only generic_kill carries a tag here, while in Minecraft's data drown is tagged is_drowning
     * and fall is tagged is_fall, so checks for those tags fail in this stub.
     */
    public DamageSource m_269063_() {
        return source(DamageTypes.f_268722_, "drown", Set.of(), null, null);
    }

    public DamageSource m_268989_() {
        return source(DamageTypes.f_268671_, "fall", Set.of(), null, null);
    }

    public DamageSource m_269075_(Player attacker) {
        return source(PLAYER_ATTACK, "player", Set.of(), attacker, attacker);
    }
}
