/*
 * A loot condition that passes with its clamped base chance times the RegionalLootMultipliers
 * value at the loot position, capped at 1. randomChance supplies builders for loot pools, and
 * ConditionSerializer stores the base chance as JSON under base_chance.
 */
package br.com.zalrerix.ompworld.loot;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.claim.IslandAccess;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.phys.Vec3;

/**
 * Loot condition that passes with a base chance scaled by the regional loot multiplier at the
 * loot origin.
 */
public final class RegionalLootChanceCondition implements LootItemCondition {
    private final float baseChance;

    private RegionalLootChanceCondition(float baseChance) {
        // The base chance is clamped to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.baseChance = Math.max(0.0F, Math.min(1.0F, baseChance));
    }

    public static LootItemCondition.Builder randomChance(float baseChance) {
        // Each build call creates a new condition with the same base chance.
        return () -> new RegionalLootChanceCondition(baseChance);
    }

    @Override
    public LootItemConditionType m_7940_() {
        return OmpWorld.REGIONAL_LOOT_CHANCE.get();
    }

    /**
     * Always fails outside the One Piece world.
     */
    @Override
    public boolean test(LootContext context) {
        if (!IslandAccess.isOnePieceWorld(context.m_78952_())) {
            return false;
        }

        double multiplier = 1.0D;
        // The position comes from the f_81460_ parameter, falling back to the position of the
        // f_81455_ entity. Only its x and z reach the multiplier lookup.
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        if (origin == null) {
            Entity entity = context.m_78953_(LootContextParams.f_81455_);
            if (entity != null) {
                origin = entity.m_20182_();
            }
        }
        // Without an origin or entity the base chance applies unscaled.
        if (origin != null) {
            ServerLevel level = context.m_78952_();
            multiplier = RegionalLootMultipliers.multiplierAt(level, origin.f_82479_, origin.f_82481_);
        }

        // The strict less-than means a base of 0 never passes and a capped product of 1 always
        // does. Example: a base of 0.05 with multiplier 3 passes when the float roll is below
        // 0.15.
        return context.m_230907_().m_188501_() < Math.min(1.0D, this.baseChance * multiplier);
    }

    public static final class ConditionSerializer implements Serializer<RegionalLootChanceCondition> {
        @Override
        public void m_6170_(JsonObject json, RegionalLootChanceCondition condition,
                JsonSerializationContext context) {
            json.addProperty("base_chance", condition.baseChance);
        }

        @Override
        public RegionalLootChanceCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            // A missing base_chance reads as 0, which produces a condition that never passes.
            return new RegionalLootChanceCondition(GsonHelper.m_13820_(json, "base_chance", 0.0F));
        }
    }
}
