/*
 * Static rules for log pose fast travel between islands. One method decides which islands count as
 * the New World, and another turns an island's layer and region into the residence time required,
 * in ticks, from minute settings in WorldOptions. Two reason methods return a code string, empty
 * when the check passes. Another lists up to three visited islands nearest by navigation distance,
 * and a last one checks a Y level against an island layer's height band.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;
import br.com.zalrerix.ompworld.worldgen.RegionType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class LogPoseTravelPolicy {

	public static final int CHANNEL_TICKS = 100;
	/**
	 * At Minecraft's 20 ticks per second, 1,200 ticks is one minute, the same factor
	 * requiredResidenceTicks uses.
	 */
	public static final int COOLDOWN_TICKS = 1_200;

	static final Set<RegionType> BLUES = Set.of(RegionType.EAST_BLUE, RegionType.NORTH_BLUE,
		RegionType.SOUTH_BLUE, RegionType.WEST_BLUE);

	private LogPoseTravelPolicy() {
	}

	/**
	 * Fishman Island counts by its id; any other Grand Line island counts only when its center
	 * lies at negative X.
	 */
	public static boolean newWorld(IslandDefinition island) {
		return "fishman_island".equals(island.id())
			|| island.region() == RegionType.GRAND_LINE && island.centerX() < 0;
	}

	public static long requiredResidenceTicks(IslandDefinition island, WorldOptions options) {
		int minutes;
		// Sky, sea-floor and Calm Belt islands are tested first, so a sky island over the New
		// World still gets the special minutes.
		if (island.layer() == IslandLayer.SKY || island.layer() == IslandLayer.SEA_FLOOR
			|| island.region() == RegionType.CALM_BELT) {
			minutes = options.fastTravelSpecialMinutes();
		} else if (island.region() == RegionType.RED_LINE || newWorld(island)) {
			minutes = options.fastTravelNewWorldMinutes();
		} else if (BLUES.contains(island.region())) {
			minutes = options.fastTravelBlueMinutes();
		} else {
			minutes = options.fastTravelParadiseMinutes();
		}
		// A long literal keeps the product from overflowing int; for example, 5 minutes gives
		// 6,000 ticks.
		return minutes * 1_200L;
	}

	public static String sourceReason(boolean sourceOwned, int complete, int required,
									  long residence, long requiredTicks) {
		// Quests are checked before residence, so an island failing both reports
		// quests_incomplete; an empty string means the source island allows travel.
		if (complete < required) return "quests_incomplete";
		if (residence < requiredTicks) return "residence_incomplete";
		return "";
	}

	public static List<IslandDefinition> nearby(IslandDefinition current,
												Collection<IslandDefinition> catalog,
												Set<String> visitedIslands) {
		// The result only includes visited islands other than the current one, ordered by
		// navigation distance with ties broken by id, and capped at three.
		if (current == null) return List.of();
		return catalog.stream()
			.filter(island -> visitedIslands.contains(island.id()) && !island.id().equals(current.id()))
			.sorted(Comparator.comparingInt((IslandDefinition island) ->
					LogPoseRoutePlanner.navigationDistance(current, island))
				.thenComparing(IslandDefinition::id))
			.limit(3)
			.toList();
	}

	public static String targetReason(boolean discovered, boolean navigationConnected,
									  boolean interactionAllowed, boolean requirementsMet) {
		// The first failing check wins, in the order discovered, connected, protected,
		// requirements.
		if (!discovered) return "destination_undiscovered";
		if (!navigationConnected) return "destination_unconnected";
		if (!interactionAllowed) return "destination_protected";
		if (!requirementsMet) return "haki_required";
		return "";
	}

	/**
	 * For example, with topY 100 the sky band is 143 to 164 and the surface band is 31 to max(159,
	 * 164) = 164; with topY 50 the sky band would be 143 to 114, which no y satisfies.
	 */
	public static boolean matchesLayer(IslandLayer layer, int y, int topY) {
		if (layer == IslandLayer.SEA_FLOOR) return y <= -17;
		if (layer == IslandLayer.SKY) return y >= 143 && y <= topY + 64;
		return y >= 31 && y <= Math.max(159, topY + 64);
	}
}
