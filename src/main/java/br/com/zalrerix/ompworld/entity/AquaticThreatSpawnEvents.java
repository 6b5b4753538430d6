/*
 * Subscribes to spawn position checks and lets through only part of the natural spawns of three
 * listed sea-threat types, and only in the overworld of a One Piece world. Spawns of any other
 * type, entity, dimension or world return without touching the result.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.claim.IslandAccess;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Thins natural spawns of sea threats in the One Piece overworld by AquaticThreatSpawnPolicy. The
 * mod's own spawners finalize their mobs directly and never fire this check.
 */
public final class AquaticThreatSpawnEvents {
    private static final Set<ResourceLocation> THREATS = Set.of(
            new ResourceLocation("mineminenomi", "sea_king"),
            new ResourceLocation("mineminenomi", "fighting_fish"),
            new ResourceLocation("mineminenomi", "panda_shark"));

    @SubscribeEvent
    public void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (event.getSpawnType() != MobSpawnType.NATURAL || id == null || !THREATS.contains(id)) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        if (level.m_46472_() != Level.f_46428_ || !IslandAccess.isOnePieceWorld(level)) {
            return;
        }
        // Floor maps a position such as x = -0.5 to column -1, where a plain cast would give 0.
        double chance = AquaticThreatSpawnPolicy.admissionChance((int) Math.floor(event.getX()), (int) Math.floor(event.getZ()));
        // A roll at or above the chance denies the spawn: with chance 0.5, a roll of 0.7 is denied
        // and 0.3 is kept.
        if (event.getEntity().m_217043_().m_188500_() >= chance) {
            event.setResult(Event.Result.DENY);
        }
    }
}
