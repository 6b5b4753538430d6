/*
 * Keeps a world-wide record of which player holds each unique fruit, and of the fruits each player
 * has lost. Locks are keyed by the fruit id string, and each lock stores the owner, a display
 * name, acquire and last-seen times, and a lives count clamped to 1..DEFAULT_FRUIT_LIVES. load and
 * m_7176_ turn the two maps into NBT lists and back, dropping malformed or empty entries. The
 * mutating methods call m_77762_ after a change. The release paths add the dropped fruit to the
 * owner's revoked set, and record takes it back out.
 */
package br.com.zalrerix.ompworld.fruit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class UniqueFruitData extends SavedData {
    /**
     * Upper bound for lives. A new lock, or a lock taken over by a different owner, starts at this
     * value, and clampLives keeps every stored count between 1 and this value.
     */
    public static final int DEFAULT_FRUIT_LIVES = 3;
    private static final String DATA_NAME = "ompworld_unique_fruits";

    /**
     * Maps a fruit id to its lock, so each fruit has at most one owner. An owner can still hold
     * several fruits until keepOnlyOneLockPerOwner or releaseOtherLocks trims them.
     */
    private final Map<String, FruitLock> locks = new HashMap<>();
    /**
     * Maps an owner to the fruit ids they have lost. load and clearRevoked never leave an empty
     * set here, and m_7176_ skips any empty set.
     */
    private final Map<UUID, Set<String>> revoked = new HashMap<>();
    /**
     * A new instance starts false, so needsMineMineNoMiImport reports true until
     * markMineMineNoMiImported runs.
     */
    private boolean importedFromMineMineNoMi;

    public static UniqueFruitData get(ServerLevel level) {
        // Stored in the overworld's data storage so it is shared by all dimensions
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(UniqueFruitData::load, UniqueFruitData::new, DATA_NAME);
    }

    public static UniqueFruitData load(CompoundTag tag) {
        UniqueFruitData data = new UniqueFruitData();
        data.importedFromMineMineNoMi = tag.m_128471_("importedFromMineMineNoMi");

        // 10 = compound tag type
        ListTag lockList = tag.m_128437_("locks", 10);
        for (int i = 0; i < lockList.size(); i++) {
            FruitLock lock = FruitLock.load(lockList.m_128728_(i));
            // FruitLock.load returns null for unusable entries, and those are dropped. If two
            // entries share a fruit id, the later one replaces the earlier one.
            if (lock != null) {
                data.locks.put(lock.fruitId(), lock);
            }
        }

        ListTag revokedList = tag.m_128437_("revoked", 10);
        for (int i = 0; i < revokedList.size(); i++) {
            CompoundTag entry = revokedList.m_128728_(i);
            // An entry without an owner uuid cannot be keyed, so it is skipped.
            if (!entry.m_128403_("uuid")) {
                continue;
            }
            UUID uuid = entry.m_128342_("uuid");
            Set<String> fruits = new HashSet<>();
            // 8 = string tag type
            ListTag fruitsList = entry.m_128437_("fruits", 8);
            for (int j = 0; j < fruitsList.size(); j++) {
                String fruitId = fruitsList.m_128778_(j);
                if (!fruitId.isBlank()) {
                    fruits.add(fruitId);
                }
            }
            // An owner whose list holds only blank ids is not stored, which keeps the rule that no
            // revoked set is empty.
            if (!fruits.isEmpty()) {
                data.revoked.put(uuid, fruits);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("importedFromMineMineNoMi", this.importedFromMineMineNoMi);

        ListTag lockList = new ListTag();
        this.locks.values().forEach(lock -> lockList.add(lock.save()));
        tag.m_128365_("locks", lockList);

        ListTag revokedList = new ListTag();
        this.revoked.forEach((uuid, fruits) -> {
            // Empty sets are not written, so a save followed by a load gives the same non-empty
            // map.
            if (fruits.isEmpty()) {
                return;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", uuid);
            ListTag fruitsList = new ListTag();
            fruits.forEach(fruit -> fruitsList.add(StringTag.m_129297_(fruit)));
            entry.m_128365_("fruits", fruitsList);
            revokedList.add(entry);
        });
        tag.m_128365_("revoked", revokedList);
        return tag;
    }

    public boolean needsMineMineNoMiImport() {
        return !this.importedFromMineMineNoMi;
    }

    public void markMineMineNoMiImported() {
        this.importedFromMineMineNoMi = true;
        this.m_77762_();
    }

    public Optional<FruitLock> lock(ResourceLocation fruit) {
        return Optional.ofNullable(this.locks.get(key(fruit)));
    }

    public Collection<FruitLock> locks() {
        // Returns a snapshot, so callers can loop over it while other calls change the live map.
        return Set.copyOf(this.locks.values());
    }

    /**
     * Picks the owner's lock with the largest acquire time. Returns empty when the owner holds no
     * lock.
     */
    public Optional<FruitLock> newestLockForOwner(UUID owner) {
        return this.locks.values().stream()
                .filter(lock -> lock.owner().equals(owner))
                .max(Comparator.comparingLong(FruitLock::acquiredAtMillis));
    }

    public List<FruitLock> keepOnlyNewestLockPerOwner() {
        // With no preferences, each owner keeps the lock chosen by newer: latest acquire time
        // first, then latest last-seen time.
        return keepOnlyOneLockPerOwner(Map.of());
    }

    /**
     * Works in two passes. The first pass picks one winning lock per owner. The second pass
     * removes every other lock of that owner, records its fruit as revoked, and returns it.
     * Example: an owner holds A (acquired at 100) and B (acquired at 200). If A is preferred, A is
     * kept and B is removed. With no preference, B is kept.
     */
    public List<FruitLock> keepOnlyOneLockPerOwner(Map<UUID, ResourceLocation> preferredFruits) {
        Map<UUID, FruitLock> newestByOwner = new HashMap<>();
        for (FruitLock lock : this.locks.values()) {
            FruitLock previous = newestByOwner.get(lock.owner());
            // An empty string means this owner has no preference, and shouldReplace then ignores
            // it.
            String preferred = Optional.ofNullable(preferredFruits.get(lock.owner())).map(UniqueFruitData::key).orElse("");
            if (previous == null || shouldReplace(previous, lock, preferred)) {
                newestByOwner.put(lock.owner(), lock);
            }
        }

        List<FruitLock> removed = new ArrayList<>();
        // Loops over a copy because the body removes entries from the map being read.
        for (FruitLock lock : Set.copyOf(this.locks.values())) {
            FruitLock newest = newestByOwner.get(lock.owner());
            if (newest != null && !newest.fruitId().equals(lock.fruitId())) {
                this.locks.remove(lock.fruitId());
                this.revoked.computeIfAbsent(lock.owner(), ignored -> new HashSet<>()).add(lock.fruitId());
                removed.add(lock);
            }
        }
        if (!removed.isEmpty()) {
            this.m_77762_();
        }
        return removed;
    }

    /**
     * Revokes and removes each of the owner's locks except keepFruit. The owner does not need to
     * hold keepFruit for this to work.
     */
    public List<FruitLock> releaseOtherLocks(UUID owner, ResourceLocation keepFruit) {
        String keepFruitId = key(keepFruit);
        List<FruitLock> removed = new ArrayList<>();
        for (FruitLock lock : Set.copyOf(this.locks.values())) {
            if (!lock.owner().equals(owner) || lock.fruitId().equals(keepFruitId)) {
                continue;
            }
            this.locks.remove(lock.fruitId());
            this.revoked.computeIfAbsent(owner, ignored -> new HashSet<>()).add(lock.fruitId());
            removed.add(lock);
        }
        if (!removed.isEmpty()) {
            this.m_77762_();
        }
        return removed;
    }

    public FruitLock record(ResourceLocation fruit, UUID owner, String ownerName, long nowMillis) {
        // A new grab uses the same time for acquired and last seen.
        return record(fruit, owner, ownerName, nowMillis, nowMillis);
    }

    /**
     * If the same owner records the fruit again, the old acquire time and lives are kept and only
     * the name and last-seen time change. A new owner gets the given time and full lives. Example:
     * X holds the fruit with 1 life, acquired at 100. record(fruit, X, name, 500, 500) gives
     * acquired 100, last seen 500, lives 1. A previous holder loses the fruit without a revoke
     * entry.
     */
    public FruitLock record(ResourceLocation fruit, UUID owner, String ownerName, long acquiredAtMillis, long lastSeenMillis) {
        String fruitId = key(fruit);
        FruitLock previous = this.locks.get(fruitId);
        long acquiredAt = previous != null && previous.owner().equals(owner) ? previous.acquiredAtMillis() : acquiredAtMillis;
        int livesRemaining = previous != null && previous.owner().equals(owner) ? previous.livesRemaining() : DEFAULT_FRUIT_LIVES;
        FruitLock lock = new FruitLock(fruitId, owner, ownerName, acquiredAt, lastSeenMillis, livesRemaining);
        this.locks.put(fruitId, lock);
        // Holding the fruit again undoes any earlier revoke of it for this owner.
        clearRevoked(owner, fruit);
        this.m_77762_();
        return lock;
    }

    /**
     * Rewrites each lock of the owner with the new name and time. Returns false, and writes
     * nothing, when the owner holds no lock.
     */
    public boolean updateOwnerSeen(UUID owner, String ownerName, long nowMillis) {
        boolean changed = false;
        for (FruitLock lock : Set.copyOf(this.locks.values())) {
            if (!lock.owner().equals(owner)) {
                continue;
            }
            this.locks.put(lock.fruitId(), new FruitLock(lock.fruitId(), owner, ownerName, lock.acquiredAtMillis(), nowMillis, lock.livesRemaining()));
            changed = true;
        }
        if (changed) {
            this.m_77762_();
        }
        return changed;
    }

    /**
     * Only the current owner's lock can change. Lives are clamped, so 0 is stored as 1 and 5 is
     * stored as 3.
     */
    public Optional<FruitLock> updateLives(ResourceLocation fruit, UUID owner, int livesRemaining) {
        FruitLock lock = this.locks.get(key(fruit));
        if (lock == null || !lock.owner().equals(owner)) {
            return Optional.empty();
        }
        FruitLock updated = new FruitLock(lock.fruitId(), lock.owner(), lock.ownerName(), lock.acquiredAtMillis(), lock.lastSeenMillis(), clampLives(livesRemaining));
        this.locks.put(lock.fruitId(), updated);
        this.m_77762_();
        return Optional.of(updated);
    }

    /**
     * Same as updateLives but with no owner check.
     */
    public Optional<FruitLock> setLives(ResourceLocation fruit, int livesRemaining) {
        FruitLock lock = this.locks.get(key(fruit));
        if (lock == null) {
            return Optional.empty();
        }
        FruitLock updated = new FruitLock(lock.fruitId(), lock.owner(), lock.ownerName(), lock.acquiredAtMillis(), lock.lastSeenMillis(), clampLives(livesRemaining));
        this.locks.put(lock.fruitId(), updated);
        this.m_77762_();
        return Optional.of(updated);
    }

    /**
     * Refuses when the fruit is unlocked or held by someone else. On success the owner is also
     * marked as having lost it.
     */
    public boolean release(ResourceLocation fruit, UUID owner) {
        FruitLock lock = this.locks.get(key(fruit));
        if (lock == null || !lock.owner().equals(owner)) {
            return false;
        }
        this.locks.remove(lock.fruitId());
        revoke(owner, fruit);
        this.m_77762_();
        return true;
    }

    /**
     * Removes the lock whatever its owner, and revokes the fruit for whoever held it.
     */
    public Optional<FruitLock> releaseAny(ResourceLocation fruit) {
        FruitLock lock = this.locks.remove(key(fruit));
        if (lock == null) {
            return Optional.empty();
        }
        revoke(lock.owner(), fruit);
        this.m_77762_();
        return Optional.of(lock);
    }

    public List<FruitLock> releaseOwnerLocks(UUID owner) {
        List<FruitLock> removed = new ArrayList<>();
        for (FruitLock lock : Set.copyOf(this.locks.values())) {
            if (!lock.owner().equals(owner)) {
                continue;
            }
            this.locks.remove(lock.fruitId());
            this.revoked.computeIfAbsent(owner, ignored -> new HashSet<>()).add(lock.fruitId());
            removed.add(lock);
        }
        if (!removed.isEmpty()) {
            this.m_77762_();
        }
        return removed;
    }

    public boolean isRevoked(UUID owner, ResourceLocation fruit) {
        // The empty default avoids creating an entry just to answer a query.
        return this.revoked.getOrDefault(owner, Set.of()).contains(key(fruit));
    }

    /**
     * Calls m_77762_ even when the fruit was already in the set.
     */
    public void revoke(UUID owner, ResourceLocation fruit) {
        this.revoked.computeIfAbsent(owner, ignored -> new HashSet<>()).add(key(fruit));
        this.m_77762_();
    }

    public void clearRevoked(UUID owner, ResourceLocation fruit) {
        Set<String> fruits = this.revoked.get(owner);
        if (fruits == null) {
            return;
        }
        if (fruits.remove(key(fruit))) {
            // Drops the owner's entry once the set is empty, keeping the rule that no stored set
            // is empty.
            if (fruits.isEmpty()) {
                this.revoked.remove(owner);
            }
            this.m_77762_();
        }
    }

    public void clearRevoked(UUID owner) {
        if (this.revoked.remove(owner) != null) {
            this.m_77762_();
        }
    }

    private static String key(ResourceLocation fruit) {
        // The key is the namespace:path form, so every map lookup must go through this method.
        return fruit.toString();
    }

    private static int clampLives(int livesRemaining) {
        // Example: -2 becomes 1, 7 becomes 3, 2 stays 2.
        return Math.max(1, Math.min(DEFAULT_FRUIT_LIVES, livesRemaining));
    }

    /**
     * A later acquire time wins. If acquire times are equal, a later last-seen time wins. A full
     * tie returns false, so the lock met first stays.
     */
    private static boolean newer(FruitLock candidate, FruitLock previous) {
        if (candidate.acquiredAtMillis() != previous.acquiredAtMillis()) {
            return candidate.acquiredAtMillis() > previous.acquiredAtMillis();
        }
        return candidate.lastSeenMillis() > previous.lastSeenMillis();
    }

    /**
     * A preferred fruit beats recency either way: a preferred candidate always replaces, and a
     * preferred current lock is never replaced. When neither lock is preferred, the choice falls
     * back to newer.
     */
    private static boolean shouldReplace(FruitLock previous, FruitLock candidate, String preferredFruit) {
        if (!preferredFruit.isBlank()) {
            if (candidate.fruitId().equals(preferredFruit)) {
                return true;
            }
            if (previous.fruitId().equals(preferredFruit)) {
                return false;
            }
        }
        return newer(candidate, previous);
    }

    /**
     * Immutable. Every update in UniqueFruitData builds a new instance and puts it back into the
     * map.
     */
    public record FruitLock(String fruitId, UUID owner, String ownerName, long acquiredAtMillis, long lastSeenMillis, int livesRemaining) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("fruit", this.fruitId);
            tag.m_128362_("owner", this.owner);
            // A null name is saved as the owner uuid string, and load falls back the same way for
            // a blank name.
            tag.m_128359_("ownerName", this.ownerName == null ? this.owner.toString() : this.ownerName);
            tag.m_128356_("acquiredAtMillis", this.acquiredAtMillis);
            tag.m_128356_("lastSeenMillis", this.lastSeenMillis);
            // Lives are clamped again on save, so an out-of-range value built directly is never
            // written.
            tag.m_128405_("livesRemaining", clampLives(this.livesRemaining));
            return tag;
        }

        private static FruitLock load(CompoundTag tag) {
            // Returns null when the owner or fruit check fails or the fruit id is blank, and
            // UniqueFruitData.load skips these entries.
            if (!tag.m_128403_("owner") || !tag.m_128441_("fruit")) {
                return null;
            }
            String fruitId = tag.m_128461_("fruit");
            if (fruitId.isBlank()) {
                return null;
            }
            UUID owner = tag.m_128342_("owner");
            String ownerName = tag.m_128461_("ownerName");
            if (ownerName.isBlank()) {
                ownerName = owner.toString();
            }
            long acquiredAt = tag.m_128454_("acquiredAtMillis");
            long lastSeen = tag.m_128454_("lastSeenMillis");
            // An entry with no lives value gets full lives.
            int livesRemaining = tag.m_128441_("livesRemaining") ? clampLives(tag.m_128451_("livesRemaining")) : DEFAULT_FRUIT_LIVES;
            return new FruitLock(fruitId, owner, ownerName, acquiredAt, lastSeen, livesRemaining);
        }
    }
}
