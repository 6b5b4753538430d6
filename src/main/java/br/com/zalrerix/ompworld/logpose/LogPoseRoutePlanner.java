/*
 * Suggests up to three islands for a Log Pose to point at next, drawing on the claim islands
 * generated for a seed. nextIslands keeps candidates that are not completed and can be suggested
 * from the current island. It keeps those that lie forward for the voyage phase and orders them by
 * a route score built from distance, island kind and position on a fixed route. It then fills the
 * answer with the route successor, then unrecognized islands, then recognized ones.
 * nearestFrontier ranks unrecognized islands with passages first, and validate checks that key
 * hops appear and that the final island ends the route.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandKind;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;
import br.com.zalrerix.ompworld.worldgen.WorldSeamLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;

public final class LogPoseRoutePlanner {
    /**
     * Route terminus: nextIslands and nearestFrontier both return an empty list when the current
     * island has this id.
     */
    private static final String LAUGH_TALE = "end_gateway";
    private static final String FISHMAN_ISLAND = "fishman_island";
    private static final Set<RegionType> BLUES = Set.of(RegionType.EAST_BLUE, RegionType.NORTH_BLUE, RegionType.SOUTH_BLUE, RegionType.WEST_BLUE);
    /**
     * Ordered routes used for the successor and bias. The East Blue route continues into the first
     * Paradise entry, and Paradise continues into Fishman Island.
     */
    private static final List<String> EAST_BLUE_ROUTE = List.of("starter_east_blue", "shells_town", "organ_islands", "rare_animals", "gecko_islands", "baratie", "conomi_islands", "polestar_islands");
    private static final List<String> PARADISE_ROUTE = List.of("cactus_island", "little_garden", "drum", "alabasta", "jaya", "long_ring_long_land", "water_7", "enies_lobby", "thriller_bark", "sabaody");
    private static final List<String> NEW_WORLD_ROUTE = List.of("fishman_island", "punk_hazard", "dressrosa", "zou", "whole_cake", "wano", "egghead", "elbaph", "lodestar", "end_gateway");
    private LogPoseRoutePlanner() {}
    public static List<IslandDefinition> nextIslands(ServerLevel level, IslandDefinition current, Set<String> completed, Set<String> recognized) { return nextIslands(level.m_7328_(), current, completed, recognized); }
    static List<IslandDefinition> nextIslands(long seed, IslandDefinition current, Set<String> completed, Set<String> recognized) {
        if (LAUGH_TALE.equals(current.id())) return List.of();
        List<IslandDefinition> all = OnePieceGeography.allClaimIslands(seed);
        // Sorted once so the unknown and known passes below both follow the same route-score
        // order.
        List<IslandDefinition> forward = all.stream().filter(island -> eligible(island, current, completed)).filter(island -> isForward(current, island)).sorted(routeComparator(current)).toList();
        List<IslandDefinition> result = new ArrayList<>(3);
        // The successor is taken from eligible islands without the forward filter, so it is listed
        // first even where isForward would reject it.
        appendCanonicalSuccessor(result, all.stream().filter(island -> eligible(island, current, completed)).toList(), current);
        // Unrecognized islands fill the slots before recognized ones, so recognized islands only
        // appear when too few unrecognized ones are forward.
        appendUnknown(result, forward, recognized);
        if (result.size() < 3) appendKnown(result, forward);
        // When any forward island exists, the same-phase fallback is skipped even if fewer than
        // three were found.
        if (!forward.isEmpty()) return List.copyOf(result.subList(0, Math.min(3, result.size())));
        if (result.size() < 3) {
            List<IslandDefinition> fallback = all.stream().filter(island -> eligible(island, current, completed)).filter(island -> sameVoyagePhase(current, island)).sorted(routeComparator(current)).toList();
            appendUnknown(result, fallback, recognized);
            appendKnown(result, fallback);
        }
        return List.copyOf(result.subList(0, Math.min(3, result.size())));
    }
    public static List<IslandDefinition> nearestFrontier(long seed, IslandDefinition current) { return nearestFrontier(seed, current, Set.of()); }
    public static List<IslandDefinition> nearestFrontier(long seed, IslandDefinition current, Set<String> recognized) {
        if (LAUGH_TALE.equals(current.id())) return List.of();
        // Sorting on the negated passage flag puts passage islands first because false sorts
        // before true; ties go to distance, then id. Completed islands are not excluded here.
        return OnePieceGeography.allClaimIslands(seed).stream().filter(island -> !recognized.contains(island.id()) && canSuggest(current, island)).sorted(Comparator.comparing((IslandDefinition island) -> !isPassage(current.id(), island.id())).thenComparingInt(island -> navigationDistance(current, island)).thenComparing(IslandDefinition::id)).limit(3).toList();
    }
    /**
     * Only three fixed hops cross region lines: polestar_islands to cactus_island, sabaody to
     * Fishman Island, and Fishman Island to punk_hazard.
     */
    private static boolean isPassage(String from, String to) { return switch (from) { case "polestar_islands" -> "cactus_island".equals(to); case "sabaody" -> FISHMAN_ISLAND.equals(to); case FISHMAN_ISLAND -> "punk_hazard".equals(to); default -> false; }; }
    static boolean canSuggest(IslandDefinition from, IslandDefinition to) {
        if (from.id().equals(to.id()) || LAUGH_TALE.equals(from.id()) || "mariejois".equals(to.id()) || "nether_gateway".equals(to.id())) return false;
        if (isPassage(from.id(), to.id())) return true;
        // Without a passage, the target must share the source's region, the source centre must not
        // sit on the Red Line, and the target must lie in the same waters as the source centre.
        return from.region() == to.region() && OnePieceGeography.regionAt(from.centerX(), from.centerZ()) != RegionType.RED_LINE && sameWaters(from.centerX(), from.centerZ(), to);
    }
    /**
     * Outside the source's waters, the target is shown only along a passage: in the target's
     * waters or in the crossing zone. That zone is the Reverse Mountain channel from
     * polestar_islands, else an edge Red Line column within 3,500 blocks of z = 0.
     */
    static boolean visibleAtSea(int x, int z, IslandDefinition source, IslandDefinition target) {
        if (source == null || target == null) return false;
        if (sameWaters(x, z, source)) return true;
        if (!isPassage(source.id(), target.id())) return false;
        if (sameWaters(x, z, target)) return true;
        return "polestar_islands".equals(source.id()) ? OnePieceGeography.isReverseMountainChannel(x, z) : WorldSeamLayout.isEdgeRedLine(x) && Math.abs(z) <= 3_500;
    }
    private static boolean sameWaters(int x, int z, IslandDefinition island) {
        RegionType sea = OnePieceGeography.regionAt(x, z);
        // Same waters means the same x sign (signum of 0 only matches 0) and the same region type.
        // The Calm Belt also needs the same z sign, and the Red Line counts only on its edge strip
        // with |z| ≤ 3,500. Example: x = -10 against centerX 5 fails on sign.
        return Integer.signum(x) == Integer.signum(island.centerX()) && sea == OnePieceGeography.regionAt(island.centerX(), island.centerZ()) && (sea != RegionType.CALM_BELT || Integer.signum(z) == Integer.signum(island.centerZ())) && (sea != RegionType.RED_LINE || (WorldSeamLayout.isEdgeRedLine(x) && Math.abs(z) <= 3_500));
    }
    private static void appendCanonicalSuccessor(List<IslandDefinition> result, List<IslandDefinition> candidates, IslandDefinition current) {
        List<String> route = routeFor(current); int index = route.indexOf(current.id()); if (index < 0) return;
        // The identity comparisons work because routeFor returns these same constant lists. Blues
        // other than East Blue get an empty route, so indexOf is -1 and nothing is added.
        String next = index + 1 < route.size() ? route.get(index + 1) : route == PARADISE_ROUTE ? FISHMAN_ISLAND : route == EAST_BLUE_ROUTE ? PARADISE_ROUTE.get(0) : "";
        candidates.stream().filter(island -> island.id().equals(next)).findFirst().ifPresent(result::add);
    }
    private static boolean eligible(IslandDefinition island, IslandDefinition current, Set<String> completed) { return !completed.contains(island.id()) && canSuggest(current, island); }
    private static boolean isForward(IslandDefinition current, IslandDefinition candidate) {
        // Within the same Blue, a candidate is forward only if |x| shrinks by more than 250.
        // Example: from |x| 3000, 2800 gives 3050, not below 3000, but 2700 gives 2950, which is
        // forward. Grand Line islands from x = 0 up to the cactus/little_garden midpoint also
        // count.
        if (BLUES.contains(current.region())) return candidate.region() == current.region() ? Math.abs(candidate.centerX()) + 250 < Math.abs(current.centerX()) : candidate.region() == RegionType.GRAND_LINE && candidate.centerX() >= 0 && candidate.centerX() <= midpoint("cactus_island", "little_garden");
        if (isNewWorld(current)) {
            if (!isNewWorld(candidate)) return false;
            int laughX = anchorX(LAUGH_TALE);
            // From Fishman Island, forward means more than 900 blocks east of its anchor and
            // strictly west of the terminus x.
            if (FISHMAN_ISLAND.equals(current.id())) return candidate.centerX() < laughX && candidate.centerX() > anchorX(FISHMAN_ISLAND) + 900;
            // Islands on either side of the terminus move toward its x, so New World progress
            // converges on the terminus from both directions.
            if (current.centerX() <= laughX) return candidate.centerX() > current.centerX() && candidate.centerX() <= laughX;
            return LAUGH_TALE.equals(candidate.id()) || candidate.centerX() < current.centerX() && candidate.centerX() >= laughX;
        }
        if (current.region() == RegionType.GRAND_LINE) {
            // Early Paradise (west of the thriller_bark/sabaody midpoint, except sabaody itself)
            // moves east through non-New-World Grand Line islands. Later, it moves to Fishman
            // Island or to New World islands west of the dressrosa/zou midpoint.
            if (current.centerX() < midpoint("thriller_bark", "sabaody") && !"sabaody".equals(current.id())) return candidate.region() == RegionType.GRAND_LINE && !isNewWorld(candidate) && candidate.centerX() > current.centerX();
            return FISHMAN_ISLAND.equals(candidate.id()) || isNewWorld(candidate) && candidate.centerX() < midpoint("dressrosa", "zou");
        }
        // Regions that are neither a Blue nor the Grand Line treat every Grand Line island as
        // forward.
        return candidate.region() == RegionType.GRAND_LINE;
    }
    /**
     * Throws if the catalog lacks an anchor, since the forward rules cannot be evaluated without
     * it.
     */
    private static int anchorX(String id) { return UniqueIslandCatalog.byId(id).orElseThrow(() -> new IllegalStateException("Missing route anchor " + id)).centerX(); }
    /**
     * Summing as long avoids int overflow before halving.
     */
    private static int midpoint(String left, String right) { return (int) (((long) anchorX(left) + anchorX(right)) / 2L); }
    private static boolean sameVoyagePhase(IslandDefinition current, IslandDefinition candidate) {
        if (BLUES.contains(current.region())) return candidate.region() == current.region();
        if (isNewWorld(current)) return isNewWorld(candidate);
        return candidate.region() == RegionType.GRAND_LINE && !isNewWorld(candidate);
    }
    /**
     * New World covers Fishman Island, every id on the New World route, and any Grand Line island
     * with negative x.
     */
    private static boolean isNewWorld(IslandDefinition island) { return FISHMAN_ISLAND.equals(island.id()) || NEW_WORLD_ROUTE.contains(island.id()) || island.region() == RegionType.GRAND_LINE && island.centerX() < 0; }
    /**
     * Lower scores sort first; equal scores fall back to display name for a stable order.
     */
    private static Comparator<IslandDefinition> routeComparator(IslandDefinition current) { return Comparator.comparingDouble((IslandDefinition candidate) -> routeScore(current, candidate)).thenComparing(IslandDefinition::displayName); }
    private static double routeScore(IslandDefinition current, IslandDefinition candidate) {
        double score = navigationDistance(current, candidate);
        // Procedural minor islands are pushed back by 2,500 and extracted islands pulled forward
        // by 700, in the same units as distance.
        if (candidate.kind() == IslandKind.MINOR_PROCEDURAL) score += 2_500.0; else if (candidate.extracted()) score -= 700.0;
        score += canonicalRouteBias(current, candidate);
        return score;
    }
    private static double canonicalRouteBias(IslandDefinition current, IslandDefinition candidate) {
        List<String> route = routeFor(current); int currentIndex = route.indexOf(current.id()); int candidateIndex = route.indexOf(candidate.id());
        if (candidateIndex < 0) return 0.0;
        if (currentIndex < 0) return -900.0;
        if (candidateIndex <= currentIndex) return 3_000.0;
        // The next step on the route gets -1,800, and each skipped step adds 350. Example: from
        // index 2, candidate 5 gives -1,800 + 2 × 350 = -1,100. Entries at or behind the current
        // index get +3,000, and a current island off its route gives -900 to route members.
        return -1_800.0 + (candidateIndex - currentIndex - 1) * 350.0;
    }
    private static List<String> routeFor(IslandDefinition island) {
        if (island.region() == RegionType.EAST_BLUE) return EAST_BLUE_ROUTE;
        // Checked before the Grand Line test, so negative-x Grand Line islands get the New World
        // route rather than Paradise.
        if (isNewWorld(island)) return NEW_WORLD_ROUTE;
        if (island.region() == RegionType.GRAND_LINE) return PARADISE_ROUTE;
        return List.of();
    }
    public static int navigationDistance(IslandDefinition from, IslandDefinition to) {
        // The wrapped distance goes the other way round the world: twice the extent minus the
        // direct gap, clamped at 0. Example: radius 10,000 from x = -9,000 to 9,000 gives 18,000
        // direct and 2,000 wrapped, and wrapping picks 2,000.
        long directX = Math.abs((long) from.centerX() - to.centerX()); long wrappedX = Math.max(0L, WorldOptions.active().worldRadius() * 2L - directX);
        long dx = WorldGameplaySettings.active().borderWrapping() ? Math.min(directX, wrappedX) : directX; long directZ = Math.abs((long) from.centerZ() - to.centerZ()); long wrappedZ = Math.max(0L, WorldOptions.active().worldHalfHeight() * 2L - directZ);
        // Per-axis distances are combined as a Euclidean length, rounded and narrowed to int.
        long dz = WorldGameplaySettings.active().borderWrapping() ? Math.min(directZ, wrappedZ) : directZ; return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }
    public static void validate(ServerLevel level) { validate(level.m_7328_()); }
    /**
     * Throws IllegalStateException at the first hop that fails, or if the terminus still yields
     * suggestions.
     */
    static void validate(long seed) {
        MapView catalog = new MapView(OnePieceGeography.allClaimIslands(seed));
        validateContains(seed, catalog, "starter_east_blue", "shells_town"); validateContains(seed, catalog, "cactus_island", "little_garden"); validateContains(seed, catalog, "sabaody", FISHMAN_ISLAND); validateContains(seed, catalog, FISHMAN_ISLAND, "punk_hazard");
        validateContains(seed, catalog, "wano", "egghead"); validateContains(seed, catalog, "lodestar", LAUGH_TALE); IslandDefinition laughTale = catalog.require(LAUGH_TALE);
        if (!nextIslands(seed, laughTale, Set.of(), Set.of()).isEmpty()) throw new IllegalStateException("Laugh Tale must terminate the Log Pose route.");
    }
    private static void validateContains(long seed, MapView catalog, String currentId, String expectedId) {
        List<IslandDefinition> routes = nextIslands(seed, catalog.require(currentId), Set.of(), Set.of());
        // Each hop is checked with empty completed and recognized sets, so it tests the route from
        // a fresh start.
        if (routes.size() > 3 || routes.stream().noneMatch(island -> island.id().equals(expectedId))) throw new IllegalStateException("Invalid Log Pose route from " + currentId + ": " + routes.stream().map(IslandDefinition::id).toList() + "; expected " + expectedId);
    }
    private static void appendUnknown(List<IslandDefinition> result, List<IslandDefinition> candidates, Set<String> recognized) {
        // Deduplicates by list equality, while appendKnown deduplicates by id.
        for (IslandDefinition candidate : candidates) { if (result.size() >= 3) return; if (!recognized.contains(candidate.id()) && !result.contains(candidate)) result.add(candidate); }
    }
    private static void appendKnown(List<IslandDefinition> result, List<IslandDefinition> candidates) {
        Set<String> ids = new HashSet<>(); result.forEach(island -> ids.add(island.id()));
        for (IslandDefinition candidate : candidates) { if (result.size() >= 3) return; if (ids.add(candidate.id())) result.add(candidate); }
    }
    private record MapView(Map<String, IslandDefinition> islands) {
        /**
         * Duplicate ids keep the first island seen instead of throwing.
         */
        private MapView(List<IslandDefinition> values) { this(values.stream().collect(Collectors.toMap(IslandDefinition::id, island -> island, (left, right) -> left))); }
        private IslandDefinition require(String id) { IslandDefinition island = islands.get(id); if (island == null) throw new IllegalStateException("Missing Log Pose route island " + id); return island; }
    }
}
