/*
 * Tracks which players receive a doriki-limit bonus for each claimed island, keeps their actual
 * doriki in step with it, and stores all of this as world saved data. Claims are reconciled into
 * per-island beneficiary sets. Each change to a set becomes per-player deltas of the configured
 * dominion rate, which go into pendingDoriki. Those deltas are applied through MineMineNoMiBridge
 * when the player is online and stay queued otherwise. A stored accounted rate lets later rate
 * changes in the settings be turned into matching deltas, and chat alerts to owners, sent when a
 * rival nears the takeover score, are rate-limited per island, rival and stage.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class IslandDominionBonusData extends SavedData {
    public static final int DORIKI_BONUS_PER_ISLAND = 5_000;

    private static final String DATA_NAME = "ompworld_island_dominion_bonuses";
    /**
     * Fifteen minutes: each island, rival and stage combination alerts at most once per window.
     */
    private static final long ALERT_COOLDOWN_MS = 15 * 60 * 1000L;

    /**
     * Island id to the players currently credited with its bonus; islands with no beneficiaries
     * have no entry, so bonusCount only sees islands that actually grant something.
     */
    private final Map<String, Set<UUID>> islandBeneficiaries = new HashMap<>();
    /**
     * Owner key recorded when the beneficiaries were last set, used to tell whether an island
     * changed hands when crew members cannot be resolved.
     */
    private final Map<String, String> islandOwnerKeys = new HashMap<>();
    /**
     * Signed doriki still owed to or to be taken from each player; totals that reach zero are
     * removed rather than stored.
     */
    private final Map<UUID, Double> pendingDoriki = new HashMap<>();
    /**
     * Per-island rate the queued deltas were last based on; null until the first updateBonusRate,
     * which then measures the change against the world's creation rate instead.
     */
    private Integer accountedBonusRate;
    /**
     * Last alert time in milliseconds, keyed by "island|rival|stage".
     */
    private final Map<String, Long> alertCooldowns = new HashMap<>();

    /**
     * Fetches the shared instance from the server's level data storage under DATA_NAME, loading it
     * through load or creating an empty one.
     */
    public static IslandDominionBonusData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                IslandDominionBonusData::load,
                IslandDominionBonusData::new,
                DATA_NAME
        );
    }

    public static IslandDominionBonusData load(CompoundTag tag) {
        IslandDominionBonusData data = new IslandDominionBonusData();
        // 3 = int tag, 10 = compound tag
        if (tag.m_128425_("accountedBonusRate", 3)) {
            data.accountedBonusRate = tag.m_128451_("accountedBonusRate");
        }
        // Both the single "beneficiary" UUID and the "members" list are read and merged, so an
        // entry carrying either form yields the same set; islands left with no players are not
        // added.
        ListTag beneficiaries = tag.m_128437_("beneficiaries", 10);
        for (int i = 0; i < beneficiaries.size(); i++) {
            CompoundTag entry = beneficiaries.m_128728_(i);
            if (!entry.m_128441_("island")) {
                continue;
            }
            String island = entry.m_128461_("island");
            if (entry.m_128441_("owner")) {
                data.islandOwnerKeys.put(island, entry.m_128461_("owner"));
            }
            Set<UUID> values = new HashSet<>();
            if (entry.m_128403_("beneficiary")) {
                values.add(entry.m_128342_("beneficiary"));
            }
            ListTag members = entry.m_128437_("members", 10);
            for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
                CompoundTag member = members.m_128728_(memberIndex);
                if (member.m_128403_("player")) {
                    values.add(member.m_128342_("player"));
                }
            }
            if (!values.isEmpty()) {
                data.islandBeneficiaries.put(island, values);
            }
        }

        // Zero deltas are skipped so the map keeps its no-zero rule after loading.
        ListTag pending = tag.m_128437_("pendingDoriki", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.m_128728_(i);
            if (!entry.m_128403_("player")) {
                continue;
            }
            double delta = entry.m_128459_("delta");
            if (delta != 0.0) {
                data.pendingDoriki.put(entry.m_128342_("player"), delta);
            }
        }

        CompoundTag alerts = tag.m_128469_("alertCooldowns");
        for (String key : alerts.m_128431_()) {
            data.alertCooldowns.put(key, alerts.m_128454_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (accountedBonusRate != null) {
            tag.m_128405_("accountedBonusRate", accountedBonusRate);
        }
        ListTag beneficiaries = new ListTag();
        islandBeneficiaries.forEach((island, values) -> {
            if (values.isEmpty()) {
                return;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("island", island);
            entry.m_128359_("owner", islandOwnerKeys.getOrDefault(island, ""));
            ListTag members = new ListTag();
            for (UUID value : values) {
                if (value == null) {
                    continue;
                }
                CompoundTag member = new CompoundTag();
                member.m_128362_("player", value);
                members.add(member);
                if (!entry.m_128403_("beneficiary")) {
                    entry.m_128362_("beneficiary", value);
                }
            }
            entry.m_128365_("members", members);
            beneficiaries.add(entry);
        });
        tag.m_128365_("beneficiaries", beneficiaries);

        ListTag pending = new ListTag();
        pendingDoriki.forEach((player, delta) -> {
            if (delta == 0.0) {
                return;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            entry.m_128347_("delta", delta);
            pending.add(entry);
        });
        tag.m_128365_("pendingDoriki", pending);

        CompoundTag alerts = new CompoundTag();
        alertCooldowns.forEach(alerts::m_128356_);
        tag.m_128365_("alertCooldowns", alerts);
        return tag;
    }

    /**
     * Counts islands, not players: a player credited on three islands gets 3, and a null id gets
     * 0.
     */
    public int bonusCount(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        int count = 0;
        for (Set<UUID> owners : islandBeneficiaries.values()) {
            if (owners.contains(playerId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Bonus in doriki under the active settings, e.g. 2 islands at a rate of 5000 gives 10000;
     * zero whenever claim mode is off.
     */
    public int dorikiLimitBonus(UUID playerId) {
        return WorldGameplaySettings.active().claimMode() ? bonusCount(playerId) * WorldGameplaySettings.active().dominionDoriki() : 0;
    }

    public double pendingDoriki(UUID playerId) {
        return pendingDoriki.getOrDefault(playerId, 0.0);
    }

    /**
     * Each owned, claimable claim is reconciled first, and any island still holding beneficiaries
     * afterwards is marked active; every other stored island is then cleared, which queues
     * negative deltas for its beneficiaries.
     */
    public void reconcileClaims(ServerLevel level, Iterable<IslandClaim> claims) {
        if (!IslandAccess.claimsEnabled(level)) {
            return;
        }
        Set<String> activeIslands = new HashSet<>();
        for (IslandClaim claim : claims) {
            if (claim == null || !claim.hasOwner() || !isClaimable(claim.islandId)) {
                continue;
            }
            reconcileClaim(level, claim);
            if (islandBeneficiaries.containsKey(claim.islandId)) {
                activeIslands.add(claim.islandId);
            }
        }
        // Islands no longer backed by an owned claim lose their beneficiaries
        for (String island : new ArrayList<>(islandBeneficiaries.keySet())) {
            // The key set is copied beforehand because clearing removes entries from the map being
            // walked.
            if (!activeIslands.contains(island)) {
                replaceBeneficiaries(level, island, "", Set.of());
            }
        }
    }

    /**
     * Unowned or unclaimable claims clear their island's beneficiaries, and a resolved member set
     * replaces the stored one outright.
     */
    public void reconcileClaim(ServerLevel level, IslandClaim claim) {
        if (!IslandAccess.claimsEnabled(level)) {
            return;
        }
        if (claim == null || !claim.hasOwner() || !isClaimable(claim.islandId)) {
            if (claim != null) {
                replaceBeneficiaries(level, claim.islandId, "", Set.of());
            }
            return;
        }
        Optional<Set<UUID>> beneficiaries = beneficiariesOf(claim);
        if (beneficiaries.isPresent()) {
            replaceBeneficiaries(level, claim.islandId, claim.ownerKey(), beneficiaries.get());
            return;
        }
        // Members unknown: only clear the bonus if the island changed hands
        String previousOwner = islandOwnerKeys.get(claim.islandId);
        if (previousOwner != null && !previousOwner.isBlank() && !previousOwner.equals(claim.ownerKey())) {
            replaceBeneficiaries(level, claim.islandId, claim.ownerKey(), Set.of());
        }
    }

    /**
     * Runs only in a One Piece world. The owed amount is removed before it is applied; if the
     * bridge reports failure it is merged back so a later call retries it, and either way the data
     * is flagged for saving.
     */
    public void applyPending(ServerPlayer player) {
        if (!IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return;
        }
        Double removed = pendingDoriki.remove(player.m_20148_());
        double delta = removed == null ? 0.0 : removed;
        if (delta == 0.0) {
            return;
        }
        if (!MineMineNoMiBridge.applyDorikiDelta(player, delta)) {
            pendingDoriki.merge(player.m_20148_(), delta, Double::sum);
            this.m_77762_();
            return;
        }
        this.m_77762_();
    }

    /**
     * Alerts only for a rival other than the owner. The progress ratio picks a stage: a score of
     * 75 out of 100 is 0.75, stage 70; 95 out of 100 is stage 90; below 0.70 nothing is sent.
     * Because the stage is part of the cooldown key, reaching 90 can alert right after a 70 alert,
     * while repeats of the same stage wait 15 minutes.
     */
    public void maybeAlertThreat(
            ServerLevel level,
            IslandClaim claim,
            ScoreTarget target,
            double score,
            double requiredScore,
            String islandName
    ) {
        // A non-positive required score is rejected before it is used as a divisor.
        if (claim == null || !claim.hasOwner() || target == null || requiredScore <= 0) {
            return;
        }
        String targetKey = IslandClaim.normalizeScoreKey(target.key());
        if (targetKey.equals(claim.ownerKey())) {
            return;
        }
        double progress = score / requiredScore;
        int stage = progress >= 0.90 ? 90 : progress >= 0.70 ? 70 : 0;
        if (stage == 0) {
            return;
        }
        String key = claim.islandId + "|" + targetKey + "|" + stage;
        long now = System.currentTimeMillis();
        if (now - alertCooldowns.getOrDefault(key, 0L) < ALERT_COOLDOWN_MS) {
            return;
        }
        alertCooldowns.put(key, now);
        notifyOwnerOnline(level, claim, stage, target.label(), islandName, score, requiredScore);
        this.m_77762_();
    }

    /**
     * Diffs the old and new sets: each dropped player is queued minus the current rate and each
     * new player plus it, so players present in both sets get nothing. Returns early when both the
     * set and the owner key are unchanged; an owner change alone updates the stored key without
     * any delta.
     */
    private void replaceBeneficiaries(ServerLevel level, String islandId, String ownerKey, Set<UUID> next) {
        Set<UUID> previous = new HashSet<>(islandBeneficiaries.getOrDefault(islandId, Set.of()));
        Set<UUID> normalizedNext = clean(next);
        String normalizedOwner = ownerKey == null ? "" : ownerKey;
        boolean sameOwner = normalizedOwner.equals(islandOwnerKeys.getOrDefault(islandId, ""));
        if (previous.equals(normalizedNext) && sameOwner) {
            return;
        }
        // An empty set deletes both the beneficiary and owner entries, so no stored island is left
        // with an empty set.
        if (normalizedNext.isEmpty()) {
            islandBeneficiaries.remove(islandId);
            islandOwnerKeys.remove(islandId);
        } else {
            islandBeneficiaries.put(islandId, normalizedNext);
            islandOwnerKeys.put(islandId, normalizedOwner);
        }
        for (UUID removed : previous) {
            if (!normalizedNext.contains(removed)) {
                applyOrQueue(level, removed, -WorldGameplaySettings.forLevel(level).dominionDoriki());
            }
        }
        for (UUID added : normalizedNext) {
            if (!previous.contains(added)) {
                applyOrQueue(level, added, WorldGameplaySettings.forLevel(level).dominionDoriki());
            }
        }
        this.m_77762_();
    }

    private Set<UUID> clean(Set<UUID> playerIds) {
        Set<UUID> clean = new HashSet<>();
        if (playerIds != null) {
            for (UUID playerId : playerIds) {
                if (playerId != null) {
                    clean.add(playerId);
                }
            }
        }
        return clean;
    }

    /**
     * Queues before trying to apply, so if the player is offline or the bridge fails, the delta
     * stays pending for their next applyPending.
     */
    private void applyOrQueue(ServerLevel level, UUID playerId, double delta) {
        queueDelta(playerId, delta);
        this.m_77762_();
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
        if (player != null) {
            applyPending(player);
        }
    }

    /**
     * Summing lets opposing deltas cancel: +5000 followed by -5000 leaves 0.0, and the entry is
     * dropped.
     */
    private void queueDelta(UUID playerId, double delta) {
        if (pendingDoriki.merge(playerId, delta, Double::sum) == 0.0) {
            pendingDoriki.remove(playerId);
        }
    }

    /**
     * A rate counts as 0 when claim mode is off in the respective options, so switching claim mode
     * off queues removal of the whole rate; afterwards every online player's pending amount is
     * applied.
     */
    public void syncBonusRate(ServerLevel level) {
        WorldOptions creation = WorldOptions.forLevel(level);
        WorldOptions effective = WorldGameplaySettings.forLevel(level);
        updateBonusRate(
                creation.claimMode() ? creation.dominionDoriki() : 0,
                effective.claimMode() ? effective.dominionDoriki() : 0
        );
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            applyPending(player);
        }
    }

    /**
     * Compares the new rate with the last accounted one, or with the creation rate on the first
     * run. For example, a creation rate of 5000 and a new rate of 8000 give +3000 per island held,
     * so a player on two islands is queued +6000. The new rate is recorded even when the
     * difference is zero.
     */
    void updateBonusRate(int creationRate, int newRate) {
        if (accountedBonusRate != null && accountedBonusRate == newRate) {
            return;
        }
        // Queue the per-island difference for every current beneficiary
        int delta = newRate - (accountedBonusRate == null ? creationRate : accountedBonusRate);
        if (delta != 0) {
            for (Set<UUID> owners : islandBeneficiaries.values()) {
                for (UUID owner : owners) {
                    queueDelta(owner, delta);
                }
            }
        }
        accountedBonusRate = newRate;
        this.m_77762_();
    }

    /**
     * Crew claims defer to the bridge, whose empty result means the members are unknown. Other
     * claims use ownerPlayer and otherwise parse ownerId as a UUID; an unparseable id yields a
     * present but empty set, which clears the island.
     */
    private Optional<Set<UUID>> beneficiariesOf(IslandClaim claim) {
        if ("crew".equals(claim.ownerType)) {
            return MineMineNoMiBridge.crewMemberIds(claim.ownerId);
        }
        Set<UUID> beneficiaries = new HashSet<>();
        if (claim.ownerPlayer != null) {
            beneficiaries.add(claim.ownerPlayer);
            return Optional.of(beneficiaries);
        }
        try {
            beneficiaries.add(UUID.fromString(claim.ownerId));
        } catch (IllegalArgumentException ignored) {
        }
        return Optional.of(beneficiaries);
    }

    /**
     * Islands absent from UniqueIslandCatalog are treated as claimable.
     */
    private boolean isClaimable(String islandId) {
        return UniqueIslandCatalog.byId(islandId).map(island -> island.claimable()).orElse(true);
    }

    /**
     * Sends a prefixed message to every online player that shouldNotify accepts, with the
     * Portuguese or English text chosen per player by OmpMessages.text; stage 90 shows in red and
     * stage 70 in yellow.
     */
    private void notifyOwnerOnline(
            ServerLevel level,
            IslandClaim claim,
            int stage,
            String rivalLabel,
            String islandName,
            double score,
            double requiredScore
    ) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (!shouldNotify(player, claim)) {
                continue;
            }
            player.m_213846_(Component.m_237113_("[Ilhas] ")
                    .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD)
                    .m_7220_(Component.m_237113_(OmpMessages.text(
                            player,
                            "Alerta " + stage + "%: " + rivalLabel + " esta perto de tomar "
                                    + islandName + " (" + format(score) + "/" + format(requiredScore) + " pontos).",
                            "Alert " + stage + "%: " + rivalLabel + " is close to taking "
                                    + islandName + " (" + format(score) + "/" + format(requiredScore) + " points)."
                    )).m_130940_(stage >= 90 ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.YELLOW)));
        }
    }

    /**
     * Player-owned claims match by UUID; crew claims match when the player's crew key, normalized
     * the same way as claim owner ids, equals ownerId; any other owner type gets no alert.
     */
    private boolean shouldNotify(ServerPlayer player, IslandClaim claim) {
        if ("player".equals(claim.ownerType)) {
            return claim.ownerPlayer != null && claim.ownerPlayer.equals(player.m_20148_());
        }
        if (!"crew".equals(claim.ownerType)) {
            return false;
        }
        return MineMineNoMiBridge.crewOf(player)
                .map(crew -> claim.ownerId.equals(IslandClaim.normalizeCrew(crew.key())))
                .orElse(false);
    }

    /**
     * Rounds to whole numbers with a fixed locale so the output does not vary by server locale,
     * e.g. 1234.6 becomes "1235".
     */
    private String format(double value) {
        return String.format(Locale.US, "%.0f", value);
    }
}
