/*
 * Runs a throttled, per-player attempt to spawn one group of a faction mob near each eligible
 * player. tick applies config, dimension, player-state and geography gates, then a per-UUID
 * cooldown kept in nextAttemptTick, a chance roll and a nearby-count cap, and only then calls
 * spawnGroup. spawnGroup resolves a single entity type, finds an anchor on a ring around the
 * player and places each member on valid ground close to that anchor. reset clears the shared
 * cooldown map.
 */
package br.com.zalrerix.ompworld.entity;

import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns small groups of weak MineMineNoMi faction mobs around overworld players.
 *
 * <p>Only the weak faction mobs listed in {@code CANDIDATES} are spawned; nearby faction mobs are
 * counted to keep the density limited.</p>
 */
public final class WeakFactionMobSpawner {

	/**
	 * Ids are only resolved at spawn time, so entries whose types are not registered are tolerated
	 * by resolveType.
	 */
	private static final ResourceLocation[] CANDIDATES = ids("mineminenomi",
			"marine_grunt",
			"marine_with_sword",
			"marine_with_gun",
			"pirate_grunt",
			"pirate_with_sword",
			"pirate_with_gun",
			"bandit_grunt",
			"bandit_with_sword",
			"revolutionary_grunt",
			"revolutionary_soldier",
			"revolutionary_with_sword");

	/**
	 * Earliest server tick at which each player may try again; a missing entry reads as 0, so a
	 * player's first eligible tick always reaches the cooldown step.
	 */
	private final Map<UUID, Integer> nextAttemptTick = new HashMap<>();

	public void reset() {
		this.nextAttemptTick.clear();
	}

	public void tick(ServerPlayer player) {
		if (!MobBalanceConfig.enabled() || !MobBalanceConfig.weakFactionSpawnsEnabled()
				|| player.m_9236_().m_46472_() != Level.f_46428_
				|| player.m_7500_()
				|| player.m_5833_()) {
			return;
		}
		if (OnePieceGeography.isCalmBelt(player.m_146903_(), player.m_146907_())
				|| OnePieceGeography.isHighRedLine(player.m_146903_(), player.m_146907_(), player.m_146904_())) {
			return;
		}

		// The next attempt is scheduled before the chance roll and density check, so failed rolls
		// still use up the cooldown. With cooldown 600 the next tick lands between tick+600 and
		// tick+899; the max(20, …) keeps the jitter bound positive even for tiny cooldowns.
		int tick = player.f_8924_.m_129921_();
		int next = this.nextAttemptTick.getOrDefault(player.m_20148_(), 0);
		if (tick < next) return;
		ServerLevel level = player.m_284548_();
		boolean night = isNight(level);
		int cooldown = MobBalanceConfig.weakFactionCooldownTicks(night);
		this.nextAttemptTick.put(player.m_20148_(), tick + cooldown
				+ player.m_217043_().m_188503_(Math.max(20, cooldown / 2)));
		// The roll passes when the random double is at most the chance, so a chance of 0.25 lets
		// about one attempt in four continue.
		if (player.m_217043_().m_188500_() > MobBalanceConfig.weakFactionAttemptChance(night)) return;
		if (nearbyFactionMobs(level, player) >= MobBalanceConfig.weakFactionMaxNearby()) return;
		spawnGroup(player);
	}

	/**
	 * Counts every mob in the box around the player whose id is in the mineminenomi namespace with
	 * a faction prefix, including faction mobs not listed in CANDIDATES.
	 */
	private int nearbyFactionMobs(ServerLevel level, ServerPlayer player) {
		AABB area = AABB.m_165882_(player.m_20182_(), 96.0D, 48.0D, 96.0D);
		return level.m_6443_(Mob.class, area, mob -> {
			ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
			return id != null && "mineminenomi".equals(id.m_135827_()) && isFactionMobPath(id.m_135815_());
		}).size();
	}

	/**
	 * The whole group shares one type. Size is min plus a random offset, so min 2 and max 4 gives
	 * 2 to 4, with max clamped up to min. Members that find no ground or fail to create are
	 * skipped, so the group can end up smaller.
	 */
	private void spawnGroup(ServerPlayer player) {
		ServerLevel level = player.m_284548_();
		RandomSource random = player.m_217043_();
		EntityType<?> type = resolveType(random);
		if (type == null) return;

		int groupMin = MobBalanceConfig.weakFactionMinGroup();
		int groupMax = Math.max(groupMin, MobBalanceConfig.weakFactionMaxGroup());
		int count = groupMin + random.m_188503_(groupMax - groupMin + 1);
		BlockPos anchor = findSpawnAnchor(player, random);
		if (anchor == null) return;

		for (int i = 0; i < count; i++) {
			BlockPos pos = findNearbyGround(level, anchor, random);
			if (pos == null) continue;
			Entity entity = type.m_20615_(level);
			if (entity == null) continue;
			// Entities are centred on the block with a random yaw.
			entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
					random.m_188501_() * 360.0F, 0.0F);
			if (entity instanceof Mob mob) {
				// Only Mob instances receive the initialization call, using the local difficulty
				// at the spawn block and the NATURAL spawn type, before the entity is added.
				mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
			}
			level.m_7967_(entity);
		}
	}

	/**
	 * Tries up to 16 random points on a ring between the min and max radius, e.g. radius 24 to 40
	 * at a uniform angle; null means the whole group is skipped.
	 */
	private BlockPos findSpawnAnchor(ServerPlayer player, RandomSource random) {
		int minRadius = MobBalanceConfig.weakFactionMinRadius();
		int maxRadius = Math.max(minRadius, MobBalanceConfig.weakFactionMaxRadius());
		int radiusRange = maxRadius - minRadius + 1;
		ServerLevel level = player.m_284548_();
		for (int attempt = 0; attempt < 16; attempt++) {
			double angle = random.m_188500_() * Math.PI * 2.0D;
			int radius = minRadius + random.m_188503_(radiusRange);
			int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * radius);
			int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * radius);
			BlockPos pos = surface(level, x, z);
			if (canSpawnAt(level, pos)) return pos;
		}
		return null;
	}

	/**
	 * Up to 8 tries within a 9×9 square centred on the anchor, since nextInt(9) - 4 yields -4 to
	 * 4.
	 */
	private BlockPos findNearbyGround(ServerLevel level, BlockPos anchor, RandomSource random) {
		for (int attempt = 0; attempt < 8; attempt++) {
			int x = anchor.m_123341_() + random.m_188503_(9) - 4;
			int z = anchor.m_123343_() + random.m_188503_(9) - 4;
			BlockPos pos = surface(level, x, z);
			if (canSpawnAt(level, pos)) return pos;
		}
		return null;
	}

	/**
	 * The y passed in is ignored by the heightmap lookup, which returns the top position at that
	 * column while ignoring leaves.
	 */
	private BlockPos surface(ServerLevel level, int x, int z) {
		return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
	}

	/**
	 * Surfaces at or below y 64 are rejected. Otherwise it needs a sturdy upward face below, empty
	 * collision shapes at both the feet and head blocks, and the fluid-state test must fail at the
	 * position and the block below.
	 */
	private boolean canSpawnAt(ServerLevel level, BlockPos pos) {
		if (pos.m_123342_() <= 64 || !level.m_46749_(pos)) return false;
		BlockState below = level.m_8055_(pos.m_7495_());
		BlockState at = level.m_8055_(pos);
		BlockState above = level.m_8055_(pos.m_7494_());
		return below.m_60783_(level, pos.m_7495_(), Direction.UP)
				&& at.m_60812_(level, pos).m_83281_()
				&& above.m_60812_(level, pos.m_7494_()).m_83281_()
				&& !level.m_6425_(pos).m_76170_()
				&& !level.m_6425_(pos.m_7495_()).m_76170_();
	}

	/**
	 * Random picks can repeat or miss, so after CANDIDATES.length random tries a scan in list
	 * order returns the first registered type; null only when no candidate is registered.
	 */
	private EntityType<?> resolveType(RandomSource random) {
		for (int attempt = 0; attempt < CANDIDATES.length; attempt++) {
			ResourceLocation id = CANDIDATES[random.m_188503_(CANDIDATES.length)];
			EntityType<?> type = SpawnEntityTypes.find(id);
			if (type != null) return type;
		}
		for (ResourceLocation id : CANDIDATES) {
			EntityType<?> type = SpawnEntityTypes.find(id);
			if (type != null) return type;
		}
		return null;
	}

	private static ResourceLocation[] ids(String namespace, String... paths) {
		ResourceLocation[] ids = new ResourceLocation[paths.length];
		for (int i = 0; i < paths.length; i++) ids[i] = new ResourceLocation(namespace, paths[i]);
		return ids;
	}

	/**
	 * Prefix matching, so any mob path starting with one of these four prefixes counts, not just
	 * the listed candidates.
	 */
	static boolean isFactionMobPath(String path) {
		return path.startsWith("marine_") || path.startsWith("pirate_")
				|| path.startsWith("bandit_") || path.startsWith("revolutionary_");
	}

	/**
	 * Day time is reduced modulo 24000, and 13000 through 23000 inclusive counts as night; 37000
	 * maps to 13000 and is night.
	 */
	private static boolean isNight(ServerLevel level) {
		long time = level.m_46468_() % 24000L;
		return time >= 13000L && time <= 23000L;
	}
}
