/*
 * Keeps the claim state of one island: its owner, per-player and per-crew scores with display
 * names and linked UUIDs, trusted players and crews, permission flags, protected anchor positions,
 * kill cooldowns and entry and exit messages. Scores are kept in maps keyed by "crew:" or
 * "player:" keys, and the owner can be set from a ScoreTarget or from a score key. Proximity
 * checks against anchors use a set that caches a bounding box before any distance test. save and
 * load turn the whole state into a CompoundTag and back, and load also reads an older form that
 * stored only the owning crew.
 */
package br.com.zalrerix.ompworld.claim;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Ilha reivindicavel. Guarda o dono (vazio quando sem dono), pontuacao por
 * jogador/tripulacao, confiados e flags de permissao.
 */
public final class IslandClaim {
    private static final String CREW_PREFIX = "crew:";
    private static final String PLAYER_PREFIX = "player:";

    public final String islandId;
    public String ownerType = "";
    public String ownerId = "";
    public String ownerName = "";
    public UUID ownerPlayer;
    public UUID ownerCaptain;
    public final Map<String, Double> scores = new HashMap<>();
    public final Map<String, String> scoreNames = new HashMap<>();
    public final Map<String, UUID> scorePlayers = new HashMap<>();
    public final Map<String, UUID> scoreCaptains = new HashMap<>();
    public final Set<UUID> trustedPlayers = new HashSet<>();
    public final Set<String> trustedCrews = new HashSet<>();
    public final EnumMap<IslandFlag, Boolean> flags = new EnumMap<>(IslandFlag.class);
    public final Set<Long> scoredPlacedBlocks = new HashSet<>();
    /**
     * Held privately so that isProtectedNear can reach its bounding-box check;
     * protectedBuildAnchors below is the same object, so adds and removes made through the public
     * field also mark the cached bounds as stale.
     */
    private final ProtectedAnchorSet protectedAnchorPositions = new ProtectedAnchorSet();
    public final Set<Long> protectedBuildAnchors = protectedAnchorPositions;
    public final Map<String, Long> playerKillCooldowns = new HashMap<>();
    public String entryMessage = "";
    public String exitMessage = "";

    IslandClaim(String islandId) {
        this.islandId = islandId;
        // Each flag starts at its own default, so load only has to overwrite the flags found in
        // the tag.
        for (IslandFlag f : IslandFlag.values()) flags.put(f, f.defaultValue);
    }

    /** true quando a ilha tem dono (tripulacao ou jogador). */
    public boolean hasOwner() {
        // Ownership needs both a type and an id that are non-blank; clearOwner sets both to "",
        // which makes this false.
        return ownerType != null && !ownerType.isBlank() && ownerId != null && !ownerId.isBlank();
    }

    public String ownerKey() {
        // Built as type + ":" + id, for example "crew:red_crew", which is the same form
        // removeScoreTarget compares against its normalized score key.
        return hasOwner() ? ownerType + ":" + ownerId : "";
    }

    /** Nome do dono para exibicao; "sem dono" quando aberta. */
    public String ownerLabel() {
        if (!hasOwner()) return "sem dono";
        String name = ownerName != null && !ownerName.isBlank() ? ownerName : ownerId;
        return "crew".equals(ownerType) ? "Tripulacao " + name : "Jogador " + name;
    }

    /** true se a tripulacao e dona da ilha. */
    public boolean isOwnerCrew(String crewName) {
        // The argument is normalized first, so "Red Crew" matches a stored ownerId of "red_crew".
        return hasOwner() && "crew".equals(ownerType) && ownerId.equals(normalizeCrew(crewName));
    }

    /** true se o jogador e o dono individual da ilha. */
    public boolean isOwnerPlayer(UUID uuid) {
        // Compares against the stored ownerPlayer UUID, not ownerId, so a player owner with no
        // UUID never matches.
        return hasOwner() && "player".equals(ownerType) && ownerPlayer != null && ownerPlayer.equals(uuid);
    }

    public void setOwner(ScoreTarget target) {
        this.ownerType = target.type();
        this.ownerId = target.id();
        this.ownerName = target.displayName();
        this.ownerPlayer = target.playerId();
        this.ownerCaptain = target.captainId();
    }

    /**
     * A blank key normalizes to "", which gives type "crew" and an empty id, so hasOwner stays
     * false. For "player:abc" the type becomes "player" and the id "abc"; the name falls back to
     * that id when no score name was recorded.
     */
    public void setOwnerFromScore(String scoreKey) {
        String key = normalizeScoreKey(scoreKey);
        this.ownerType = key.startsWith(PLAYER_PREFIX) ? "player" : "crew";
        this.ownerId = key.substring(key.indexOf(':') + 1);
        this.ownerName = scoreNames.getOrDefault(key, this.ownerId);
        this.ownerPlayer = scorePlayers.get(key);
        this.ownerCaptain = scoreCaptains.get(key);
    }

    public void clearOwner() {
        ownerType = "";
        ownerId = "";
        ownerName = "";
        ownerPlayer = null;
        ownerCaptain = null;
    }

    public double addScore(ScoreTarget target, double amount) {
        // Null targets, blank ids and zero or negative amounts add nothing and return 0.
        if (target == null || target.id().isBlank() || amount <= 0.0D) return 0.0D;
        String key = target.key();
        scoreNames.put(key, target.displayName());
        // A target without a player or captain UUID leaves any UUID already stored for that key
        // unchanged.
        if (target.playerId() != null) scorePlayers.put(key, target.playerId());
        if (target.captainId() != null) scoreCaptains.put(key, target.captainId());
        // Returns the new running total: 10 already stored plus an amount of 2.5 gives 12.5.
        double score = scores.getOrDefault(key, 0.0D) + amount;
        scores.put(key, score);
        return score;
    }

    public double scoreFor(ScoreTarget target) {
        return target == null ? 0.0D : scores.getOrDefault(target.key(), 0.0D);
    }

    public boolean removeScoreTarget(ScoreTarget target) {
        if (target == null || target.id().isBlank()) return false;
        // The key is normalized here, unlike in addScore and scoreFor, and the result counts as
        // changed if any of the four maps held it.
        String key = normalizeScoreKey(target.key());
        boolean changed = false;
        changed |= scores.remove(key) != null;
        changed |= scoreNames.remove(key) != null;
        changed |= scorePlayers.remove(key) != null;
        changed |= scoreCaptains.remove(key) != null;
        // Removing the current owner's score key also drops ownership.
        if (key.equals(ownerKey())) {
            clearOwner();
            changed = true;
        }
        return changed;
    }

    public boolean publicAllowed(IslandFlag flag) {
        // Falls back to the flag's default when the map has no entry for it.
        return flags.getOrDefault(flag, flag.defaultValue);
    }

    public List<Map.Entry<String, Double>> topScores() {
        List<Map.Entry<String, Double>> list = new ArrayList<>(scores.entrySet());
        // Highest score first; the list is new, so sorting it leaves the scores map unchanged.
        list.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        return list;
    }

    public String scoreLabel(String key) {
        key = normalizeScoreKey(key);
        // Without a recorded name, the text after the first colon is used: "crew:red_crew" is
        // shown as "Tripulacao red_crew".
        String label = scoreNames.getOrDefault(key, key.substring(key.indexOf(':') + 1));
        return key.startsWith(PLAYER_PREFIX) ? "Jogador " + label : "Tripulacao " + label;
    }

    public boolean isProtectedNear(BlockPos pos, int radius) {
        // The box test rules out positions that are far from every anchor before the loop unpacks
        // each anchor.
        if (!protectedAnchorPositions.mayContain(pos, radius)) return false;
        // Squared radius, so the check needs no square root: with radius 4, anything at a squared
        // distance of 16 or less counts.
        double maxDistance = (double) radius * radius;
        for (long packed : protectedAnchorPositions) {
            if (BlockPos.m_122022_(packed).m_123331_(pos) <= maxDistance) return true;
        }
        return false;
    }

    /**
     * A set of packed anchor positions that records when it changes, so mayContain rebuilds its
     * min/max box only after an add, remove, clear or iterator removal.
     */
    private static final class ProtectedAnchorSet extends AbstractSet<Long> {
        private final Set<Long> values = new HashSet<>();
        private boolean boundsDirty = true;
        private int minX, minY, minZ, maxX, maxY, maxZ;

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public boolean contains(Object value) {
            return values.contains(value);
        }

        @Override
        public boolean add(Long value) {
            boolean changed = values.add(value);
            // Only a real insertion marks the bounds stale; adding a value that is already present
            // keeps the cached box.
            boundsDirty |= changed;
            return changed;
        }

        @Override
        public boolean remove(Object value) {
            boolean changed = values.remove(value);
            boundsDirty |= changed;
            return changed;
        }

        @Override
        public void clear() {
            // Clearing an empty set leaves the cached bounds as they are.
            if (values.isEmpty()) return;
            values.clear();
            boundsDirty = true;
        }

        @Override
        public Iterator<Long> iterator() {
            Iterator<Long> iterator = values.iterator();
            return new Iterator<Long>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Long next() {
                    return iterator.next();
                }

                @Override
                public void remove() {
                    iterator.remove();
                    // Removal through the iterator changes the set as well, so the bounds must be
                    // rebuilt too.
                    boundsDirty = true;
                }
            };
        }

        private boolean mayContain(BlockPos pos, int radius) {
            // A null position, a negative radius or an empty set is never near an anchor.
            if (pos == null || radius < 0 || values.isEmpty()) return false;
            if (boundsDirty) {
                // Starting from the extreme int values lets the first anchor set every bound.
                minX = minY = minZ = Integer.MAX_VALUE;
                maxX = maxY = maxZ = Integer.MIN_VALUE;
                for (long packed : values) {
                    BlockPos anchor = BlockPos.m_122022_(packed);
                    minX = Math.min(minX, anchor.m_123341_());
                    maxX = Math.max(maxX, anchor.m_123341_());
                    minY = Math.min(minY, anchor.m_123342_());
                    maxY = Math.max(maxY, anchor.m_123342_());
                    minZ = Math.min(minZ, anchor.m_123343_());
                    maxZ = Math.max(maxZ, anchor.m_123343_());
                }
                boundsDirty = false;
            }
            // The bounds are widened by the radius in long arithmetic, so an anchor at the int
            // limits cannot overflow. With anchors at x 10 and 30 and radius 5, only x from 5 to
            // 35 pass on that axis.
            return pos.m_123341_() >= (long) minX - radius && pos.m_123341_() <= (long) maxX + radius
                    && pos.m_123342_() >= (long) minY - radius && pos.m_123342_() <= (long) maxY + radius
                    && pos.m_123343_() >= (long) minZ - radius && pos.m_123343_() <= (long) maxZ + radius;
        }
    }

    public void addProtectedAnchor(BlockPos pos) {
        protectedBuildAnchors.add(pos.m_121878_());
    }

    public void removeProtectedAnchor(BlockPos pos) {
        protectedBuildAnchors.remove(pos.m_121878_());
    }

    /** Move pontos, confiados e dono de uma tripulacao antiga para a nova. */
    boolean migrateCrew(String oldName, String newName, UUID captain) {
        String oldKey = normalizeCrew(oldName);
        String newKey = normalizeCrew(newName);
        // Blank names, or names that normalize to the same key, change nothing.
        if (oldKey.isBlank() || newKey.isBlank() || oldKey.equals(newKey)) return false;
        boolean changed = false;
        if ("crew".equals(ownerType) && oldKey.equals(ownerId)) {
            ownerId = newKey;
            ownerName = newName;
            ownerCaptain = captain;
            changed = true;
        }
        if (trustedCrews.remove(oldKey)) {
            trustedCrews.add(newKey);
            changed = true;
        }
        String oldScoreKey = CREW_PREFIX + oldKey;
        String newScoreKey = CREW_PREFIX + newKey;
        Double score = scores.remove(oldScoreKey);
        if (score != null) {
            // Scores are summed when the new crew already has some: an old 10 and a new 5 give 15
            // under the new key.
            scores.merge(newScoreKey, score, Double::sum);
            changed = true;
        }
        String scoreName = scoreNames.remove(oldScoreKey);
        // The display name is set to newName whenever the new key now has a score, even if the old
        // key had no name.
        if (scoreName != null || scores.containsKey(newScoreKey)) {
            scoreNames.put(newScoreKey, newName);
            changed = true;
        }
        // Player UUIDs linked to the old crew key are dropped and not carried over.
        scorePlayers.remove(oldScoreKey);
        UUID oldCaptain = scoreCaptains.remove(oldScoreKey);
        if (captain != null || oldCaptain != null) {
            // The passed captain wins, and the old key's captain is kept only when none is given.
            scoreCaptains.put(newScoreKey, captain != null ? captain : oldCaptain);
            changed = true;
        }
        return changed;
    }

    void decayScores(double multiplier) {
        // Every score is scaled by the same factor: with 0.5, a score of 40 becomes 20.
        scores.replaceAll((key, value) -> value * multiplier);
        // The records of scored blocks and kill cooldowns are emptied on each decay.
        scoredPlacedBlocks.clear();
        playerKillCooldowns.clear();
    }

    // ---- persistencia ----

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("island", islandId);
        // Null strings are written as "" so load reads the same blank value it would get for a
        // missing key.
        tag.m_128359_("ownerType", ownerType == null ? "" : ownerType);
        tag.m_128359_("ownerId", ownerId == null ? "" : ownerId);
        tag.m_128359_("ownerName", ownerName == null ? "" : ownerName);
        // The crew id is also written under the older ownerCrew key that load falls back to.
        if ("crew".equals(ownerType)) tag.m_128359_("ownerCrew", ownerId == null ? "" : ownerId);
        if (ownerPlayer != null) tag.m_128362_("ownerPlayer", ownerPlayer);
        if (ownerCaptain != null) tag.m_128362_("ownerCaptain", ownerCaptain);
        CompoundTag scoreTag = new CompoundTag();
        // Each map entry becomes a tag entry under its own key, for example "crew:red_crew" with
        // its score.
        scores.forEach(scoreTag::m_128347_);
        tag.m_128365_("scores", scoreTag);
        CompoundTag scoreNameTag = new CompoundTag();
        scoreNames.forEach(scoreNameTag::m_128359_);
        tag.m_128365_("scoreNames", scoreNameTag);
        CompoundTag scorePlayerTag = new CompoundTag();
        scorePlayers.forEach(scorePlayerTag::m_128362_);
        tag.m_128365_("scorePlayers", scorePlayerTag);
        CompoundTag scoreCaptainTag = new CompoundTag();
        scoreCaptains.forEach(scoreCaptainTag::m_128362_);
        tag.m_128365_("scoreCaptains", scoreCaptainTag);
        CompoundTag flagTag = new CompoundTag();
        // Flags are stored by their id, so load can match them to the enum.
        flags.forEach((flag, value) -> flagTag.m_128379_(flag.id(), value));
        tag.m_128365_("flags", flagTag);
        ListTag players = new ListTag();
        trustedPlayers.forEach(uuid -> players.add(StringTag.m_129297_(uuid.toString())));
        tag.m_128365_("trustedPlayers", players);
        ListTag crews = new ListTag();
        trustedCrews.forEach(crew -> crews.add(StringTag.m_129297_(crew)));
        tag.m_128365_("trustedCrews", crews);
        // Positions are stored as packed longs in long-array tags.
        tag.m_128388_("scoredPlacedBlocks", scoredPlacedBlocks.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("protectedBuildAnchors", protectedBuildAnchors.stream().mapToLong(Long::longValue).toArray());
        tag.m_128359_("entryMessage", entryMessage == null ? "" : entryMessage);
        tag.m_128359_("exitMessage", exitMessage == null ? "" : exitMessage);
        CompoundTag cooldowns = new CompoundTag();
        playerKillCooldowns.forEach(cooldowns::m_128356_);
        tag.m_128365_("playerKillCooldowns", cooldowns);
        return tag;
    }

    static IslandClaim load(CompoundTag tag) {
        IslandClaim claim = new IslandClaim(tag.m_128461_("island"));
        // Formato novo grava tipo/id/nome; antigo so a tripulacao dona.
        claim.ownerType = tag.m_128461_("ownerType").toLowerCase(Locale.ROOT);
        claim.ownerId = tag.m_128461_("ownerId").toLowerCase(Locale.ROOT);
        claim.ownerName = tag.m_128461_("ownerName");
        // Only when no type was stored: an older tag with just ownerCrew "Red Crew" becomes type
        // "crew" with id and name "red_crew".
        if (claim.ownerType.isBlank()) {
            String oldCrew = normalizeCrew(tag.m_128461_("ownerCrew"));
            if (!oldCrew.isBlank()) {
                claim.ownerType = "crew";
                claim.ownerId = oldCrew;
                claim.ownerName = oldCrew;
            }
        }
        if (tag.m_128403_("ownerPlayer")) claim.ownerPlayer = tag.m_128342_("ownerPlayer");
        if (tag.m_128403_("ownerCaptain")) claim.ownerCaptain = tag.m_128342_("ownerCaptain");
        CompoundTag scoreTag = tag.m_128469_("scores");
        for (String key : scoreTag.m_128431_()) {
            String scoreKey = normalizeScoreKey(key);
            claim.scores.put(scoreKey, scoreTag.m_128459_(key));
            // Every loaded score gets a fallback name from its key; the scoreNames loop below
            // overwrites it when a real name was stored.
            claim.scoreNames.putIfAbsent(scoreKey, scoreKey.substring(scoreKey.indexOf(':') + 1));
        }
        CompoundTag scoreNameTag = tag.m_128469_("scoreNames");
        for (String key : scoreNameTag.m_128431_()) claim.scoreNames.put(normalizeScoreKey(key), scoreNameTag.m_128461_(key));
        CompoundTag scorePlayerTag = tag.m_128469_("scorePlayers");
        // Only entries that hold a UUID are read, and keys are normalized to match the score keys.
        for (String key : scorePlayerTag.m_128431_()) if (scorePlayerTag.m_128403_(key)) claim.scorePlayers.put(normalizeScoreKey(key), scorePlayerTag.m_128342_(key));
        CompoundTag scoreCaptainTag = tag.m_128469_("scoreCaptains");
        for (String key : scoreCaptainTag.m_128431_()) if (scoreCaptainTag.m_128403_(key)) claim.scoreCaptains.put(normalizeScoreKey(key), scoreCaptainTag.m_128342_(key));
        CompoundTag flagTag = tag.m_128469_("flags");
        for (IslandFlag flag : IslandFlag.values()) {
            // Flags missing from the tag keep the defaults set in the constructor.
            if (flagTag.m_128441_(flag.id())) claim.flags.put(flag, flagTag.m_128471_(flag.id()));
        }
        // Type 8 is the NBT string tag, so only string elements are read.
        ListTag players = tag.m_128437_("trustedPlayers", 8);
        // UUID.fromString throws IllegalArgumentException on a malformed string, which stops the
        // load.
        for (int i = 0; i < players.size(); i++) claim.trustedPlayers.add(UUID.fromString(players.m_128778_(i)));
        ListTag crews = tag.m_128437_("trustedCrews", 8);
        for (int i = 0; i < crews.size(); i++) claim.trustedCrews.add(normalizeCrew(crews.m_128778_(i)));
        for (long packed : tag.m_128467_("scoredPlacedBlocks")) claim.scoredPlacedBlocks.add(packed);
        // Added through the anchor set, so its bounds are marked stale.
        for (long packed : tag.m_128467_("protectedBuildAnchors")) claim.protectedBuildAnchors.add(packed);
        claim.entryMessage = tag.m_128461_("entryMessage");
        claim.exitMessage = tag.m_128461_("exitMessage");
        CompoundTag cooldowns = tag.m_128469_("playerKillCooldowns");
        // Cooldown keys are used exactly as stored, without normalization.
        for (String key : cooldowns.m_128431_()) claim.playerKillCooldowns.put(key, cooldowns.m_128454_(key));
        return claim;
    }

    public static String normalizeCrew(String crewName) {
        // Lowercases and turns spaces into underscores: "Black Pearl" becomes "black_pearl"; null
        // becomes "".
        return crewName == null ? "" : crewName.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Maps any key to a "crew:" or "player:" form, or to "" for null or blank input.
     */
    static String normalizeScoreKey(String key) {
        if (key == null || key.isBlank()) return "";
        String normalized = key.toLowerCase(Locale.ROOT);
        if (normalized.startsWith(CREW_PREFIX)) {
            // Only the crew part is space-normalized: "Crew:Black Pearl" becomes
            // "crew:black_pearl".
            return CREW_PREFIX + normalizeCrew(normalized.substring(CREW_PREFIX.length()));
        }
        if (normalized.startsWith(PLAYER_PREFIX)) return PLAYER_PREFIX + normalized.substring(PLAYER_PREFIX.length());
        // Unprefixed keys are treated as crew names: "Red Crew" becomes "crew:red_crew".
        return CREW_PREFIX + normalizeCrew(normalized);
    }
}
