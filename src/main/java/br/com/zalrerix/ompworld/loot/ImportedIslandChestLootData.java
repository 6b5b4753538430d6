/*
 * Records, in world saved data, which chest block positions from imported islands have already had
 * their loot used. Each position is stored as a long key in a set, consume() reports true only the
 * first time a key is seen, and the set is saved sorted with a version number.
 */
package br.com.zalrerix.ompworld.loot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class ImportedIslandChestLootData extends SavedData {
	private static final String DATA_NAME = "ompworld_imported_chest_loot";
	/**
	 * load() drops any stored positions whose saved version differs from this value.
	 */
	private static final int DATA_VERSION = 1;

	private final Set<Long> consumedPositions = new HashSet<>();

	// Stored on the overworld so all dimensions share one record
	static ImportedIslandChestLootData get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_().m_164861_(
			ImportedIslandChestLootData::load,
			ImportedIslandChestLootData::new,
			DATA_NAME
		);
	}

	static ImportedIslandChestLootData load(CompoundTag tag) {
		var data = new ImportedIslandChestLootData();
		if (tag.m_128451_("version") == DATA_VERSION) {
			Arrays.stream(tag.m_128467_("consumedPositions")).forEach(data.consumedPositions::add);
		}
		return data;
	}

	/**
	 * The set's add result tells first use from repeat; the base-class call runs only when a new
	 * key was added. Synchronized together with saving, since both touch the same set.
	 */
	synchronized boolean consume(BlockPos pos) {
		if (!consumedPositions.add(pos.m_121878_())) return false;
		m_77762_();
		return true;
	}

	@Override
	public synchronized CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("version", DATA_VERSION);
		// Sorting gives the same array for the same set, whatever order the hash set iterates in.
		tag.m_128388_("consumedPositions", consumedPositions.stream()
			.mapToLong(Long::longValue)
			.sorted()
			.toArray());
		return tag;
	}
}
