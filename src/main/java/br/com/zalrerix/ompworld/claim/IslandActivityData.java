/*
 * Keeps a per-player inbox of island activity notices in Portuguese and English, covering score
 * gains, rival scoring, conquests and losses, and stores it as saved data. recordScore and
 * recordOwnershipChange build both texts for an event, work out who should hear it through
 * recipients, and pass it to queue. queue replaces any entry with the same key and keeps each
 * inbox to the newest twenty. sendSummary later shows a player their newest entries and can clear
 * the inbox. load and the save override convert the inbox map to and from a list of per-player
 * compound tags.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class IslandActivityData extends SavedData {
    private static final String DATA_NAME = "ompworld_island_activity";
    /**
     * Cap on entries kept per player; queue drops the oldest entries beyond it, so a 21st event
     * evicts the earliest one.
     */
    private static final int MAX_EVENTS_PER_PLAYER = 20;
    /**
     * Only this many of the newest entries are printed; with 12 stored, sendSummary hides 4 and
     * shows 8.
     */
    private static final int DISPLAY_LIMIT = 8;

    /**
     * Each list is kept in ascending time order. queue always adds after removing, so it never
     * leaves a list empty.
     */
    private final Map<UUID, List<Activity>> inbox = new HashMap<>();

    /**
     * Looks the instance up by DATA_NAME, building it with load from a stored tag or with the
     * empty constructor when none exists.
     */
    public static IslandActivityData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(IslandActivityData::load, IslandActivityData::new, DATA_NAME);
    }

    /**
     * Entries without a player UUID, or whose events all fail Activity.load, are dropped. Each
     * list is re-sorted by time so that queue and sendSummary can rely on ascending order.
     */
    public static IslandActivityData load(CompoundTag tag) {
        IslandActivityData data = new IslandActivityData();
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            if (!playerTag.m_128403_("player")) {
                continue;
            }
            List<Activity> activities = new ArrayList<>();
            ListTag events = playerTag.m_128437_("events", 10);
            for (int eventIndex = 0; eventIndex < events.size(); eventIndex++) {
                Activity activity = Activity.load(events.m_128728_(eventIndex));
                if (activity != null) {
                    activities.add(activity);
                }
            }
            if (!activities.isEmpty()) {
                activities.sort(Comparator.comparingLong(Activity::time));
                data.inbox.put(playerTag.m_128342_("player"), activities);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        inbox.forEach((player, activities) -> {
            if (activities == null || activities.isEmpty()) {
                return;
            }
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", player);
            ListTag events = new ListTag();
            for (Activity activity : activities) {
                events.add(activity.save());
            }
            playerTag.m_128365_("events", events);
            players.add(playerTag);
        });
        tag.m_128365_("players", players);
        return tag;
    }

    /**
     * Tells the scorer about their gain and, when someone else holds the island, tells the holder
     * about the rival. Calls with a non-positive amount do nothing. The key is built from the
     * island id and the scorer, so repeated scores replace the previous notice. Two scores by one
     * crew on one island leave a single entry carrying the newer total.
     */
    public void recordScore(ServerLevel level, IslandDefinition island, IslandClaim claim, ScoreTarget target, double amount, double totalScore) {
        if (level == null || island == null || target == null || amount <= 0.0D) {
            return;
        }
        String islandPt = island.displayName();
        String islandEn = englishIsland(islandPt);
        // Normalized so it can be compared with claim.ownerKey() further down.
        String actorKey = IslandClaim.normalizeScoreKey(target.key());
        OwnerSnapshot actor = OwnerSnapshot.of(target);
        Set<UUID> actorRecipients = recipients(actor);
        if (!actorRecipients.isEmpty()) {
            if (actor.isCrew()) {
                queue(actorRecipients, "score|" + island.id() + "|" + actorKey,
                        "Sua crew ganhou " + format(amount) + " pontos em " + islandPt + ". Total: " + format(totalScore) + ".",
                        "Your crew gained " + format(amount) + " points on " + islandEn + ". Total: " + format(totalScore) + ".");
            } else {
                queue(actorRecipients, "score|" + island.id() + "|" + actorKey,
                        "Voce ganhou " + format(amount) + " pontos em " + islandPt + ". Total: " + format(totalScore) + ".",
                        "You gained " + format(amount) + " points on " + islandEn + ". Total: " + format(totalScore) + ".");
            }
        }

        // Stops when the island has no owner or the scorer already owns it, so the owner does not
        // also get a rival notice about their own points.
        if (claim == null || !claim.hasOwner() || claim.ownerKey().equals(actorKey)) {
            return;
        }
        OwnerSnapshot owner = OwnerSnapshot.of(claim);
        Set<UUID> ownerRecipients = recipients(owner);
        if (ownerRecipients.isEmpty()) {
            return;
        }
        // The key holds both the owner and the actor, so each rival keeps one replaceable entry in
        // the owner's inbox.
        queue(ownerRecipients, "rival_score|" + island.id() + "|" + owner.key() + "|" + actorKey,
                actor.labelPt() + " marcou " + format(amount) + " pontos em " + islandPt + ". Total rival: " + format(totalScore) + ".",
                actor.labelEn() + " scored " + format(amount) + " points on " + islandEn + ". Rival total: " + format(totalScore) + ".");
    }

    /**
     * A conquest is recorded as a change from no owner, so only the new owner gets a notice.
     */
    public void recordConquest(ServerLevel level, String islandId, String islandName, ScoreTarget target) {
        if (target == null) {
            return;
        }
        recordOwnershipChange(level, islandId, islandName, OwnerSnapshot.none(), OwnerSnapshot.of(target));
    }

    /**
     * Sends a lost notice to the previous owner and a gained notice to the new one. Nothing is
     * sent when next has no owner or when both keys match, meaning the same owner holds the island
     * again. A blank island id or name falls back to placeholder text.
     */
    public void recordOwnershipChange(ServerLevel level, String islandId, String islandName, OwnerSnapshot previous, OwnerSnapshot next) {
        if (level == null || next == null || !next.hasOwner()) {
            return;
        }
        OwnerSnapshot oldOwner = previous == null ? OwnerSnapshot.none() : previous;
        if (oldOwner.hasOwner() && oldOwner.key().equals(next.key())) {
            return;
        }
        String id = islandId == null || islandId.isBlank() ? "unknown" : islandId;
        String islandPt = islandName == null || islandName.isBlank() ? "ilha desconhecida" : islandName;
        String islandEn = englishIsland(islandPt);
        if (oldOwner.hasOwner()) {
            queue(recipients(oldOwner), "lost|" + id + "|" + oldOwner.key(),
                    oldOwner.isCrew() ? "Sua crew perdeu " + islandPt + " para " + next.labelPt() + "." : "Voce perdeu " + islandPt + " para " + next.labelPt() + ".",
                    oldOwner.isCrew() ? "Your crew lost " + islandEn + " to " + next.labelEn() + "." : "You lost " + islandEn + " to " + next.labelEn() + ".");
        }
        // The key is per island and per owner, so retaking an island replaces that owner's earlier
        // conquest notice.
        queue(recipients(next), "gained|" + id + "|" + next.key(),
                next.isCrew() ? "Sua crew conquistou " + islandPt + "." : "Voce conquistou " + islandPt + ".",
                next.isCrew() ? "Your crew conquered " + islandEn + "." : "You conquered " + islandEn + ".");
    }

    /**
     * Returns the number of stored entries, not the number printed: 12 entries print 8 lines plus
     * an omission line and return 12. explicit makes an empty inbox still get a reply, and consume
     * deletes the inbox after it is shown.
     */
    public int sendSummary(ServerPlayer player, boolean consume, boolean explicit) {
        if (player == null) {
            return 0;
        }
        List<Activity> activities = inbox.get(player.m_20148_());
        if (activities == null || activities.isEmpty()) {
            if (explicit) {
                player.m_213846_(prefix(player,
                        "Nenhuma atividade recente nas suas ilhas.",
                        "No recent activity on your islands.",
                        ChatFormatting.GREEN));
            }
            return 0;
        }

        // Sorts a copy, so the stored list is not reordered and display is a view of the copy
        // alone.
        List<Activity> copy = new ArrayList<>(activities);
        copy.sort(Comparator.comparingLong(Activity::time));
        // The oldest entries sit at the front and are skipped. For example, a size of 10 gives
        // hidden 2 and displays indices 2 through 9.
        int hidden = Math.max(0, copy.size() - DISPLAY_LIMIT);
        List<Activity> display = copy.subList(hidden, copy.size());
        player.m_213846_(prefix(player,
                "Resumo recente das suas ilhas:",
                "Recent island summary:",
                ChatFormatting.AQUA));
        for (Activity activity : display) {
            player.m_213846_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(OmpMessages.text(player, activity.pt(), activity.en())).m_130940_(ChatFormatting.YELLOW)));
        }
        if (hidden > 0) {
            player.m_213846_(Component.m_237113_("- ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(OmpMessages.text(player,
                            "Mais " + hidden + " eventos antigos foram omitidos.",
                            hidden + " older events were omitted.")).m_130940_(ChatFormatting.GRAY)));
        }
        if (consume) {
            inbox.remove(player.m_20148_());
            m_77762_();
        }
        return copy.size();
    }

    /**
     * Every recipient gets the same Activity instance and timestamp. A blank key becomes a
     * timestamp-based one, so it only collides with another keyless event queued in the same
     * millisecond. Null texts are stored as empty strings.
     */
    private void queue(Collection<UUID> players, String key, String pt, String en) {
        if (players == null || players.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        String cleanKey = key == null || key.isBlank() ? "event|" + now : key;
        Activity activity = new Activity(cleanKey, pt == null ? "" : pt, en == null ? "" : en, now);
        boolean changed = false;
        for (UUID player : players) {
            if (player == null) {
                continue;
            }
            List<Activity> activities = inbox.computeIfAbsent(player, ignored -> new ArrayList<>());
            // Removes an earlier entry with the same key so the new message replaces it instead of
            // adding a duplicate.
            activities.removeIf(existing -> existing.key().equals(cleanKey));
            activities.add(activity);
            activities.sort(Comparator.comparingLong(Activity::time));
            // The list is sorted ascending, so index 0 is always the oldest entry.
            while (activities.size() > MAX_EVENTS_PER_PLAYER) {
                activities.remove(0);
            }
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
    }

    /**
     * A crew resolves to its member ids from the bridge, falling back to the captain when none are
     * found. A player resolves to playerId if present, otherwise the owner id is parsed as a UUID.
     * An owner that resolves to nobody yields an empty set, and queue ignores it.
     */
    private Set<UUID> recipients(OwnerSnapshot owner) {
        Set<UUID> recipients = new HashSet<>();
        if (owner == null || !owner.hasOwner()) {
            return recipients;
        }
        if (owner.isCrew()) {
            Optional<Set<UUID>> members = MineMineNoMiBridge.crewMemberIds(owner.id());
            members.ifPresent(recipients::addAll);
            if (recipients.isEmpty() && owner.captainId() != null) {
                recipients.add(owner.captainId());
            }
            return recipients;
        }
        if (owner.playerId() != null) {
            recipients.add(owner.playerId());
            return recipients;
        }
        try {
            recipients.add(UUID.fromString(owner.id()));
        } catch (IllegalArgumentException ignored) {
            // The id is not a UUID, so there is no one to notify.
        }
        return recipients;
    }

    private Component prefix(ServerPlayer player, String pt, String en, ChatFormatting color) {
        return Component.m_237113_("[Ilhas] ").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(OmpMessages.text(player, pt, en)).m_130940_(color));
    }

    /**
     * Only a leading "Ilha " is translated: "Ilha Verde" becomes "Island Verde". Other names pass
     * through unchanged, and a null or blank name becomes "unknown island".
     */
    private String englishIsland(String name) {
        if (name == null) {
            return "unknown island";
        }
        if (name.startsWith("Ilha ")) {
            return "Island " + name.substring("Ilha ".length());
        }
        return name.isBlank() ? "unknown island" : name;
    }

    private String format(double value) {
        // Locale.US fixes the decimal point, so 3.456 prints as "3.46" whatever the server locale.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Holds an owner's fields at one moment. none() has blank type and id, so hasOwner is false
     * and key is empty.
     */
    public record OwnerSnapshot(String type, String id, String name, UUID playerId, UUID captainId) {
        public static OwnerSnapshot none() {
            return new OwnerSnapshot("", "", "", null, null);
        }

        public static OwnerSnapshot of(IslandClaim claim) {
            if (claim == null || !claim.hasOwner()) {
                return none();
            }
            return new OwnerSnapshot(claim.ownerType, claim.ownerId, claim.ownerName, claim.ownerPlayer, claim.ownerCaptain);
        }

        public static OwnerSnapshot of(ScoreTarget target) {
            if (target == null || target.id() == null || target.id().isBlank()) {
                return none();
            }
            return new OwnerSnapshot(target.type(), target.id(), target.displayName(), target.playerId(), target.captainId());
        }

        public boolean hasOwner() {
            return type != null && !type.isBlank() && id != null && !id.isBlank();
        }

        public boolean isCrew() {
            return "crew".equals(type);
        }

        public String key() {
            // For example, type "crew" and id "x" give normalizeScoreKey("crew:x"). This key goes
            // into event keys and decides whether the owner changed.
            return hasOwner() ? IslandClaim.normalizeScoreKey(type + ":" + id) : "";
        }

        public String labelPt() {
            // Falls back to the id when no display name is set.
            String display = name == null || name.isBlank() ? id : name;
            return isCrew() ? "Tripulacao " + display : "Jogador " + display;
        }

        public String labelEn() {
            String display = name == null || name.isBlank() ? id : name;
            return isCrew() ? "Crew " + display : "Player " + display;
        }
    }

    /**
     * One notice. key decides replacement in queue, and time decides order and trimming.
     */
    private record Activity(String key, String pt, String en, long time) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("key", key);
            tag.m_128359_("pt", pt);
            tag.m_128359_("en", en);
            tag.m_128356_("time", time);
            return tag;
        }

        /**
         * Rejects entries whose texts are both blank. A missing English text copies the Portuguese
         * one, and a missing key becomes "legacy|" plus the time so such entries rarely replace
         * each other.
         */
        private static Activity load(CompoundTag tag) {
            String pt = tag.m_128461_("pt");
            String en = tag.m_128461_("en");
            if (pt.isBlank() && en.isBlank()) {
                return null;
            }
            String key = tag.m_128461_("key");
            if (key.isBlank()) {
                key = "legacy|" + tag.m_128454_("time");
            }
            return new Activity(key, pt, en.isBlank() ? pt : en, tag.m_128454_("time"));
        }
    }
}
