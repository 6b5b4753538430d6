/*
 * Registers one fruit command under four root names and implements its actions against two stores.
 * UniqueFruitData is the per-level lock table of which owner holds each fruit, with lives and
 * timestamps; OneFruitWorldData is the mod's own entry list with statuses such as IN_USE and LOST.
 * Player branches list locks page by page, while the admin branch edits lives, gives, takes, lists
 * reservations and reloads. Each mutating action changes the lock table first, then mirrors the
 * result into OneFruitWorldData and broadcasts a bilingual message, so the two stores stay in
 * step. reload rebuilds the lock table from online players, IN_USE entries and recently seen
 * offline locks.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.OmpDiscordAnnouncements;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.fruit.UniqueFruitData;
import br.com.zalrerix.ompworld.fruit.UniqueFruitPlayerActions;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Static-only holder of the command tree and its handlers; it keeps no mutable state of its own,
 * so all persistent changes go through UniqueFruitData and OneFruitWorldData.
 */
public final class FruitCommands {
    /**
     * Rows per page for both list and listReservations. With 23 rows, pages = (23 + 9) / 10 = 3,
     * and the last page shows rows 20 to 22.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000. reload drops an offline
     * lock whose owner was last seen at least this long ago.
     */
    private static final long INACTIVITY_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    /**
     * Shows acquisition, last-seen and update times as day/month/year hours:minutes in the fixed
     * zone above, whatever the server's default zone is.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZONE);
    /**
     * Extra names accepted as the fruit argument. parseFruit checks them before any registry
     * lookup, so every one resolves to the same gomu_gomu_no_mi id. Keys must be lower case
     * because the argument is lowered before the lookup.
     */
    private static final Map<String, ResourceLocation> FRUIT_ALIASES = Map.ofEntries(
            Map.entry("nika", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")),
            Map.entry("gear5", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")),
            Map.entry("gear_fifth", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")),
            Map.entry("hito_nika", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")),
            Map.entry("hito_hito_nika", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")),
            Map.entry("hito_hito_no_mi_nika", new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")));

    private FruitCommands() {}

    /**
     * Registers the same tree four times, so each root name offers identical subcommands. The
     * next-page hints in list and listReservations always cite the /frutas or /fruits forms.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root("fruit"));
        dispatcher.register(root("fruta"));
        dispatcher.register(root("frutas"));
        dispatcher.register(root("fruits"));
    }

    /**
     * The bare root lists page 1 to any source passing the requires check, which needs both the
     * IslandAccess world test and the mmnmRules setting for the source's m_81372_() value. The
     * admin literal adds a second requirement, m_6761_(2), on top of those, so admins still need
     * the world conditions. Paired literals such as vida and life, or reservas and reservations,
     * map to identical subtrees.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        return Commands.m_82127_(name)
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()) && WorldGameplaySettings.forLevel(source.m_81372_()).mmnmRules())
                .executes(context -> list(context, 1, false))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1)).executes(context -> list(context, IntegerArgumentType.getInteger(context, "page"), false)))
                .then(Commands.m_82127_("admin")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> list(context, 1, true))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1)).executes(context -> list(context, IntegerArgumentType.getInteger(context, "page"), true)))
                        .then(lifeRoot("vida"))
                        .then(lifeRoot("life"))
                        .then(giveRoot("dar"))
                        .then(giveRoot("give"))
                        .then(takeRoot("tirar"))
                        .then(takeRoot("take"))
                        .then(takeRoot("remove"))
                        .then(reservationRoot("reservas"))
                        .then(reservationRoot("reservations"))
                        .then(Commands.m_82127_("reload")
                                .executes(FruitCommands::reload))
                        .then(Commands.m_82127_("recarregar")
                                .executes(FruitCommands::reload)));
    }

    /**
     * set and add accept 1 to 3 and require the amount. remove and tirar may omit it, which
     * subtracts one. add passes a positive delta and remove a negative one to changeLives, which
     * clamps the result or releases the fruit. Only the removing branches suggest just active
     * fruits, since they only act on existing locks.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> lifeRoot(String name) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestFruitIds)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> setLives(context, IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestFruitIds)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> changeLives(context, IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestActiveFruitIds)
                                .executes(context -> changeLives(context, -1))
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> changeLives(context, -IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("tirar")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestActiveFruitIds)
                                .executes(context -> changeLives(context, -1))
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 3))
                                        .executes(context -> changeLives(context, -IntegerArgumentType.getInteger(context, "amount"))))));
    }

    /**
     * A player selector then a fruit word; giveFruit reads the player back with m_91474_ under the
     * same argument name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> giveRoot(String name) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestFruitIds)
                                .executes(FruitCommands::giveFruit)));
    }

    /**
     * Two target kinds: player or jogador frees whatever the chosen player holds, while fruit or
     * fruta releases one fruit by id whoever holds it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> takeRoot(String name) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("player")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(FruitCommands::takePlayerFruit)))
                .then(Commands.m_82127_("jogador")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(FruitCommands::takePlayerFruit)))
                .then(Commands.m_82127_("fruit")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestActiveFruitIds)
                                .executes(FruitCommands::takeFruitLock)))
                .then(Commands.m_82127_("fruta")
                        .then(Commands.m_82129_("fruit", StringArgumentType.word())
                                .suggests(FruitCommands::suggestActiveFruitIds)
                                .executes(FruitCommands::takeFruitLock)));
    }

    /**
     * Paged like the public list, but the rows come from the mod's entries rather than the lock
     * table.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reservationRoot(String name) {
        return Commands.m_82127_(name)
                .executes(context -> listReservations(context, 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(context -> listReservations(context, IntegerArgumentType.getInteger(context, "page"))));
    }

    /**
     * Sorts all locks by display name, then owner name (see sortKey), so the split into pages
     * stays stable between calls. A requested page past the end is clamped to the last page: page
     * 9 with 23 locks shows page 3. Returns the total lock count, or 0 when the table is empty.
     * The admin flag selects the longer adminLine format.
     */
    private static int list(CommandContext<CommandSourceStack> context, int requestedPage, boolean admin) {
        List<UniqueFruitData.FruitLock> locks = UniqueFruitData.get(context.getSource().m_81372_()).locks().stream()
                .sorted(Comparator.comparing(FruitCommands::sortKey))
                .toList();
        if (locks.isEmpty()) {
            send(context, "Nenhuma fruta esta registrada em uso.", "No fruit is currently registered as in use.");
            return 0;
        }

        // Ceiling division: 10 locks give 1 page, 11 give 2.
        int totalPages = Math.max(1, (locks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(requestedPage, totalPages);
        // Because the page is clamped, start is always below the list size. Page 3 of 23 locks
        // gives start 20 and end 23.
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, locks.size());

        send(context, "Frutas em uso (" + locks.size() + ") - pagina " + page + "/" + totalPages + ":",
                "Fruits in use (" + locks.size() + ") - page " + page + "/" + totalPages + ":");
        // Each row is built in both languages, and send picks one for the sender.
        for (UniqueFruitData.FruitLock lock : locks.subList(start, end)) {
            send(context, admin ? adminLine(lock, false) : playerLine(lock, false), admin ? adminLine(lock, true) : playerLine(lock, true));
        }
        if (page < totalPages) {
            send(context, "Use /frutas " + (page + 1) + " para ver a proxima pagina.",
                    "Use /fruits " + (page + 1) + " to see the next page.");
        }
        return locks.size();
    }

    /**
     * Shows entries the mod tracks that the lock table does not: LOST entries are dropped, and so
     * is any entry whose key already has a lock. What remains is every other entry whatever its
     * status. Paging and clamping match list, and the return value is the filtered count.
     */
    private static int listReservations(CommandContext<CommandSourceStack> context, int requestedPage) {
        UniqueFruitData data = UniqueFruitData.get(context.getSource().m_81372_());
        List<OneFruitEntry> entries = OneFruitWorldData.get().getOneFruitEntries().stream()
                .filter(entry -> entry.getStatus() != OneFruitEntry.Status.LOST)
                .filter(entry -> data.lock(entry.getKey()).isEmpty())
                .sorted(Comparator.comparing(FruitCommands::reservationSortKey))
                .toList();
        if (entries.isEmpty()) {
            send(context, "Nenhuma reserva nativa fora do /fruits ativo.",
                    "No native reservation outside the active /fruits list.");
            return 0;
        }

        int totalPages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(requestedPage, totalPages);
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, entries.size());

        send(context, "Reservas nativas (" + entries.size() + ") - pagina " + page + "/" + totalPages + ":",
                "Native reservations (" + entries.size() + ") - page " + page + "/" + totalPages + ":");
        for (OneFruitEntry entry : entries.subList(start, end)) {
            send(context, reservationLine(context.getSource().m_81377_(), entry, false),
                    reservationLine(context.getSource().m_81377_(), entry, true));
        }
        if (page < totalPages) {
            send(context, "Use /frutas admin reservas " + (page + 1) + " para ver a proxima pagina.",
                    "Use /fruits admin reservations " + (page + 1) + " to see the next page.");
        }
        return entries.size();
    }

    /**
     * Overwrites the life count of a locked fruit through UniqueFruitData.setLives, which yields
     * empty when no lock exists, and then reports the fruit as not in use. On success the mod
     * entry is reasserted as IN_USE by the lock's owner, and every online player is told.
     * changeLives also ends here with a clamped value, so the fruit argument is parsed again from
     * the same context.
     */
    private static int setLives(CommandContext<CommandSourceStack> context, int lives) {
        ResourceLocation fruitId = parseFruit(context);
        if (fruitId == null) {
            return 0;
        }
        UniqueFruitData data = UniqueFruitData.get(context.getSource().m_81372_());
        UniqueFruitData.FruitLock updated = data.setLives(fruitId, lives).orElse(null);
        if (updated == null) {
            send(context, "Fruta nao esta registrada em uso: " + fruitId + ".", "Fruit is not registered as in use: " + fruitId + ".");
            return 0;
        }
        // Reasserting IN_USE with the lock's owner keeps the mod record aligned even if its status
        // had drifted.
        OneFruitWorldData.get().updateOneFruit(fruitId, updated.owner(), OneFruitEntry.Status.IN_USE, "OMP admin set lives");
        broadcast(context.getSource().m_81377_(), "[Frutas] Admin ajustou vidas da " + fruitName(fruitId) + " de "
                + updated.ownerName() + " para " + updated.livesRemaining() + "/3.",
                "[Fruits] Admin set lives for " + fruitName(fruitId) + " from " + updated.ownerName() + " to "
                        + updated.livesRemaining() + "/3.");
        return 1;
    }

    /**
     * Adds delta to the current lives. A result of zero or less releases the fruit entirely;
     * otherwise the value is capped at DEFAULT_FRUIT_LIVES and written through setLives. Example:
     * with 2 lives, removing 2 gives 0 and the fruit is freed; adding 3 gives 5, which is capped
     * to the default.
     */
    private static int changeLives(CommandContext<CommandSourceStack> context, int delta) {
        ResourceLocation fruitId = parseFruit(context);
        if (fruitId == null) {
            return 0;
        }
        UniqueFruitData data = UniqueFruitData.get(context.getSource().m_81372_());
        UniqueFruitData.FruitLock lock = data.lock(fruitId).orElse(null);
        if (lock == null) {
            send(context, "Fruta nao esta registrada em uso: " + fruitId + ".", "Fruit is not registered as in use: " + fruitId + ".");
            return 0;
        }
        int next = lock.livesRemaining() + delta;
        if (next <= 0) {
            return releaseFruit(context, data, fruitId, "OMP admin removed all lives",
                    "[Frutas] " + fruitName(fruitId) + " foi liberada por admin ao zerar as vidas. Agora pode ser comida por outro jogador.",
                    "[Fruits] " + fruitName(fruitId) + " was released by an admin after its lives reached zero. Another player can eat it now.");
        }
        return setLives(context, Math.min(UniqueFruitData.DEFAULT_FRUIT_LIVES, next));
    }

    /**
     * Moves a fruit to a player in a fixed order. It drops any lock on that fruit, then strips the
     * fruit from a different previous owner and marks it LOST. It releases every lock the target
     * holds, marking each LOST, clears the target's fruit, and applies the new one. The new lock
     * is recorded and the entry set IN_USE only after applyFruit succeeds. If applying fails, the
     * releases above stay in effect and nothing new is recorded.
     */
    private static int giveFruit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        ResourceLocation fruitId = parseFruit(context);
        if (fruitId == null) {
            return 0;
        }
        // Rejects ids that parse but name no registered fruit, before any state is changed.
        if (UniqueFruitPlayerActions.fruitById(fruitId).isEmpty()) {
            send(context, "Id nao e uma Akuma no Mi registrada: " + fruitId + ".", "Id is not a registered Devil Fruit: " + fruitId + ".");
            return 0;
        }
        UniqueFruitData data = UniqueFruitData.get(context.getSource().m_81372_());
        UniqueFruitData.FruitLock previousLock = data.releaseAny(fruitId).orElse(null);
        // When the target already owned this fruit, this step skips the LOST marking; the target's
        // own clearing happens further down.
        if (previousLock != null && !previousLock.owner().equals(target.m_20148_())) {
            // When m_11259_ gives null for the old owner, the item-side removal is skipped but the
            // entry is still marked LOST.
            ServerPlayer previousPlayer = context.getSource().m_81377_().m_6846_().m_11259_(previousLock.owner());
            if (previousPlayer != null) {
                UniqueFruitPlayerActions.removeFruit(previousPlayer, fruitId);
            }
            OneFruitWorldData.get().lostOneFruit(fruitId, previousPlayer, "OMP admin reassigned fruit");
        }
        // releaseOwnerLocks returns every lock it dropped for this UUID, so a target holding some
        // other fruit loses it; this keeps one fruit per owner.
        for (UniqueFruitData.FruitLock removed : data.releaseOwnerLocks(target.m_20148_())) {
            ResourceLocation removedFruit = new ResourceLocation(removed.fruitId());
            OneFruitWorldData.get().lostOneFruit(removedFruit, target, "OMP admin replaced player fruit");
        }
        // Passes null instead of a specific id, as takePlayerFruit does, so the target's fruit
        // state is cleared before applyFruit runs.
        UniqueFruitPlayerActions.removeFruit(target, null);
        if (!UniqueFruitPlayerActions.applyFruit(target, fruitId)) {
            send(context, "Nao foi possivel aplicar a fruta no player agora.", "Could not apply the fruit to the player right now.");
            return 0;
        }
        // One timestamp for the new lock, passed to the four-argument record.
        long now = System.currentTimeMillis();
        data.record(fruitId, target.m_20148_(), target.m_36316_().getName(), now);
        OneFruitWorldData.get().updateOneFruit(fruitId, target.m_20148_(), OneFruitEntry.Status.IN_USE, "OMP admin gave fruit");
        broadcast(context.getSource().m_81377_(), "[Frutas] Admin colocou a " + fruitName(fruitId) + " em "
                + target.m_36316_().getName() + ". Vidas: 3/3.",
                "[Fruits] Admin gave " + fruitName(fruitId) + " to " + target.m_36316_().getName() + ". Lives: 3/3.");
        return 1;
    }

    /**
     * Frees everything a player holds. It releases all their locks, marks their actual current
     * fruit LOST, then marks LOST each released lock for a different fruit, so a fruit both held
     * and locked is marked only once. It fails only when no lock was released and removeFruit
     * reported nothing removed.
     */
    private static int takePlayerFruit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        UniqueFruitData data = UniqueFruitData.get(context.getSource().m_81372_());
        List<UniqueFruitData.FruitLock> removed = data.releaseOwnerLocks(target.m_20148_());
        Optional<ResourceLocation> current = UniqueFruitPlayerActions.currentFruit(target);
        current.ifPresent(fruit -> OneFruitWorldData.get().lostOneFruit(fruit, target, "OMP admin removed player fruit"));
        for (UniqueFruitData.FruitLock lock : removed) {
            ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
            // Skips the fruit already marked LOST above, avoiding a second lostOneFruit call for
            // it.
            if (current.isEmpty() || !current.get().equals(fruitId)) {
                OneFruitWorldData.get().lostOneFruit(fruitId, target, "OMP admin removed player lock");
            }
        }
        boolean removedFromPlayer = UniqueFruitPlayerActions.removeFruit(target, null);
        // removeFruit runs before this check so its result counts. A player with an active fruit
        // but no lock still succeeds.
        if (removed.isEmpty() && !removedFromPlayer) {
            send(context, target.m_36316_().getName() + " nao tem fruta registrada ou ativa.",
                    target.m_36316_().getName() + " has no registered or active fruit.");
            return 0;
        }
        broadcast(context.getSource().m_81377_(),
                "[Frutas] Admin removeu a fruta de " + target.m_36316_().getName()
                        + ". Agora a fruta pode ser comida por outro jogador.",
                "[Fruits] Admin removed " + target.m_36316_().getName() + "'s fruit. Another player can eat it now.");
        return 1;
    }

    /**
     * Resolves the argument and hands off to releaseFruit with the plain release wording.
     */
    private static int takeFruitLock(CommandContext<CommandSourceStack> context) {
        ResourceLocation fruitId = parseFruit(context);
        if (fruitId == null) {
            return 0;
        }
        return releaseFruit(context, UniqueFruitData.get(context.getSource().m_81372_()), fruitId, "OMP admin removed fruit lock",
                "[Frutas] " + fruitName(fruitId) + " foi liberada por admin. Agora pode ser comida por outro jogador.",
                "[Fruits] " + fruitName(fruitId) + " was released by an admin. Another player can eat it now.");
    }

    /**
     * Shared by takeFruitLock and changeLives. It drops the lock whoever owns it, strips the fruit
     * from that owner only if m_11259_ returns them, marks the entry LOST with the given reason
     * and broadcasts the supplied texts. With no lock it reports that and returns 0 without side
     * effects.
     */
    private static int releaseFruit(CommandContext<CommandSourceStack> context, UniqueFruitData data, ResourceLocation fruitId, String reason,
                                    String pt, String en) {
        UniqueFruitData.FruitLock lock = data.releaseAny(fruitId).orElse(null);
        if (lock == null) {
            send(context, "Fruta nao esta registrada em uso: " + fruitId + ".", "Fruit is not registered as in use: " + fruitId + ".");
            return 0;
        }
        ServerPlayer owner = context.getSource().m_81377_().m_6846_().m_11259_(lock.owner());
        if (owner != null) {
            UniqueFruitPlayerActions.removeFruit(owner, fruitId);
        }
        OneFruitWorldData.get().lostOneFruit(fruitId, owner, reason);
        broadcast(context.getSource().m_81377_(), pt, en);
        return 1;
    }

    /**
     * Rebuilds the lock table in ordered passes using one timestamp. Online players are split into
     * holders and non-holders. Each mod IN_USE entry is imported if its owner is offline or holds
     * that same fruit, and marked LOST otherwise. Online holders then override, remaining locks
     * survive only for recently seen offline owners, and all survivors are recorded before
     * duplicate owners are trimmed. Returns the number of active fruits.
     */
    private static int reload(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().m_81377_();
        // Unlike the other handlers, the lock data here comes from server.m_129783_() rather than
        // the command source's m_81372_().
        ServerLevel level = server.m_129783_();
        UniqueFruitData data = UniqueFruitData.get(level);
        long now = System.currentTimeMillis();
        // Players with no fruit go in a separate set, because a missing map value alone cannot
        // tell them apart from offline owners.
        Map<UUID, ResourceLocation> onlineCurrent = new HashMap<>();
        Set<UUID> onlineWithoutFruit = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Optional<ResourceLocation> current = UniqueFruitPlayerActions.currentFruit(player);
            if (current.isPresent()) {
                onlineCurrent.put(player.m_20148_(), current.get());
            } else {
                onlineWithoutFruit.add(player.m_20148_());
            }
        }

        // Import Mine Mine no Mi IN_USE entries, dropping those contradicted by an online player's actual fruit.
        Map<String, FruitSnapshot> authoritative = new HashMap<>();
        // Counts entries kept from and cleared out of the mod's list, for the summary below.
        int oneFruitImported = 0;
        int oneFruitCleared = 0;
        for (OneFruitEntry entry : OneFruitWorldData.get().getOneFruitEntries()) {
            if (entry.getStatus() != OneFruitEntry.Status.IN_USE || entry.getOwner().isEmpty()) {
                continue;
            }
            ResourceLocation fruitId = entry.getKey();
            UUID owner = entry.getOwner().get();
            ServerPlayer online = server.m_6846_().m_11259_(owner);
            ResourceLocation current = onlineCurrent.get(owner);
            // Checked before the holder lookup: an online owner with no fruit contradicts the
            // entry, so it is marked LOST and not imported.
            if (onlineWithoutFruit.contains(owner)) {
                OneFruitWorldData.get().lostOneFruit(fruitId, online, "OMP admin reload: online player has no fruit");
                oneFruitCleared++;
                continue;
            }
            // A null current here means the owner is not among the scanned online players, so the
            // entry is trusted. A missing last update falls back to now as the acquisition time.
            if (current == null || current.equals(fruitId)) {
                long acquiredAt = entry.getLastUpdate() == null ? now : entry.getLastUpdate().getTime();
                authoritative.put(fruitId.toString(), new FruitSnapshot(fruitId, owner, ownerName(server, owner, null), acquiredAt, now));
                oneFruitImported++;
            } else {
                OneFruitWorldData.get().lostOneFruit(fruitId, online, "OMP admin reload: online player has another fruit");
                oneFruitCleared++;
            }
        }

        // Online holders win over imported entries, because put replaces any snapshot with the
        // same fruit key. Example: an entry says A holds X but online B holds X, so the snapshot
        // becomes B's and the entry is rewritten as IN_USE by B.
        for (Map.Entry<UUID, ResourceLocation> entry : onlineCurrent.entrySet()) {
            UUID owner = entry.getKey();
            ResourceLocation fruitId = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            // A null lookup skips this fruit and leaves it to the later passes.
            if (player == null) {
                continue;
            }
            UniqueFruitData.FruitLock previous = data.lock(fruitId).orElse(null);
            // The acquisition time carries over only when this same UUID already held the lock on
            // this fruit; a new holder or a missing lock starts it at now.
            long acquiredAt = previous == null || !previous.owner().equals(owner) ? now : previous.acquiredAtMillis();
            authoritative.put(fruitId.toString(),
                    new FruitSnapshot(fruitId, owner, player.m_36316_().getName(), acquiredAt, now));
            OneFruitWorldData.get().updateOneFruit(fruitId, owner, OneFruitEntry.Status.IN_USE, "OMP admin reload: online player scan");
        }

        int removed = 0;
        int offlineKept = 0;
        // Loops over a List.copyOf snapshot, so releaseAny below does not alter the sequence being
        // iterated.
        for (UniqueFruitData.FruitLock lock : List.copyOf(data.locks())) {
            // Fruits already settled by the import or online passes wait for the record pass.
            if (authoritative.containsKey(lock.fruitId())) {
                continue;
            }
            // Offline, recently seen owners keep their lock with its original times, and the mod
            // entry is reasserted as IN_USE.
            if (shouldKeepOfflineLock(server, lock, now)) {
                ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
                authoritative.put(lock.fruitId(),
                        new FruitSnapshot(fruitId, lock.owner(), ownerName(server, lock.owner(), lock.ownerName()), lock.acquiredAtMillis(), lock.lastSeenMillis()));
                OneFruitWorldData.get().updateOneFruit(fruitId, lock.owner(), OneFruitEntry.Status.IN_USE, "OMP admin reload: preserved offline OMP lock");
                offlineKept++;
                continue;
            }
            // Reached when the owner is online without this fruit or was last seen at least
            // INACTIVITY_MS ago. The lock is dropped and the entry marked LOST with no player.
            ResourceLocation fruitId = new ResourceLocation(lock.fruitId());
            data.releaseAny(fruitId);
            OneFruitWorldData.get().lostOneFruit(fruitId, null, "OMP admin reload: stale lock removed");
            removed++;
        }

        int added = 0;
        int updated = 0;
        // Writes each snapshot with the five-argument record. added counts fruits that had no
        // lock; updated counts changes of owner, owner name or last-seen time, so an unchanged
        // preserved lock counts as neither. Online snapshots carry last-seen now, so they count as
        // updated whenever the stored time differs.
        for (FruitSnapshot snapshot : authoritative.values()) {
            UniqueFruitData.FruitLock previous = data.lock(snapshot.fruitId()).orElse(null);
            data.record(snapshot.fruitId(), snapshot.owner(), snapshot.ownerName(), snapshot.acquiredAtMillis(), snapshot.lastSeenMillis());
            if (previous == null) {
                added++;
            } else if (!previous.owner().equals(snapshot.owner())
                    || !previous.ownerName().equals(snapshot.ownerName())
                    || previous.lastSeenMillis() != snapshot.lastSeenMillis()) {
                updated++;
            }
        }

        int duplicateRemoved = 0;
        // After recording, one owner can still hold several locks, for example an offline owner
        // with two IN_USE entries imported. keepOnlyOneLockPerOwner, given the online map, returns
        // the locks it dropped, and each is marked LOST.
        for (UniqueFruitData.FruitLock duplicate : data.keepOnlyOneLockPerOwner(onlineCurrent)) {
            ResourceLocation fruitId = new ResourceLocation(duplicate.fruitId());
            OneFruitWorldData.get().lostOneFruit(fruitId, null, "OMP admin reload: duplicate owner lock cleanup");
            duplicateRemoved++;
        }
        // Set after every pass has finished, so the flag follows a full rebuild.
        data.markMineMineNoMiImported();

        // authoritative.size() equals the number of records written in the record pass.
        send(context,
                "Reload de frutas concluido: " + authoritative.size() + " ativas, " + added
                        + " adicionadas, " + updated + " atualizadas, " + removed + " stale removidas, "
                        + offlineKept + " offline preservadas, " + duplicateRemoved + " duplicadas removidas, "
                        + oneFruitImported + " importadas do Mine Mine no Mi, " + oneFruitCleared + " entradas inconsistentes limpas.",
                "Fruit reload completed: " + authoritative.size() + " active, " + added + " added, "
                        + updated + " updated, " + removed + " stale removed, " + offlineKept + " offline preserved, "
                        + duplicateRemoved + " duplicates removed, " + oneFruitImported
                        + " imported from Mine Mine no Mi, " + oneFruitCleared + " inconsistent entries cleared.");
        // Only a short Portuguese summary with the active and stale counts is queued for
        // announcement.
        OmpDiscordAnnouncements.queue("[Frutas] Reload admin concluido: " + authoritative.size()
                + " frutas ativas, " + removed + " stale removidas.");
        return authoritative.size();
    }

    /**
     * Public row: display name, owner name and lives out of 3; the en flag switches only the
     * label.
     */
    private static String playerLine(UniqueFruitData.FruitLock lock, boolean en) {
        return "- " + fruitName(lock.fruitId()) + " -> " + lock.ownerName()
                + (en ? " | lives: " : " | vidas: ") + lock.livesRemaining() + "/3";
    }

    /**
     * The admin row adds the raw id, the owner UUID and both timestamps; formatDate prints '-' for
     * a zero or negative time.
     */
    private static String adminLine(UniqueFruitData.FruitLock lock, boolean en) {
        return "- " + fruitName(lock.fruitId()) + " -> " + lock.ownerName()
                + (en ? " | lives: " : " | vidas: ") + lock.livesRemaining() + "/3"
                + " | id: " + lock.fruitId() + " | uuid: " + lock.owner()
                + (en ? " | eaten: " : " | comeu: ") + formatDate(lock.acquiredAtMillis())
                + (en ? " | seen: " : " | visto: ") + formatDate(lock.lastSeenMillis());
    }

    /**
     * Lowercased so ordering ignores case; the ':' separator makes the owner name break ties
     * between equal fruit names.
     */
    private static String sortKey(UniqueFruitData.FruitLock lock) {
        return fruitName(lock.fruitId()).toLowerCase() + ":" + lock.ownerName().toLowerCase();
    }

    /**
     * Entries sharing a display name are ordered by the name of their status constant.
     */
    private static String reservationSortKey(OneFruitEntry entry) {
        return fruitName(entry.getKey()).toLowerCase() + ":" + entry.getStatus().name();
    }

    /**
     * An entry without an owner shows System or Sistema. A null last update becomes 0, which
     * formatDate prints as '-'.
     */
    private static String reservationLine(MinecraftServer server, OneFruitEntry entry, boolean en) {
        String owner = entry.getOwner()
                .map(uuid -> ownerName(server, uuid, null))
                .orElse(en ? "System" : "Sistema");
        long lastUpdate = entry.getLastUpdate() == null ? 0L : entry.getLastUpdate().getTime();
        return "- " + fruitName(entry.getKey()) + " -> " + owner + " | status: " + entry.getStatus().name()
                + " | id: " + entry.getKey()
                + (en ? " | updated: " : " | atualizado: ") + formatDate(lastUpdate);
    }

    // An offline owner's lock is kept unless they have been unseen for longer than INACTIVITY_MS.
    private static boolean shouldKeepOfflineLock(MinecraftServer server, UniqueFruitData.FruitLock lock, long nowMillis) {
        // An online owner is never kept by this rule; had they held the fruit, the online pass
        // would already have claimed it.
        if (server.m_6846_().m_11259_(lock.owner()) != null) {
            return false;
        }
        // A last-seen of zero or less keeps the lock with no time limit. Example: last seen 6 days
        // ago keeps it; exactly 604,800,000 ms ago drops it, because the test is strictly less
        // than.
        return lock.lastSeenMillis() <= 0L || nowMillis - lock.lastSeenMillis() < INACTIVITY_MS;
    }

    /**
     * Resolves the fruit argument in order: alias table, a full id containing ':', the same path
     * under the mineminenomi namespace if that item is an AkumaNoMiItem, then the first
     * AkumaNoMiItem key in any namespace with that exact path. If nothing matches, the
     * mineminenomi id is still returned, which is why giveFruit checks the id again. It returns
     * null only after sending an error for an id ResourceLocation rejects.
     */
    private static ResourceLocation parseFruit(CommandContext<CommandSourceStack> context) {
        // Locale.ROOT keeps alias matching and ids independent of the server locale.
        String raw = StringArgumentType.getString(context, "fruit").toLowerCase(Locale.ROOT);
        ResourceLocation alias = FRUIT_ALIASES.get(raw);
        if (alias != null) {
            return alias;
        }
        // A ':' means a full id; if ResourceLocation rejects it, the sender gets an error and the
        // caller gets null.
        if (raw.contains(":")) {
            try {
                return new ResourceLocation(raw);
            } catch (RuntimeException ex) {
                send(context, "Id de fruta invalido: " + raw + ".", "Invalid fruit id: " + raw + ".");
                return null;
            }
        }
        ResourceLocation mineMineNoMi;
        try {
            mineMineNoMi = new ResourceLocation("mineminenomi", raw);
        } catch (RuntimeException ex) {
            send(context, "Id de fruta invalido: " + raw + ".", "Invalid fruit id: " + raw + ".");
            return null;
        }
        if (ForgeRegistries.ITEMS.getValue(mineMineNoMi) instanceof AkumaNoMiItem) {
            return mineMineNoMi;
        }
        // Scans every item key, so a bare path belonging to a fruit outside the mineminenomi
        // namespace is still found.
        return ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.m_135815_().equals(raw))
                .filter(id -> ForgeRegistries.ITEMS.getValue(id) instanceof AkumaNoMiItem)
                .findFirst()
                .orElse(mineMineNoMi);
    }

    /**
     * Merges three sources: paths of locked fruits, every registered AkumaNoMiItem path, and the
     * alias keys. distinct() removes repeats before they reach m_82981_.
     */
    private static CompletableFuture<Suggestions> suggestFruitIds(CommandContext<CommandSourceStack> context,
                                                                  SuggestionsBuilder builder) {
        List<String> suggestions = new ArrayList<>();
        // Paths only: a word argument cannot read the ':' of a full id, and parseFruit resolves a path.
        suggestions.addAll(UniqueFruitData.get(context.getSource().m_81372_()).locks().stream()
                .map(lock -> lock.fruitId().substring(lock.fruitId().indexOf(':') + 1))
                .toList());
        suggestions.addAll(ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> ForgeRegistries.ITEMS.getValue(id) instanceof AkumaNoMiItem)
                .map(ResourceLocation::m_135815_)
                .toList());
        suggestions.addAll(FRUIT_ALIASES.keySet());
        return SharedSuggestionProvider.m_82981_(suggestions.stream().distinct(), builder);
    }

    /**
     * Only paths of currently locked fruits, for branches that act on an existing lock.
     */
    private static CompletableFuture<Suggestions> suggestActiveFruitIds(CommandContext<CommandSourceStack> context,
                                                                        SuggestionsBuilder builder) {
        return SharedSuggestionProvider.m_82981_(UniqueFruitData.get(context.getSource().m_81372_()).locks().stream()
                .map(lock -> lock.fruitId().substring(lock.fruitId().indexOf(':') + 1)), builder);
    }

    private static String fruitName(ResourceLocation fruitId) {
        return fruitName(fruitId.toString());
    }

    /**
     * Prefers the fruit item's own name. Otherwise it builds one from the path: mera_mera_no_mi
     * becomes "mera mera", then "Mera Mera". An id ResourceLocation rejects, or a path that is
     * blank after stripping, is returned unchanged.
     */
    private static String fruitName(String fruitId) {
        ResourceLocation id;
        try {
            id = new ResourceLocation(fruitId);
        } catch (RuntimeException ex) {
            return fruitId;
        }
        var item = ForgeRegistries.ITEMS.getValue(id);
        if (item instanceof AkumaNoMiItem fruit) {
            return fruit.getDevilFruitName().getString();
        }
        String path = id.m_135815_().replace("_no_mi", "").replace('_', ' ').trim();
        if (path.isBlank()) {
            return fruitId;
        }
        StringBuilder builder = new StringBuilder();
        // Doubled underscores leave empty parts after splitting on single spaces; skipping them
        // avoids extra spaces.
        for (String part : path.split(" ")) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Times of zero or less print '-' so a missing timestamp never renders as the epoch.
     */
    private static String formatDate(long millis) {
        if (millis <= 0L) {
            return "-";
        }
        return DATE_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Name lookup order: the online player, then the Optional<GameProfile> from
     * m_129927_().m_11002_, then the fallback, and finally the raw UUID string when the fallback
     * is null or blank.
     */
    private static String ownerName(MinecraftServer server, UUID owner, String fallback) {
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) {
            return online.m_36316_().getName();
        }
        Optional<GameProfile> profile = server.m_129927_().m_11002_(owner);
        if (profile.isPresent()) {
            return profile.get().getName();
        }
        return fallback == null || fallback.isBlank() ? owner.toString() : fallback;
    }

    private static void send(CommandContext<CommandSourceStack> context, String message) {
        send(context, message, message);
    }

    /**
     * The language is chosen for the sender: a player source is passed to OmpMessages.component,
     * and any other source passes null.
     */
    private static void send(CommandContext<CommandSourceStack> context, String pt, String en) {
        ServerPlayer player = context.getSource().m_81373_() instanceof ServerPlayer sourcePlayer ? sourcePlayer : null;
        context.getSource().m_288197_(() -> OmpMessages.component(player, pt, en), false);
    }

    /**
     * Each online player receives the message in their own language through OmpMessages, and only
     * the Portuguese text is queued to OmpDiscordAnnouncements.
     */
    private static void broadcast(MinecraftServer server, String pt, String en) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(OmpMessages.component(player, pt, en));
        }
        OmpDiscordAnnouncements.queue(pt);
    }

    /**
     * Holds one fruit's chosen owner and times between reload's passes until the record pass
     * writes it. In the authoritative map it is keyed by the id's string form, matching
     * FruitLock.fruitId().
     */
    private record FruitSnapshot(ResourceLocation fruitId, UUID owner, String ownerName, long acquiredAtMillis,
                                 long lastSeenMillis) {
    }
}
