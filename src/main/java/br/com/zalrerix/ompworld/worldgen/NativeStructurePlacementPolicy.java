/*
 * Decides whether a generated mineminenomi or minepiece structure start may stay, judged by the
 * terrain under its first piece. canKeep classifies the id as land, sea or unmanaged, then samples
 * a 3×3 grid over that piece's box through the generator's base columns and needs at least 7
 * supporting points. A marine watch tower must also stand on an island that is not extracted, at
 * one of that island's tower chunks. towerCandidates derives those chunks from the structure's
 * random-spread placements and thins them by spacing and island size.
 */
package br.com.zalrerix.ompworld.worldgen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public final class NativeStructurePlacementPolicy {
    private static final ResourceLocation WATCH_TOWER = new ResourceLocation("mineminenomi", "marine/watch_tower");
    /**
     * These sets hold paths only; kind chooses the set by namespace.
     */
    private static final Set<String> MMNM_LAND = Set.of(
            "bandit/arena", "bandit/camp", "bandit/fort", "bandit/house", "marine/large_base",
            "marine/small_base", "marine/watch_tower", "unaligned/black_leg_kitchen",
            "unaligned/brawler_ring", "unaligned/medic_tent", "unaligned/sniper_range",
            "unaligned/swordsman_dojo", "unaligned/tavern");
    private static final Set<String> MMNM_SEA = Set.of(
            "marine/battleship", "pirate/large_ship", "pirate/medium_ship", "pirate/small_ship",
            "unaligned/ghost_ship");
    private static final Set<String> MINEPIECE_LAND = Set.of(
            "branch_153rd", "shop_clothes", "shop_weapon", "tent_bandit", "tent_marine",
            "tent_pirate", "village_foosha", "village_heian", "village_shandora",
            "village_shandora_bell", "village_shimotsuki_dojo", "village_yukaku");
    private static final Set<String> MINEPIECE_SEA = Set.of(
            "ship_alvida", "ship_baratie", "ship_going_merry", "ship_marine_large_1",
            "ship_mihawk", "ship_moby_dick", "ship_oro_jackson", "ship_pirate_mini_1",
            "ship_red_force", "ship_saber_of_xebec_1", "ship_saber_of_xebec_2",
            "ship_thousand_sunny", "water_seven");

    private NativeStructurePlacementPolicy() {}

    public static boolean canKeep(ResourceLocation id, StructureStart start, ChunkGenerator generator,
            ChunkGeneratorStructureState state, LevelHeightAccessor height) {
        Kind kind = kind(id);
        // Unmanaged ids and starts failing m_73603_ are kept as they are; a start with no pieces
        // is dropped.
        if (kind == Kind.UNMANAGED || !start.m_73603_()) return true;
        if (start.m_73602_().isEmpty()) return false;
        var root = start.m_73602_().get(0).m_73547_();
        // Samples the minimum, midpoint and maximum on each axis, with the midpoint rounded toward
        // the minimum: x from 10 to 25 samples 10, 17 and 25.
        int[] xs = {root.m_162395_(), root.m_162395_() + (root.m_162399_() - root.m_162395_()) / 2, root.m_162399_()};
        int[] zs = {root.m_162398_(), root.m_162398_() + (root.m_162401_() - root.m_162398_()) / 2, root.m_162401_()};
        int supported = 0;
        for (int x : xs) {
            for (int z : zs) {
                var column = generator.m_214184_(x, z, height, state.m_255046_());
                if (supports(kind, root.m_162396_(), column, height)) supported++;
            }
        }
        // At most two of the nine points may fail.
        if (supported < 7) return false;
        if (!WATCH_TOWER.equals(id)) return true;
        var origin = start.m_163625_();
        // The island is looked up at the start's origin, and the origin chunk must be one of the
        // selected tower chunks.
        var island = OnePieceGeography.islandAt(state.m_254887_(), origin.m_151390_(), origin.m_151393_()).orElse(null);
        return island != null && !island.extracted()
                && towerCandidates(island, state.m_255260_(Holder.m_205709_(start.m_226861_())), state).contains(origin);
    }

    /**
     * Scans down from the top for the first y whose state fails m_60795_; if none is found,
     * surface stays below the minimum height. Sea level is fixed at 63. Sea structures need
     * exactly that surface, a non-empty fluid there, and rootY from 23 to 67. Land structures need
     * a surface above 63 with no fluid that passes m_280555_, and rootY from 32 below to 12 above
     * it, so surface 70 allows 38 to 82.
     */
    static boolean supports(Kind kind, int rootY, NoiseColumn column, LevelHeightAccessor height) {
        int sea = 63;
        int surface = height.m_141937_() - 1;
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--) {
            if (!column.m_183556_(y).m_60795_()) {
                surface = y;
                break;
            }
        }
        if (kind == Kind.SEA) return surface == sea && !column.m_183556_(sea).m_60819_().m_76178_()
                && rootY >= sea - 40 && rootY <= sea + 4;
        return surface > sea && column.m_183556_(surface).m_60819_().m_76178_()
                && column.m_183556_(surface).m_280555_()
                && rootY <= surface + 12 && rootY >= surface - 32;
    }

    /**
     * A known namespace with an unlisted path is unmanaged, as is any other namespace.
     */
    static Kind kind(ResourceLocation id) {
        if (id == null) return Kind.UNMANAGED;
        if (id.m_135827_().equals("mineminenomi")) {
            if (MMNM_LAND.contains(id.m_135815_())) return Kind.LAND;
            if (MMNM_SEA.contains(id.m_135815_())) return Kind.SEA;
        } else if (id.m_135827_().equals("minepiece")) {
            if (MINEPIECE_LAND.contains(id.m_135815_())) return Kind.LAND;
            if (MINEPIECE_SEA.contains(id.m_135815_())) return Kind.SEA;
        }
        return Kind.UNMANAGED;
    }

    /**
     * Covers the island's square bounds in chunks with each random-spread placement's spacing grid
     * and takes the potential chunk of every cell. It keeps chunks whose distanceRatio is at most
     * 0.75 and which the placement accepts. Example: bounds -10 to 10 with spacing 32 visit cells
     * -1 and 0 on each axis. The LinkedHashSet drops chunks produced by more than one placement.
     */
    static List<ChunkPos> towerCandidates(IslandDefinition island, List<StructurePlacement> placements,
            ChunkGeneratorStructureState state) {
        var candidates = new LinkedHashSet<ChunkPos>();
        int minX = Math.floorDiv(island.centerX() - island.radius(), 16);
        int maxX = Math.floorDiv(island.centerX() + island.radius(), 16);
        int minZ = Math.floorDiv(island.centerZ() - island.radius(), 16);
        int maxZ = Math.floorDiv(island.centerZ() + island.radius(), 16);
        for (var placement : placements) {
            if (!(placement instanceof RandomSpreadStructurePlacement spread)
                    || spread.m_205003_() <= 0) continue;
            for (int cx = Math.floorDiv(minX, spread.m_205003_());
                    cx <= Math.floorDiv(maxX, spread.m_205003_()); cx++) {
                for (int cz = Math.floorDiv(minZ, spread.m_205003_());
                        cz <= Math.floorDiv(maxZ, spread.m_205003_()); cz++) {
                    var pos = spread.m_227008_(state.m_254887_(), cx * spread.m_205003_(),
                            cz * spread.m_205003_());
                    if (island.distanceRatio(pos.m_151390_(), pos.m_151393_()) <= 0.75
                            && placement.m_255071_(state, pos.f_45578_, pos.f_45579_)) {
                        candidates.add(pos);
                    }
                }
            }
        }
        // Sorting by distance to the centre, then by chunk x and z, makes the selection
        // independent of placement order.
        var sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingDouble((ChunkPos pos) -> distanceSquared(pos, island))
                .thenComparingInt(pos -> pos.f_45578_).thenComparingInt(pos -> pos.f_45579_));
        var selected = new ArrayList<ChunkPos>();
        // Greedy thinning: a candidate less than 256 blocks (16 chunks) from any chosen one is
        // skipped, and the loop stops once towerLimit chunks are chosen.
        for (var candidate : sorted) {
            if (selected.stream().anyMatch(other -> Math.hypot(
                    (candidate.f_45578_ - other.f_45578_) * 16.0,
                    (candidate.f_45579_ - other.f_45579_) * 16.0) < 256.0)) continue;
            selected.add(candidate);
            if (selected.size() == towerLimit(island)) break;
        }
        return List.copyOf(selected);
    }

    static int towerLimit(IslandDefinition island) {
        // A radius up to 384 allows one tower, up to 768 allows two, and anything larger allows
        // three.
        return island.radius() <= 384 ? 1 : island.radius() <= 768 ? 2 : 3;
    }

    private static double distanceSquared(ChunkPos pos, IslandDefinition island) {
        return Math.pow(pos.m_151390_() - island.centerX(), 2)
                + Math.pow(pos.m_151393_() - island.centerZ(), 2);
    }

    enum Kind { LAND, SEA, UNMANAGED }
}
