package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.claim.IslandAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * While the weak-faction spawner is on, Mine Mine no Mi's natural faction spawns in the One Piece
 * overworld are denied, so faction density follows that spawner's caps. The spawner finalizes its
 * mobs directly and never fires this check.
 */
public final class MobBalanceEvents {
    @SubscribeEvent
    public void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL
                || !MobBalanceConfig.enabled() || !MobBalanceConfig.weakFactionSpawnsEnabled()) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (id == null || !"mineminenomi".equals(id.m_135827_()) || !WeakFactionMobSpawner.isFactionMobPath(id.m_135815_())) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        if (level.m_46472_() == Level.f_46428_ && IslandAccess.isOnePieceWorld(level)) {
            event.setResult(Event.Result.DENY);
        }
    }
}
