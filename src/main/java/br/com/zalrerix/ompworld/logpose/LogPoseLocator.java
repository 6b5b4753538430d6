package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.spawn.PlayerSpawnData;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Decides whether a player or position is on a claimed island, and on which layer.
 */
public final class LogPoseLocator {

    private LogPoseLocator() {
    }

    public static boolean isOnePieceWorld(ServerPlayer player) {
        return player.level().dimension() == Level.OVERWORLD
                && player.serverLevel().getChunkSource().getGenerator() instanceof OnePieceChunkGenerator;
    }

    /**
     * Empty while the player is dead or removed, outside the One Piece overworld, or still waiting
     * for the initial spawn.
     */
    public static Optional<IslandDefinition> currentIsland(ServerPlayer player) {
        if (!player.isAlive()
                || player.isRemoved()
                || !isOnePieceWorld(player)
                || PlayerSpawnData.get(player.serverLevel()).initialSpawnPending(player.getUUID())) {
            return Optional.empty();
        }

        Optional<IslandDefinition> island = OnePieceGeography.claimIslandAt(
                player.serverLevel().getSeed(), player.getBlockX(), player.getBlockZ());
        if (island.isEmpty() || !matchesLayer(player, island.get())) {
            return Optional.empty();
        }
        return island;
    }

    public static Optional<IslandDefinition> landedIsland(ServerPlayer player) {
        Optional<IslandDefinition> current = currentIsland(player);
        // Requires the player to be on the ground, so flying or falling over an island does not
        // count as landing.
        return current.isPresent() && player.onGround()
                ? current
                : Optional.empty();
    }

    public static boolean matchesLayer(Entity entity, IslandDefinition island) {
        return entity.level() instanceof ServerLevel level
                && matchesLayer(level, entity.blockPosition(), island);
    }

    public static boolean matchesLayer(
            ServerLevel level,
            BlockPos pos,
            IslandDefinition island) {
        if (level.dimension() != Level.OVERWORLD) {
            return false;
        }
        // getChunkNow does not load chunks. A position in an unloaded chunk never matches.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        // The SEA_FLOOR layer uses 0 as the top. Other layers read the heightmap at the column.
        // For example x = -1 gives chunk -1 and local column 15.
        int top = island.layer() == IslandLayer.SEA_FLOOR
                ? 0
                : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX() & 15, pos.getZ() & 15);
        return LogPoseTravelPolicy.matchesLayer(island.layer(), pos.getY(), top);
    }
}
