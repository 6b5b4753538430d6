/*
 * Keeps per-island claim scores and owners as world saved data, and decides who owns each island.
 * Scores arrive through addScore: an unowned island goes at once to the first target that reaches
 * the first-claim threshold, while owned islands only change hands during a periodic ownership
 * review. runScheduledMaintenance is the periodic entry point. It reconciles dominion bonuses,
 * then runs the review when its interval has passed (with a warning shortly before), then applies
 * the weekly score decay once per week. Every outcome is announced in chat in each player's
 * language and queued as a bilingual Discord embed. The review timestamps and the decay week key
 * persist with the claims so schedules survive restarts.
 */
package br.com.zalrerix.ompworld.claim;

import br.com.zalrerix.ompworld.OmpDiscordAnnouncements;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.integration.CrewInfo;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class IslandClaimsData extends SavedData {
    private static final String DATA_NAME = "ompworld_island_claims";
    /**
     * Time zone used only by the weekly decay check, which fires on Sunday from 03:00 local time
     * here.
     */
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    private static final long OWNERSHIP_REVIEW_INTERVAL_MS = 120 * 60_000L;
    /**
     * How long before a due review the single warning is sent; with a 120-minute review interval
     * the warning fires once elapsed reaches 115 minutes.
     */
    private static final long OWNERSHIP_REVIEW_WARNING_MS = 5 * 60_000L;
    private static final double WEEKLY_DECAY_KEEP_RATIO = 0.80;
    /**
     * Embed colors for Discord announcements: warning, review started, review with no owner
     * changes, review with changes, and weekly decay.
     */
    private static final int DISCORD_WARNING_COLOR = 0xF1C40F;
    private static final int DISCORD_STARTED_COLOR = 0x3498DB;
    private static final int DISCORD_COMPLETE_COLOR = 0x2ECC71;
    private static final int DISCORD_CHANGED_COLOR = 0xE67E22;
    private static final int DISCORD_DECAY_COLOR = 0x9B59B6;
    /**
     * Claims keyed by island id; only claimable islands are stored here, and maintenance removes
     * entries whose island became unclaimable.
     */
    private final Map<String, IslandClaim> claims = new HashMap<>();
    /**
     * Week key of the last applied decay; comparing against it makes decay run at most once per
     * ISO week.
     */
    private String lastResolutionWeek = "";
    /**
     * Zero means no review has run yet, so the first scheduled maintenance starts a review
     * immediately instead of waiting an interval.
     */
    private long lastOwnershipReviewAtMillis;
    /**
     * Compared against the last review time so only one warning is sent per review cycle.
     */
    private long lastOwnershipReviewWarningAtMillis;

    public static IslandClaimsData get(ServerLevel level) {
        // Fetches the shared instance from the server's saved-data storage under DATA_NAME, using
        // load for existing data and the no-argument constructor otherwise.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(IslandClaimsData::load, IslandClaimsData::new, DATA_NAME);
    }

    /**
     * Rebuilds state from the saved tag; missing keys read as defaults, and if two saved entries
     * share an island id the later one wins in the map.
     */
    public static IslandClaimsData load(CompoundTag tag) {
        IslandClaimsData data = new IslandClaimsData();
        data.lastResolutionWeek = tag.m_128461_("lastResolutionWeek");
        data.lastOwnershipReviewAtMillis = tag.m_128454_("lastOwnershipReviewAtMillis");
        data.lastOwnershipReviewWarningAtMillis = tag.m_128454_("lastOwnershipReviewWarningAtMillis");
        ListTag list = tag.m_128437_("claims", 10);
        for (int i = 0; i < list.size(); i++) {
            IslandClaim claim = IslandClaim.load(list.m_128728_(i));
            data.claims.put(claim.islandId, claim);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("lastResolutionWeek", lastResolutionWeek);
        tag.m_128356_("lastOwnershipReviewAtMillis", lastOwnershipReviewAtMillis);
        tag.m_128356_("lastOwnershipReviewWarningAtMillis", lastOwnershipReviewWarningAtMillis);
        ListTag list = new ListTag();
        claims.values().forEach(claim -> list.add(claim.save()));
        tag.m_128365_("claims", list);
        return tag;
    }

    /**
     * For an unclaimable island a fresh claim is returned without being stored, so anything
     * written to it is discarded; claimable islands get a persistent claim created on first use.
     */
    public IslandClaim getOrCreate(IslandDefinition island) {
        if (!island.claimable()) return new IslandClaim(island.id());
        return claims.computeIfAbsent(island.id(), IslandClaim::new);
    }

    public IslandClaim get(String islandId) {
        return claims.get(islandId);
    }

    /**
     * Only owned claims count as protected; a null position, negative radius or empty map returns
     * false without scanning.
     */
    public boolean isNearAnyProtectedAnchor(BlockPos pos, int radius) {
        if (pos == null || radius < 0 || claims.isEmpty()) return false;
        for (IslandClaim claim : claims.values()) {
            if (claim.hasOwner() && claim.isProtectedNear(pos, radius)) return true;
        }
        return false;
    }

    /**
     * Returns a copy so callers can iterate while scores or ownership change the underlying map.
     */
    public Collection<IslandClaim> allClaims() {
        return new ArrayList<>(claims.values());
    }

    /**
     * Renames a crew across all claims and returns how many claims were touched; state is flagged
     * for saving only when at least one changed.
     */
    public int migrateCrew(String oldCrewName, String newCrewName, UUID captainId) {
        int changed = 0;
        for (IslandClaim claim : claims.values()) {
            if (claim.migrateCrew(oldCrewName, newCrewName, captainId)) changed++;
        }
        if (changed > 0) this.m_77762_();
        return changed;
    }

    /**
     * Crew convenience overload; a null crew or blank crew key is ignored before converting to a
     * crew score target.
     */
    public void addScore(ServerLevel level, IslandDefinition island, CrewInfo crew, double amount) {
        if (crew == null || crew.key().isBlank()) return;
        addScore(level, island, ScoreTarget.crew(crew), amount);
    }

    /**
     * Central scoring path: adds points, records activity, then either alerts the owner of a
     * threat or, for an unowned island, grants ownership the moment the threshold is reached.
     */
    public void addScore(ServerLevel level, IslandDefinition island, ScoreTarget target, double amount) {
        if (!IslandAccess.claimsEnabled(level)) return;
        // Rejects unclaimable islands, blank targets and non-positive amounts, so scores only ever
        // grow here.
        if (!island.claimable() || target == null || target.id().isBlank() || amount <= 0D) return;
        IslandClaim claim = getOrCreate(island);
        double score = claim.addScore(target, amount);
        IslandActivityData activity = IslandActivityData.get(level);
        activity.recordScore(level, island, claim, target, amount, score);
        // Owned islands never transfer here; the threat alert gets the challenger score and the
        // score needed, and the actual transfer waits for the review.
        if (claim.hasOwner()) {
            double requiredScore = requiredTransferScore(claim);
            IslandDominionBonusData.get(level).maybeAlertThreat(level, claim, target, score, requiredScore, island.displayName());
        } else if (score >= WorldGameplaySettings.active().firstClaimPoints()) {
            claim.setOwner(target);
            activity.recordConquest(level, island.id(), island.displayName(), target);
            broadcast(level, ChatFormatting.GOLD,
                    target.label() + " conquistou " + island.displayName() + " com " + format(score) + " pontos.",
                    englishLabel(target.label()) + " conquered " + englishIsland(island.displayName()) + " with " + format(score) + " points.");
            IslandDominionBonusData.get(level).reconcileClaim(level, claim);
        }
        this.m_77762_();
    }

    /**
     * Removes one target's scores from every claim and re-syncs dominion bonuses for each affected
     * claim; returns the number of claims changed.
     */
    public int removeScoreTarget(ServerLevel level, ScoreTarget target) {
        if (!IslandAccess.claimsEnabled(level)) return 0;
        if (target == null || target.id().isBlank()) return 0;
        int changed = 0;
        for (IslandClaim claim : claims.values()) {
            if (claim.removeScoreTarget(target)) {
                changed++;
                IslandDominionBonusData.get(level).reconcileClaim(level, claim);
            }
        }
        if (changed > 0) this.m_77762_();
        return changed;
    }

    /**
     * Each step gates itself, so this can be called repeatedly; reconciliation runs every call,
     * review and decay only when due.
     */
    public void runScheduledMaintenance(ServerLevel level) {
        if (!IslandAccess.claimsEnabled(level)) return;
        IslandDominionBonusData.get(level).reconcileClaims(level, claims.values());
        resolveOwnershipIfDue(level);
        decayWeeklyIfDue(level);
    }

    /**
     * Runs a review now and resets the review timer, so the next scheduled review comes a full
     * interval later; when claims are disabled it returns an empty summary that still reports the
     * tracked claim count.
     */
    public ReviewSummary forceOwnershipReview(ServerLevel level) {
        if (!IslandAccess.claimsEnabled(level)) return new ReviewSummary(0, 0, 0, claims.size(), List.of(), List.of());
        lastOwnershipReviewAtMillis = System.currentTimeMillis();
        broadcastOwnershipReviewStart(level);
        ReviewSummary summary = resolveOwnership(level);
        broadcastReviewSummary(level, summary);
        this.m_77762_();
        return summary;
    }

    private void resolveOwnershipIfDue(ServerLevel level) {
        long now = System.currentTimeMillis();
        // A nonzero last-review time means the interval applies; elapsed is compared against the
        // configured minutes converted to milliseconds.
        if (lastOwnershipReviewAtMillis > 0L) {
            long elapsed = now - lastOwnershipReviewAtMillis;
            if (elapsed < WorldGameplaySettings.forLevel(level).reviewMinutes() * 60_000L) {
                maybeBroadcastOwnershipReviewWarning(level, now, elapsed);
                return;
            }
        }
        // The timestamp is set before resolving, so the warning check in the next cycle compares
        // against this review.
        lastOwnershipReviewAtMillis = now;
        broadcastOwnershipReviewStart(level);
        ReviewSummary summary = resolveOwnership(level);
        broadcastReviewSummary(level, summary);
        this.m_77762_();
    }

    private void maybeBroadcastOwnershipReviewWarning(ServerLevel level, long now, long elapsed) {
        // Remaining time until the next review; the warning fires only inside the last five
        // minutes and only if no warning was sent since the last review.
        long remaining = WorldGameplaySettings.forLevel(level).reviewMinutes() * 60_000L - elapsed;
        if (remaining <= OWNERSHIP_REVIEW_WARNING_MS && lastOwnershipReviewWarningAtMillis < lastOwnershipReviewAtMillis) {
            // Setting this past lastOwnershipReviewAtMillis blocks further warnings until another
            // review updates that time.
            lastOwnershipReviewWarningAtMillis = now;
            broadcast(level, ChatFormatting.YELLOW,
                    "Revisao de lealdade das ilhas em breve. Pontuacao e donos serao avaliados.",
                    "Island loyalty review soon. Scores and owners will be checked.");
            queueReviewWarning();
            this.m_77762_();
        }
    }

    private void decayWeeklyIfDue(ServerLevel level) {
        int decayPercent = WorldGameplaySettings.forLevel(level).weeklyDecayPercent();
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        // Runs only on Sunday from 03:00 onward in ZONE; the week-key check below keeps later
        // Sunday calls from repeating it.
        if (now.getDayOfWeek() != DayOfWeek.SUNDAY || now.getHour() < 3) return;
        String week = weekKey(now.toLocalDate());
        if (week.equals(lastResolutionWeek)) return;
        // Drops claims whose catalog island is unclaimable; ids missing from the catalog are kept.
        claims.entrySet().removeIf(entry -> UniqueIslandCatalog.byId(entry.getKey()).map(island -> !island.claimable()).orElse(false));
        for (IslandClaim claim : claims.values()) {
            // Each score is multiplied by the keep factor: with a 20 percent decay the factor is
            // 0.80, so 200 points become 160.
            claim.decayScores(1.0 - (WorldGameplaySettings.forLevel(level).weeklyDecayPercent() / 100.0));
        }
        // Recorded before announcing so the rest of this week sees the decay as done.
        lastResolutionWeek = week;
        broadcast(level, ChatFormatting.LIGHT_PURPLE,
                "Decay semanal de pontuacao das ilhas aplicado: " + decayPercent + "%.",
                "Weekly island score decay applied: " + decayPercent + "%.");
        OmpDiscordAnnouncements.queueEmbed(
                DISCORD_DECAY_COLOR,
                "[Ilhas] Decay semanal | Weekly decay",
                "**PT-BR**\n"
                        + "- Decay semanal de pontuacao das ilhas aplicado: **" + decayPercent + "%**.\n"
                        + "- Blocos pontuados e cooldowns de abate foram limpos.\n\n"
                        + "**EN-US**\n"
                        + "- Weekly island score decay applied: **" + decayPercent + "%**.\n"
                        + "- Scored blocks and kill cooldowns were cleared."
        );
        this.m_77762_();
    }

    /**
     * Review pass: maps ids to current geography, drops claims on known unclaimable islands,
     * resolves each claim, and records, announces and reconciles every owner change.
     */
    private ReviewSummary resolveOwnership(ServerLevel level) {
        Map<String, IslandDefinition> islandsById = new HashMap<>();
        for (IslandDefinition island : OnePieceGeography.allClaimIslands(level.m_7328_())) islandsById.put(island.id(), island);
        // Unlike the decay pass, this uses world geography; ids not found there are kept and later
        // shown with a masked name.
        claims.entrySet().removeIf(entry -> { IslandDefinition island = islandsById.get(entry.getKey()); return island != null && !island.claimable(); });
        int conquered = 0;
        int transferred = 0;
        int changedClaims = 0;
        List<String> conqueredIslands = new ArrayList<>();
        List<String> transferredIslands = new ArrayList<>();
        for (IslandClaim claim : claims.values()) {
            // Snapshot taken before resolving so the activity log gets both the previous and the
            // new owner.
            IslandActivityData.OwnerSnapshot previousOwner = IslandActivityData.OwnerSnapshot.of(claim);
            OwnershipResult result = resolveOwnership(claim);
            if (result == OwnershipResult.NONE) continue;
            // Counts only claims whose owner changed, so it always equals conquered + transferred.
            changedClaims++;
            IslandDefinition island = islandsById.get(claim.islandId);
            String islandName = island == null ? maskedIslandId(claim.islandId) : island.displayName();
            IslandActivityData.get(level).recordOwnershipChange(level, claim.islandId, islandName, previousOwner, IslandActivityData.OwnerSnapshot.of(claim));
            if (result == OwnershipResult.CONQUERED) {
                conquered++;
                conqueredIslands.add(islandName);
                broadcast(level, ChatFormatting.GOLD,
                        claim.ownerLabel() + " conquistou " + islandName + " na revisao de ilhas.",
                        englishLabel(claim.ownerLabel()) + " conquered " + englishIsland(islandName) + " during island review.");
            } else if (result == OwnershipResult.TRANSFERRED) {
                transferred++;
                transferredIslands.add(islandName);
                broadcast(level, ChatFormatting.RED,
                        claim.ownerLabel() + " tomou " + islandName + " na revisao de ilhas.",
                        englishLabel(claim.ownerLabel()) + " took " + englishIsland(islandName) + " during island review.");
            }
            IslandDominionBonusData.get(level).reconcileClaim(level, claim);
        }
        // Lists are copied immutably so the summary cannot change after it is returned.
        return new ReviewSummary(conquered, transferred, changedClaims, claims.size(), List.copyOf(conqueredIslands), List.copyOf(transferredIslands));
    }

    /**
     * Decides one claim's outcome from the first entry of topScores; an empty score table never
     * changes ownership.
     */
    private OwnershipResult resolveOwnership(IslandClaim claim) {
        List<Map.Entry<String, Double>> top = claim.topScores();
        if (top.isEmpty()) return OwnershipResult.NONE;
        Map.Entry<String, Double> winner = top.get(0);
        if (!claim.hasOwner()) {
            // An unowned island needs the first-claim threshold; below it the claim stays unowned.
            if (winner.getValue() < WorldGameplaySettings.active().firstClaimPoints()) return OwnershipResult.NONE;
            claim.setOwnerFromScore(winner.getKey());
            return OwnershipResult.CONQUERED;
        }
        // Owner key and winner key are compared after normalizing the winner key, so a leading
        // owner never transfers to itself.
        if (claim.ownerKey().equals(IslandClaim.normalizeScoreKey(winner.getKey()))) return OwnershipResult.NONE;
        if (winner.getValue() < WorldGameplaySettings.active().conquestMinimumPoints()) return OwnershipResult.NONE;
        // Example: with a minimum of 50 and an advantage of 1.5, an owner holding 80 sets the bar
        // at 120; a challenger at 119 fails and one at 120 takes the island.
        if (winner.getValue() >= requiredTransferScore(claim)) {
            claim.setOwnerFromScore(winner.getKey());
            return OwnershipResult.TRANSFERRED;
        }
        return OwnershipResult.NONE;
    }

    /**
     * Fallback display name from the id prefix, used when the island is not found in the current
     * geography; any other id shows as Unknown Island.
     */
    private String maskedIslandId(String islandId) {
        if (islandId == null || islandId.isBlank()) return "Unknown Island";
        String lower = islandId.toLowerCase(Locale.ROOT);
        if (lower.startsWith("north_blue_")) return "North Blue Island";
        if (lower.startsWith("south_blue_")) return "South Blue Island";
        if (lower.startsWith("east_blue_")) return "East Blue Island";
        if (lower.startsWith("west_blue_")) return "West Blue Island";
        if (lower.startsWith("grand_line_")) return "Grand Line Island";
        return "Unknown Island";
    }

    private double requiredTransferScore(IslandClaim claim) {
        // An owner without a score entry counts as zero, which leaves the bar at the conquest
        // minimum.
        double currentOwnerScore = claim.scores.getOrDefault(claim.ownerKey(), 0D);
        return Math.max(WorldGameplaySettings.active().conquestMinimumPoints(), currentOwnerScore * WorldGameplaySettings.active().conquestAdvantage());
    }

    /**
     * Key is the ISO week-based year, "-W" and the unpadded week number, so days around New Year
     * fall into the ISO week they belong to.
     */
    private String weekKey(LocalDate date) {
        WeekFields fields = WeekFields.ISO;
        return date.get(fields.weekBasedYear()) + "-W" + date.get(fields.weekOfWeekBasedYear());
    }

    private void broadcastReviewSummary(ServerLevel level, ReviewSummary summary) {
        // Gold when any owner changed, green for a quiet review; the same summary is also queued
        // for Discord.
        ChatFormatting color = summary.changedClaims() > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        broadcast(level, color,
                "Revisao de ilhas concluida: " + summary.conquered() + " conquistas, " + summary.transferred() + " transferencias, "
                        + summary.changedClaims() + " mudancas, " + summary.totalClaims() + " claims monitorados.",
                "Island review complete: " + summary.conquered() + " conquests, " + summary.transferred() + " transfers, "
                        + summary.changedClaims() + " changes, " + summary.totalClaims() + " tracked claims.");
        queueReviewSummary(summary);
    }

    private void broadcastOwnershipReviewStart(ServerLevel level) {
        broadcast(level, ChatFormatting.AQUA,
                "Revisao de lealdade das ilhas iniciada. Pontuacao e donos serao avaliados agora.",
                "Island loyalty review started. Scores and owners are being checked now.");
        OmpDiscordAnnouncements.queueEmbed(
                DISCORD_STARTED_COLOR,
                "[Ilhas] Analise iniciada | Island review started",
                "**PT-BR**\n"
                        + "- A analise automatica de lealdade das ilhas comecou agora.\n"
                        + "- Pontuacao de dominio, donos atuais e possiveis transferencias serao avaliados.\n\n"
                        + "**EN-US**\n"
                        + "- The automatic island loyalty review has started.\n"
                        + "- Control scores, current owners and possible transfers will be checked."
        );
    }

    /**
     * Default yellow overload.
     */
    private void broadcast(ServerLevel level, String pt, String en) {
        broadcast(level, ChatFormatting.YELLOW, pt, en);
    }

    /**
     * Sends to every online player; each gets the Portuguese or English text chosen for that
     * player by OmpMessages.text.
     */
    private void broadcast(ServerLevel level, ChatFormatting color, String pt, String en) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            player.m_213846_(islandComponent(player, color, pt, en));
        }
    }

    /**
     * A bold gold "[Ilhas]" prefix followed by the localized message in the requested color.
     */
    private Component islandComponent(ServerPlayer player, ChatFormatting color, String pt, String en) {
        return Component.m_237113_("[Ilhas] ").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(OmpMessages.text(player, pt, en)).m_130940_(color));
    }

    private void queueReviewWarning() {
        OmpDiscordAnnouncements.queueEmbed(
                DISCORD_WARNING_COLOR,
                "[Ilhas] Analise em 5 min | Island review in 5 min",
                "**PT-BR**\n"
                        + "- A revisao de lealdade das ilhas comeca em breve.\n"
                        + "- Pontuacao de dominio e donos serao conferidos.\n"
                        + "- Prepare sua tripulacao se estiver disputando territorio.\n\n"
                        + "**EN-US**\n"
                        + "- The island loyalty review starts soon.\n"
                        + "- Control scores and owners will be checked.\n"
                        + "- Prepare your crew if you are contesting territory."
        );
    }

    private void queueReviewSummary(ReviewSummary summary) {
        // Same change-based color choice as the chat summary; the next-review minutes come from
        // the active settings.
        int color = summary.changedClaims() > 0 ? DISCORD_CHANGED_COLOR : DISCORD_COMPLETE_COLOR;
        OmpDiscordAnnouncements.queueEmbed(
                color,
                "[Ilhas] Status da analise | Island review status",
                "**PT-BR**\n"
                        + "- Status: analise automatica concluida.\n"
                        + "- Claims monitorados: **" + summary.totalClaims() + "**\n"
                        + "- Ilhas com mudanca de dono: **" + summary.changedClaims() + "**\n"
                        + "- Novas conquistas: **" + summary.conquered() + "** " + formatIslandList(summary.conqueredIslands(), false) + "\n"
                        + "- Transferencias: **" + summary.transferred() + "** " + formatIslandList(summary.transferredIslands(), false) + "\n"
                        + "- Proxima analise: em aproximadamente **" + WorldGameplaySettings.active().reviewMinutes() + " minutos**.\n\n"
                        + "**EN-US**\n"
                        + "- Status: automatic review complete.\n"
                        + "- Tracked claims: **" + summary.totalClaims() + "**\n"
                        + "- Islands with owner changes: **" + summary.changedClaims() + "**\n"
                        + "- New conquests: **" + summary.conquered() + "** " + formatIslandList(summary.conqueredIslands(), true) + "\n"
                        + "- Transfers: **" + summary.transferred() + "** " + formatIslandList(summary.transferredIslands(), true) + "\n"
                        + "- Next review: in about **" + WorldGameplaySettings.active().reviewMinutes() + " minutes**."
        );
    }

    /**
     * Shows at most five names and then a count of the rest: seven islands give five names and "
     * +2".
     */
    private String formatIslandList(List<String> islands, boolean english) {
        if (islands.isEmpty()) return english ? "(none)" : "(nenhuma)";
        int limit = Math.min(5, islands.size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            String name = islands.get(i);
            names.add(english ? englishIsland(name) : name);
        }
        String suffix = islands.size() > limit ? " +" + (islands.size() - limit) : "";
        return "(" + String.join(", ", names) + suffix + ")";
    }

    /**
     * Maps Portuguese labels to English: "sem dono" in any case and blank labels become Unclaimed,
     * known prefixes are swapped, anything else is returned unchanged.
     */
    private String englishLabel(String label) {
        if (label == null || label.isBlank() || "sem dono".equalsIgnoreCase(label)) return "Unclaimed";
        if (label.startsWith("Tripulacao ")) return "Crew " + label.substring("Tripulacao ".length());
        if (label.startsWith("Jogador ")) return "Player " + label.substring("Jogador ".length());
        return label;
    }

    /**
     * Only the "Ilha " prefix is translated; other names, including null, pass through unchanged.
     */
    private String englishIsland(String name) {
        if (name != null && name.startsWith("Ilha ")) return "Island " + name.substring("Ilha ".length());
        return name;
    }

    /**
     * Locale.US forces a dot decimal separator and two places, so 105.5 prints as "105.50".
     */
    private String format(double value) { return String.format(Locale.US, "%.2f", value); }

    /**
     * Per-claim outcome of resolveOwnership; only CONQUERED and TRANSFERRED count as changes.
     */
    private enum OwnershipResult { NONE, CONQUERED, TRANSFERRED }

    /**
     * Counts of one review plus the conquered and transferred island names; totalClaims is
     * measured after unclaimable claims were dropped.
     */
    public record ReviewSummary(int conquered, int transferred, int changedClaims, int totalClaims, List<String> conqueredIslands, List<String> transferredIslands) {}
}
