/*
 * Raises doriki and haki experience gains by the player's region of the One Piece overworld: 1.75
 * times in New World areas, 1.5 times in the Grand Line, and unchanged elsewhere. Both handlers
 * run at lowest priority. They skip zero or negative amounts and gains from commands, death or the
 * store, and change the event only when the multiplier exceeds 1.
 */
package br.com.zalrerix.ompworld.stats;

import br.com.zalrerix.ompworld.OmpFeatureGates;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.events.stats.DorikiEvent;
import xyz.pixelatedw.mineminenomi.api.events.stats.HakiExpEvent;

public final class RegionalStatMultiplierEvents {
    private static final double GRAND_LINE_MULTIPLIER = 1.5D;
    private static final double NEW_WORLD_MULTIPLIER = 1.75D;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDorikiGain(DorikiEvent.Pre event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        double doriki = event.getDoriki();
        if (doriki <= 0.0D || !shouldMultiply(event.getSource())) {
            return;
        }

        double multiplier = multiplierFor(event.getEntity());
        if (multiplier > 1.0D) {
            // Example: 100 doriki gained at a Grand Line position with negative x becomes 175.
            event.setDoriki(doriki * multiplier);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onHakiGain(HakiExpEvent.Pre event) {
        if (!OmpFeatureGates.mmnmServerRules()) {
            return;
        }
        float hakiExp = event.getHakiExp();
        if (hakiExp <= 0.0F || !shouldMultiply(event.getSource())) {
            return;
        }

        double multiplier = multiplierFor(event.getEntity());
        if (multiplier > 1.0D) {
            event.setHakiExp((float) (hakiExp * multiplier));
        }
    }

    private static boolean shouldMultiply(StatChangeSource source) {
        return source != StatChangeSource.COMMAND
                && source != StatChangeSource.DEATH
                && source != StatChangeSource.STORE;
    }

    private static double multiplierFor(Player player) {
        // Client-side levels and levels outside the One Piece world get no bonus, and only the
        // overworld qualifies.
        if (!IslandAccess.isOnePieceWorld(player.m_9236_()) || player.m_9236_().f_46443_) {
            return 1.0D;
        }
        if (player.m_9236_().m_46472_() != Level.f_46428_ || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return 1.0D;
        }

        int x = player.m_146903_();
        int z = player.m_146907_();
        // The island lookup and the region lookup both use the player's block column. Off any
        // island the island is null, and the region check alone decides.
        IslandDefinition island = OnePieceGeography.islandAt(serverLevel.m_7328_(), x, z).orElse(null);
        // New World is tested first because every New World case also satisfies a Grand Line
        // check, which would otherwise apply 1.5.
        if (isNewWorldIsland(island) || isNewWorldZone(x, z)) {
            return NEW_WORLD_MULTIPLIER;
        }
        if (isGrandLineIsland(island) || OnePieceGeography.regionAt(x, z) == RegionType.GRAND_LINE) {
            return GRAND_LINE_MULTIPLIER;
        }
        return 1.0D;
    }

    private static boolean isGrandLineIsland(IslandDefinition island) {
        return island != null && island.region() == RegionType.GRAND_LINE;
    }

    private static boolean isNewWorldZone(int x, int z) {
        // Treats the Grand Line region west of x = 0 as the New World.
        return OnePieceGeography.regionAt(x, z) == RegionType.GRAND_LINE && x < 0;
    }

    private static boolean isNewWorldIsland(IslandDefinition island) {
        if (island == null) {
            return false;
        }
        return island.region() == RegionType.GRAND_LINE && island.centerX() < 0;
    }
}
