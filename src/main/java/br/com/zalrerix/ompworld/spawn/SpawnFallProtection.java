/*
 * Shields players from fall harm around their arrival on a starter island. highSpawn picks a point
 * high above the arrival column, and grant stamps an expiry and a start time into the player's
 * persistent data. The event handlers read that data: they cancel falls, block selected damage,
 * and the tick handler ends protection on landing or expiry. Separately, while the player is in
 * the overworld and both the teleport service and PlayerSpawnData report the first spawn pending,
 * the handlers protect them regardless of the stamped time.
 */
package br.com.zalrerix.ompworld.spawn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ompworld")
public final class SpawnFallProtection {
    private static final String EXPIRES = "ompworld_spawn_fall_until";
    private static final String BEGAN = "ompworld_spawn_fall_began";
    private SpawnFallProtection() {}

    public static BlockPos highSpawn(ServerPlayer player, BlockPos surface) {
        return highSpawn(player, player.m_284548_(), surface);
    }

    // Places the player 64 blocks above the surface, capped below the build limit.
    public static BlockPos highSpawn(ServerPlayer player, ServerLevel level, BlockPos surface) {
        int x = surface.m_123341_();
        int z = surface.m_123343_();
        // Shifting by 4 turns block coordinates into chunk coordinates. A null chunk aborts with
        // an error and is not loaded here.
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) throw new IllegalStateException("Starter arrival chunk is not loaded");
        // x & 15 and z & 15 are the column's coordinates within the chunk. Adding 1 to the
        // heightmap top gives the first free block.
        int columnTop = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
        // Leaves room below the build limit for the player's height, rounded up, plus one block.
        int maximum = level.m_151558_() - (int) Math.ceil(player.m_20206_()) - 1;
        if (maximum <= columnTop) throw new IllegalStateException("No clear space above the starter column");
        // Example: surface y 70 and columnTop 71, with a high enough limit, give max(71, 70) + 64
        // = 135.
        int targetY = Math.min(maximum, Math.max(columnTop, surface.m_123342_()) + 64);
        return new BlockPos(x, targetY, z);
    }

    public static void grant(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        // 20 * 180 is 3600 ticks, three minutes at twenty ticks per second. BEGAN feeds the
        // landing grace check in onTick.
        player.getPersistentData().m_128356_(EXPIRES, now + 20 * 180L);
        player.getPersistentData().m_128356_(BEGAN, now);
        // Clearing ground state, fall distance and velocity starts the drop from rest with no fall
        // carried over.
        player.m_6853_(false);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
    }

    public static boolean protectedNow(ServerPlayer player) {
        return player.getPersistentData().m_128454_(EXPIRES) > player.m_284548_().m_46467_();
    }

    private static boolean awaitingInitialSpawn(ServerPlayer player) {
        return player.m_9236_().m_46472_() == Level.f_46428_
                && IslandTeleportService.isPending(player.m_20148_())
                && PlayerSpawnData.get(player.m_284548_()).initialSpawnPending(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && (protectedNow(player) || awaitingInitialSpawn(player))) {
            event.setCanceled(true);
            player.f_19789_ = 0.0F;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Because && binds tighter than ||, the first damage type is blocked whenever timed
        // protection is active. Both listed types are blocked while the initial spawn is pending.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getSource().m_276093_(DamageTypes.f_268671_) && protectedNow(player)
                || awaitingInitialSpawn(player) && (event.getSource().m_276093_(DamageTypes.f_268671_) || event.getSource().m_276093_(DamageTypes.f_268722_)))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (awaitingInitialSpawn(player)) {
            player.f_19789_ = 0.0F;
            // Keeps the air supply at its maximum while the first spawn is pending.
            player.m_20301_(player.m_6062_());
            return;
        }
        if (!player.getPersistentData().m_128441_(EXPIRES)) return;
        // Protection ends once it expires, or when the player is on the ground or in water more
        // than 10 ticks after grant. Being grounded in the first ticks therefore does not end it.
        if (!protectedNow(player) || ((player.m_20096_() || player.m_20069_())
                && player.m_284548_().m_46467_() - player.getPersistentData().m_128454_(BEGAN) > 10L)) {
            player.getPersistentData().m_128473_(EXPIRES);
            player.getPersistentData().m_128473_(BEGAN);
            return;
        }
        player.f_19789_ = 0.0F;
    }
}
