/*
 * Decides whether an ability effect at a block position should be cancelled because it falls
 * inside an owned, protected island claim. shouldBlockSkillEffect runs cheap gate checks first,
 * then a proximity test against every protected anchor, and only then resolves the island and its
 * claim. shouldBlockStackMutation adds a check that the current call stack passes through ability
 * code from specific mod packages.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class ProtectedSkillEffectGuard {
    private ProtectedSkillEffectGuard() {
    }

    public static boolean shouldBlockSkillEffect(Level rawLevel, BlockPos pos) {
        // Allows the effect unless the competition gate is on, the level is a ServerLevel whose
        // key equals Level.f_46428_, a position is given, grief protection is enabled and claims
        // are enabled for that level.
        if (!OmpFeatureGates.serverCompetition()
                || !(rawLevel instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || pos == null
                || !GriefProtectionConfig.enabled()
                || !IslandAccess.claimsEnabled(level)) {
            return false;
        }
        IslandClaimsData claims = IslandClaimsData.get(level);
        int radius = GriefProtectionConfig.protectedBuildRadius();
        // This check runs before the island lookup, so positions far from every protected anchor
        // exit early without resolving an island.
        if (!claims.isNearAnyProtectedAnchor(pos, radius)) {
            return false;
        }
        Optional<IslandDefinition> island = IslandAccess.islandAt(level, pos);
        IslandClaim claim = island.map(value -> claims.get(value.id())).orElse(null);
        // Blocking needs all of these: an island at pos that is claimable, and a claim for it that
        // has an owner and is protected near pos within the same configured radius.
        return island.isPresent() && island.get().claimable()
                && claim != null
                && claim.hasOwner()
                && claim.isProtectedNear(pos, radius);
    }

    public static boolean shouldBlockStackMutation(Level level, BlockPos pos) {
        // Because && short-circuits, the costly stack walk runs only when the position is already
        // protected.
        return shouldBlockSkillEffect(level, pos) && isAbilityMutationStack();
    }

    private static boolean isAbilityMutationStack() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            // Matching is by class-name prefix, so a single frame from any listed package anywhere
            // in the stack is enough to return true.
            if (className.startsWith("xyz.pixelatedw.mineminenomi.abilities.")
                    || className.startsWith("xyz.pixelatedw.mineminenomi.entities.projectiles.abilities.")
                    || className.startsWith("xyz.pixelatedw.mineminenomi.api.abilities.")
                    || className.startsWith("xyz.pixelatedw.mineminenomi.api.blockgen.")
                    || className.startsWith("xyz.pixelatedw.mineminenomi.api.NuWorld")
                    || className.startsWith("com.inovactio.awakenawakennomi.abilities.")
                    || className.startsWith("com.inovactio.awakenawakennomi.entities.projectiles.")
                    || className.startsWith("com.inovactio.awakenawakennomi.api.abilities.")
                    || className.startsWith("com.inovactio.awakenawakennomi.effects.")
                    || className.startsWith("com.inovactio.awakenawakennomi.util.DroughtBlockMapper")
                    || className.startsWith("com.solmochi.mmnmaddon.")
                    || className.startsWith("com.yumixlove.blackblades.events.")
                    || className.startsWith("coms.fightingstyles.")
                    || className.startsWith("net.warcar.hito_hito_nika.")) {
                return true;
            }
        }
        return false;
    }
}
