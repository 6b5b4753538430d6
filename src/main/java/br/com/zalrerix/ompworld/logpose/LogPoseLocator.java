/*
 * Decides which island a server player counts as being on. The player must be in the level keyed
 * by Level.f_46428_ whose chunk source uses OnePieceChunkGenerator, with no initial spawn pending
 * in PlayerSpawnData. OnePieceGeography then finds the island from the horizontal coordinates, and
 * matchesLayer checks the height against that island's layer through LogPoseTravelPolicy.
 */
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

public final class LogPoseLocator {

    private LogPoseLocator() {
    }

    public static boolean isOnePieceWorld(ServerPlayer player) {
        return player.m_9236_().m_46472_() == Level.f_46428_
                && player.m_284548_().m_7726_().m_8481_() instanceof OnePieceChunkGenerator;
    }

    /**
     * Returns empty when any check fails, so no island is reported for a player still awaiting
     * initial spawn or outside this generator's level.
     */
    public static Optional<IslandDefinition> currentIsland(ServerPlayer player) {
        if (!player.m_6084_()
                || player.m_213877_()
                || !isOnePieceWorld(player)
                || PlayerSpawnData.get(player.m_284548_()).initialSpawnPending(player.m_20148_())) {
            return Optional.empty();
        }

        Optional<IslandDefinition> island = OnePieceGeography.claimIslandAt(
                player.m_284548_().m_7328_(), player.m_146903_(), player.m_146907_());
        // The lookup uses only x and z, so the layer test rejects a player at the right spot but
        // the wrong height.
        if (island.isEmpty() || !matchesLayer(player, island.get())) {
            return Optional.empty();
        }
        return island;
    }

    public static Optional<IslandDefinition> landedIsland(ServerPlayer player) {
        Optional<IslandDefinition> current = currentIsland(player);
        return current.isPresent() && player.m_20096_()
                ? current
                : Optional.empty();
    }

    public static boolean matchesLayer(Entity entity, IslandDefinition island) {
        return entity.m_9236_() instanceof ServerLevel level
                && matchesLayer(level, entity.m_20183_(), island);
    }

    public static boolean matchesLayer(
            ServerLevel level,
            BlockPos pos,
            IslandDefinition island) {
        if (level.m_46472_() != Level.f_46428_) {
            return false;
        }
        // Shifting by 4 turns block coordinates into chunk coordinates, and & 15 gives the column
        // inside the chunk; x = -17 gives chunk -2, column 15. A chunk that is not returned counts
        // as no match.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        // Sea-floor islands are compared against a top of 0 instead of the column's heightmap.
        int top = island.layer() == IslandLayer.SEA_FLOOR
                ? 0
                : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_() & 15, pos.m_123343_() & 15);
        return LogPoseTravelPolicy.matchesLayer(island.layer(), pos.m_123342_(), top);
    }
}
