/*
 * Pure helpers for a doriki limit stored under CAP_TAG: one widens a limit to absorb a pending
 * negative delta, the other accepts a stored limit only inside a fixed range.
 */
package br.com.zalrerix.ompworld.integration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeStatsCapPolicy {

	public static final String CAP_TAG = "OmpWorldAuthorizedDorikiLimit";

	private NativeStatsCapPolicy() {
	}

	/**
	 * Example: limit 1000 with delta -2.5 gives 1003. Deltas of zero or more, or non-finite ones,
	 * leave the limit unchanged.
	 */
	public static int limitWhileRestoring(int currentLimit, double pendingDelta) {
		if (pendingDelta >= 0.0D || !Double.isFinite(pendingDelta)) {
			return currentLimit;
		}
		return (int) Math.min(Integer.MAX_VALUE,
				currentLimit + Math.ceil(-pendingDelta));
	}

	/**
	 * Returns 0 when the tag is missing or not an int, or when the value is not above 0 and at
	 * most the larger base plus 26,900,000.
	 */
	public static int validatedLimit(CompoundTag data, int nativeBaseLimit) {
		if (!data.m_128425_(CAP_TAG, Tag.TAG_INT)) {
			return 0;
		}
		int limit = data.m_128451_(CAP_TAG);
		long maximum = Math.max(MineMineNoMiBridge.BASE_DORIKI_LIMIT, nativeBaseLimit) + 26_900_000L;
		return limit > 0 && limit <= Math.min(Integer.MAX_VALUE, maximum)
				? limit
				: 0;
	}
}
