/*
 * Checks the geography queries under the active world options: region bands and quadrants, where
 * islands may be claimed, Red Line height, and how the rounded boundary and the wrap seams treat
 * points near the edge. The queries read the shared active options, so each test activates a set
 * first and reset() clears it after each test.
 */
package br.com.zalrerix.ompworld.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OnePieceGeographyTest {
    private static final long SEED = 12345L;

    @AfterEach
    void reset() {
        WorldOptions.resetActive();
    }

    @Test
    void regionsFollowTheBandsAndQuadrants() {
        WorldOptions.activate(WorldOptions.defaults());
        int radius = WorldOptions.active().worldRadius();
        assertEquals(RegionType.RED_LINE, OnePieceGeography.regionAt(1000, 20_000));
        // At the same z the Red Line is expected both near x = 0 and 500 blocks short of the
        // radius, so the band shows at both ends of the x range.
        assertEquals(RegionType.RED_LINE, OnePieceGeography.regionAt(radius - 500, 20_000));
        assertEquals(RegionType.GRAND_LINE, OnePieceGeography.regionAt(20_000, 3000));
        assertEquals(RegionType.GRAND_LINE, OnePieceGeography.regionAt(-20_000, -3000));
        assertEquals(RegionType.CALM_BELT, OnePieceGeography.regionAt(20_000, 5000));
        assertTrue(OnePieceGeography.isCalmBelt(-20_000, -6000));
        // Defaults put north at negative z: East and North Blue lie there.
        assertEquals(RegionType.EAST_BLUE, OnePieceGeography.regionAt(20_000, -20_000));
        assertEquals(RegionType.NORTH_BLUE, OnePieceGeography.regionAt(-20_000, -20_000));
        assertEquals(RegionType.SOUTH_BLUE, OnePieceGeography.regionAt(20_000, 20_000));
        assertEquals(RegionType.WEST_BLUE, OnePieceGeography.regionAt(-20_000, 20_000));
        // Legacy options swap the quadrants, so (20000, 20000), South Blue above, now reads East
        // Blue.
        WorldOptions.activate(WorldOptions.legacyDefaults());
        assertEquals(RegionType.EAST_BLUE, OnePieceGeography.regionAt(20_000, 20_000));
    }

    @Test
    void openSeaAndTheReverseMountainHoldNoClaimableIsland() {
        WorldOptions.activate(WorldOptions.defaults());
        int x = 30_000;
        int z = -20_000;
        // Steps east 700 blocks at a time until no island covers the column, so the claim checks
        // below run on open sea wherever seed 12345 puts its islands.
        while (OnePieceGeography.islandAt(SEED, x, z).isPresent()) {
            x += 700;
        }
        assertTrue(OnePieceGeography.claimIslandAt(SEED, x, z).isEmpty());
        assertTrue(OnePieceGeography.isCanonicalOceanColumn(SEED, x, z));
        assertTrue(OnePieceGeography.claimDisabledAt(0, 0));
        assertTrue(OnePieceGeography.claimIslandAt(SEED, 0, 0).isEmpty());
        // At the same column, y 120 counts as high Red Line and y 70 does not, so the height
        // cutoff lies between them.
        assertTrue(OnePieceGeography.isHighRedLine(0, 20_000, 120));
        assertFalse(OnePieceGeography.isHighRedLine(0, 20_000, 70));
    }

    @Test
    void boundaryIsRoundedAndTheSeamWrapsInside() {
        WorldOptions.activate(WorldOptions.defaults());
        WorldOptions options = WorldOptions.active();
        int radius = options.worldRadius();
        int half = options.worldHalfHeight();
        assertTrue(RoundedWorldBoundary.contains(radius - 10, 0));
        assertFalse(RoundedWorldBoundary.contains(radius - 10, half - 10));
        assertTrue(RoundedWorldBoundary.maxXAt(half - 10) < radius);
        assertFalse(WorldSeamLayout.shouldWrapX(radius - 10, 0));
        // A point 5 blocks past the radius wraps to a negative x that is inside the boundary and
        // does not wrap again, so crossing the seam cannot bounce back.
        assertTrue(WorldSeamLayout.shouldWrapX(radius + 5, 100));
        double wrapped = WorldSeamLayout.wrappedX(radius + 5, 100);
        assertTrue(wrapped < 0 && RoundedWorldBoundary.contains(wrapped, 100));
        assertFalse(WorldSeamLayout.shouldWrapX(wrapped, 100));
        assertTrue(WorldSeamLayout.shouldWrapZ(100, -half - 5));
        assertTrue(WorldSeamLayout.wrappedZ(100, -half - 5) > 0);
    }
}
