/*
 * Answers claim permission questions for players standing on islands of the generated world. Each
 * check first asks claimsEnabled, which needs both the custom chunk generator and the claimMode
 * option. It then loads the island's claim from IslandClaimsData and compares the player's UUID,
 * and the crew key from MineMineNoMiBridge, against the claim's owners and trust lists. Permission
 * level 2 bypasses can and isOwnerOrTrusted, and it grants canManage whenever claims are on.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class IslandAccess {
    private IslandAccess() {}

    /**
     * Decides by the chunk generator of the server's m_129783_ level rather than the given one, so
     * every ServerLevel on a server gets the same answer; a level that is not a ServerLevel gets
     * false.
     */
    public static boolean isOnePieceWorld(LevelAccessor level) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        var overworld = serverLevel.m_7654_().m_129783_();
        return overworld != null
                && overworld.m_7726_().m_8481_() instanceof OnePieceChunkGenerator;
    }

    public static boolean claimsEnabled(LevelAccessor level) {
        return isOnePieceWorld(level)
                && WorldGameplaySettings.forLevel(level).claimMode();
    }

    /**
     * Only the Level.f_46428_ dimension has claim islands, and the lookup uses x and z alone, so
     * height never changes the result.
     */
    public static Optional<IslandDefinition> islandAt(ServerLevel level, BlockPos pos) {
        if (!claimsEnabled(level) || level.m_46472_() != Level.f_46428_) {
            return Optional.empty();
        }
        return OnePieceGeography.claimIslandAt(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Checks run from most to least permissive. Claims off, an unclaimable island, no claim or no
     * owner, the flag opened to the public, or permission level 2 each allow; after that come
     * trusted player, owner player, and owning or trusted crew. A player without a crew who passes
     * none of these is refused.
     */
    public static boolean can(
            ServerPlayer player,
            IslandDefinition island,
            IslandFlag flag
    ) {
        if (!claimsEnabled(player.m_284548_()) || !island.claimable()) return true;
        var claim = IslandClaimsData.get((ServerLevel) player.m_9236_()).get(island.id());
        if (claim == null || !claim.hasOwner() || claim.publicAllowed(flag) || player.m_20310_(2)) {
            return true;
        }
        if (claim.trustedPlayers.contains(player.m_20148_())) return true;
        if (claim.isOwnerPlayer(player.m_20148_())) return true;
        var crew = MineMineNoMiBridge.crewOf(player);
        if (crew.isEmpty()) return false;
        return claim.isOwnerCrew(crew.get().key())
                || claim.trustedCrews.contains(crew.get().key());
    }

    /**
     * Unlike can, public flags don't count and an unowned island returns false, though claims
     * being off still returns true.
     */
    public static boolean isOwnerOrTrusted(
            ServerPlayer player,
            IslandDefinition island
    ) {
        if (!claimsEnabled(player.m_284548_()) || !island.claimable()) return true;
        if (player.m_20310_(2)) return true;
        var claim = IslandClaimsData.get((ServerLevel) player.m_9236_()).get(island.id());
        if (claim == null || !claim.hasOwner()) return false;
        if (claim.trustedPlayers.contains(player.m_20148_())
                || claim.isOwnerPlayer(player.m_20148_())) return true;
        var crew = MineMineNoMiBridge.crewOf(player);
        return crew.isPresent() && (claim.isOwnerCrew(crew.get().key())
                || claim.trustedCrews.contains(crew.get().key()));
    }
    /**
     * Trust doesn't count here, and with claims off this returns false rather than true.
     */
    public static boolean isOwnerMember(
            ServerPlayer player,
            IslandDefinition island
    ) {
        if (!claimsEnabled(player.m_284548_()) || !island.claimable()) {
            return false;
        }
        var claim = IslandClaimsData.get((ServerLevel) player.m_9236_()).get(island.id());
        if (claim == null || !claim.hasOwner()) return false;
        if (claim.isOwnerPlayer(player.m_20148_())) return true;
        var crew = MineMineNoMiBridge.crewOf(player);
        return crew.isPresent() && claim.isOwnerCrew(crew.get().key());
    }
    public static boolean canManage(
            ServerPlayer player,
            IslandDefinition island
    ) {
        // With claims off, even permission level 2 gets false; an unclaimable island with claims
        // on can be managed only at that level.
        if (!claimsEnabled(player.m_284548_())) return false;
        if (!claimsEnabled(player.m_284548_()) || !island.claimable()) {
            return player.m_20310_(2);
        }
        var claim = IslandClaimsData.get((ServerLevel) player.m_9236_()).get(island.id());
        if (player.m_20310_(2)) return true;
        if (claim == null || !claim.hasOwner()) return false;
        if (claim.isOwnerPlayer(player.m_20148_())) return true;
        // A member of the owning crew may manage only as its captain, or as any member when the
        // crew reports no captain.
        var crew = MineMineNoMiBridge.crewOf(player);
        return crew.isPresent()
                && claim.isOwnerCrew(crew.get().key())
                && (crew.get().captain() == null
                || crew.get().captain().equals(player.m_20148_()));
    }
}
