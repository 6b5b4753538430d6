/*
 * Registers the /island command tree on a Brigadier dispatcher and implements its handlers: island
 * info, score and top-five ranking, teleport requests, trust, flag and territory-message
 * management, and operator tools for clearing, transferring, scoring, reviewing and spawn
 * inspection. Most handlers first resolve a target island, either from an optional "island"
 * argument matched against the claim-island catalog for the level's seed, or from the position of
 * the player or command source. They then read or change the IslandClaim kept in IslandClaimsData,
 * and those that change a claim directly call m_77762_ on that data afterwards. All chat output
 * goes through send, which pairs a Portuguese and an English string so OmpMessages can pick one
 * for the source player, while label and islandName turn stored Portuguese labels into English for
 * English readers.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.FakePlayerGuard;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandActivityData;
import br.com.zalrerix.ompworld.claim.IslandClaim;
import br.com.zalrerix.ompworld.claim.IslandClaimsData;
import br.com.zalrerix.ompworld.claim.IslandDominionBonusData;
import br.com.zalrerix.ompworld.claim.IslandFlag;
import br.com.zalrerix.ompworld.claim.ScoreTarget;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.logpose.LogPoseTravelService;
import br.com.zalrerix.ompworld.spawn.IslandTeleportService;
import br.com.zalrerix.ompworld.spawn.PlayerSpawnData;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandSize;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.RegionType;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds only static members and is never instantiated; register or registerTeleportOnly must be
 * called with a dispatcher before any handler can run.
 */
public final class IslandCommands {
    private IslandCommands() {
    }

    /**
     * The root node requires a One Piece world, and most subcommands add their own claimsEnabled
     * requirement. The nodes that lack one (info, tp, and admin mapstats, spawninfo and
     * rerollspawn) therefore stay visible when claims are off. Most leaves take an optional
     * trailing island word. Handlers find out whether it was typed through islandArgumentText, so
     * one method can serve both the branch with the argument and the branch without it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /island runs info just as /island info does. summary and resumo share one handler,
        // as do the island and ilha branches under message enter/exit. Under addscore and
        // transfer, a bare name with no player or crew keyword is routed to the crew handlers. The
        // amount argument has a floor of 0.0 in DoubleArgumentType, so a negative amount fails
        // parsing before adminAddScore runs.
        dispatcher.register(Commands.m_82127_("island")
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                .executes(IslandCommands::info)
                .then(Commands.m_82127_("info")
                        .executes(IslandCommands::info)
                        .then(islandArgument().executes(IslandCommands::info)))
                .then(Commands.m_82127_("score")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .executes(IslandCommands::score)
                        .then(islandArgument().executes(IslandCommands::score)))
                .then(Commands.m_82127_("top")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .executes(IslandCommands::top)
                        .then(islandArgument().executes(IslandCommands::top)))
                .then(Commands.m_82127_("tp")
                        .requires(IslandCommands::canUseTeleport)
                        .then(teleportIslandArgument().executes(IslandCommands::teleport)))
                .then(Commands.m_82127_("summary")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .executes(IslandCommands::summary))
                .then(Commands.m_82127_("resumo")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .executes(IslandCommands::summary))
                .then(Commands.m_82127_("trust")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(IslandCommands::trust)
                                .then(islandArgument().executes(IslandCommands::trust))))
                .then(Commands.m_82127_("untrust")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(IslandCommands::untrust)
                                .then(islandArgument().executes(IslandCommands::untrust))))
                .then(Commands.m_82127_("trustcrew")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82129_("crew", StringArgumentType.word())
                                .executes(IslandCommands::trustCrew)
                                .then(islandArgument().executes(IslandCommands::trustCrew))))
                .then(Commands.m_82127_("untrustcrew")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82129_("crew", StringArgumentType.word())
                                .executes(IslandCommands::untrustCrew)
                                .then(islandArgument().executes(IslandCommands::untrustCrew))))
                .then(Commands.m_82127_("flag")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82129_("flag", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(flagIds(), builder))
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(IslandCommands::flag)
                                        .then(islandArgument().executes(IslandCommands::flag)))))
                .then(Commands.m_82127_("message")
                        .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                        .then(Commands.m_82127_("enter")
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(IslandCommands::messageEnter))
                                .then(Commands.m_82127_("island")
                                        .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                                        .then(islandArgument().then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(IslandCommands::messageEnter))))
                                .then(Commands.m_82127_("ilha")
                                        .then(islandArgument().then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(IslandCommands::messageEnter)))))
                        .then(Commands.m_82127_("exit")
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(IslandCommands::messageExit))
                                .then(Commands.m_82127_("island")
                                        .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                                        .then(islandArgument().then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(IslandCommands::messageExit))))
                                .then(Commands.m_82127_("ilha")
                                        .then(islandArgument().then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(IslandCommands::messageExit)))))
                        .then(Commands.m_82127_("clear")
                                .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                                .then(Commands.m_82129_("target", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(messageTargets(), builder))
                                        .executes(IslandCommands::messageClear)
                                        .then(islandArgument().executes(IslandCommands::messageClear)))))
                .then(Commands.m_82127_("admin")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("clear")
                                .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                                .executes(IslandCommands::adminClear)
                                .then(islandArgument().executes(IslandCommands::adminClear)))
                        .then(Commands.m_82127_("mapstats")
                                .executes(IslandCommands::adminMapStats))
                        .then(Commands.m_82127_("review")
                                .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                                .executes(IslandCommands::adminReview))
                        .then(Commands.m_82127_("addscore")
                                .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                                .then(Commands.m_82127_("player")
                                        .then(Commands.m_82129_("playerTarget", StringArgumentType.word())
                                                .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0))
                                                        .executes(IslandCommands::adminAddPlayerScore)
                                                        .then(islandArgument().executes(IslandCommands::adminAddPlayerScore)))))
                                .then(Commands.m_82127_("crew")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0))
                                                        .executes(IslandCommands::adminAddCrewScore)
                                                        .then(islandArgument().executes(IslandCommands::adminAddCrewScore)))))
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0))
                                                .executes(IslandCommands::adminAddCrewScore)
                                                .then(islandArgument().executes(IslandCommands::adminAddCrewScore)))))
                        .then(Commands.m_82127_("transfer")
                                .requires(source -> IslandAccess.claimsEnabled(source.m_81372_()))
                                .then(Commands.m_82127_("player")
                                        .then(Commands.m_82129_("playerTarget", StringArgumentType.word())
                                                .executes(IslandCommands::adminTransferPlayer)
                                                .then(islandArgument().executes(IslandCommands::adminTransferPlayer))))
                                .then(Commands.m_82127_("crew")
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(IslandCommands::adminTransferCrew)
                                                .then(islandArgument().executes(IslandCommands::adminTransferCrew))))
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(IslandCommands::adminTransferCrew)
                                        .then(islandArgument().executes(IslandCommands::adminTransferCrew))))
                        .then(Commands.m_82127_("spawninfo")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(IslandCommands::adminSpawnInfo)))
                        .then(Commands.m_82127_("rerollspawn")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(IslandCommands::adminRerollSpawn)))));
    }

    /**
     * Registers only the island tp branch, using the same root requirement and the same
     * canUseTeleport gate as the full tree built by register.
     */
    public static void registerTeleportOnly(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("island")
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                .then(Commands.m_82127_("tp")
                        .requires(IslandCommands::canUseTeleport)
                        .then(teleportIslandArgument().executes(IslandCommands::teleport))));
    }

    /**
     * Prints theme, region, size, biome, center, radius and ownership for the target island, and
     * returns 1 on success or 0 when no island is found. Reverse Mountain is special-cased only
     * when no island argument was typed and the player's own position lies in that area. An
     * explicitly named island always goes through catalog lookup instead, even while the player
     * stands at Reverse Mountain.
     */
    private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        if (islandArgumentText(context).isEmpty() && OnePieceGeography.isReverseMountainArea(player.m_146903_(), player.m_146907_())) {
            send(context, "Ilha: Reverse Mountain | Tema: REVERSE_MOUNTAIN | Claim: nao | Regiao: RED_LINE/GRAND_LINE",
                    "Island: Reverse Mountain | Theme: REVERSE_MOUNTAIN | Claim: no | Region: RED_LINE/GRAND_LINE");
            send(context, "Canais navegaveis fisicos; claims e pontuacao ficam desativados nesta area.",
                    "Physical navigable channels; claims and scoring are disabled in this area.");
            return 1;
        }
        // When no island is resolved, sendNoTargetIsland chooses between "not found: <input>" and
        // "not on an island", depending on whether an argument was typed.
        IslandDefinition island = targetIsland(context, player).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context);
            return 0;
        }
        // Uses get rather than the getOrCreate that score uses, so viewing info does not create a
        // claim entry. A null claim falls into the unclaimed message below.
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).get(island.id());
        send(context, "Ilha: " + islandName(context, island) + " | Tema: " + island.theme() + " | Claim: "
                + ((IslandAccess.claimsEnabled(player.m_284548_()) && island.claimable()) ? "sim" : "nao"),
                "Island: " + islandName(context, island) + " | Theme: " + island.theme() + " | Claim: "
                + ((IslandAccess.claimsEnabled(player.m_284548_()) && island.claimable()) ? "yes" : "no"));
        send(context, "Regiao: " + island.region() + " | Tipo: " + island.size() + " | Bioma: " + island.biomeProfile(),
                "Region: " + island.region() + " | Type: " + island.size() + " | Biome: " + island.biomeProfile());
        send(context, "Centro: " + island.centerX() + ", " + island.centerZ() + " | Raio: " + island.radius(),
                "Center: " + island.centerX() + ", " + island.centerZ() + " | Radius: " + island.radius());
        // Ownership is shown only when the world has claims enabled and the island is claimable.
        // Either failing condition produces the same "claims disabled" note.
        if (IslandAccess.claimsEnabled(player.m_284548_()) && island.claimable()) {
            if (claim != null && claim.hasOwner()) {
                send(context, "Dono: " + label(context, claim.ownerLabel()), "Owner: " + label(context, claim.ownerLabel()));
            } else {
                send(context, "Dono: sem dono. Primeiro jogador ou tripulacao com 100 pontos conquista a ilha.",
                        "Owner: unclaimed. First player or crew with 100 points conquers the island.");
            }
        } else {
            send(context, "Dono: claims desativados nesta ilha.", "Owner: claims disabled on this island.");
        }
        return 1;
    }

    /**
     * Shows the score held by the caller's ScoreTarget on the target island. That target is the
     * one ScoreTarget.forPlayer returns for the player's crew, or the player's own UUID target
     * when it returns empty. Islands that do not accept claims, or worlds with claims off, are
     * refused with 0.
     */
    private static int score(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = targetIsland(context, player).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context);
            return 0;
        }
        if (!IslandAccess.claimsEnabled(player.m_284548_()) || !island.claimable()) {
            send(context, "Esta ilha nao aceita claim nem pontuacao.", "This island does not accept claims or scoring.");
            return 0;
        }
        ScoreTarget target = scoreTarget(player);
        // getOrCreate means that merely asking for a score can create an empty claim for the
        // island. scoreFor then reports whatever value the claim holds for this target.
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        double score = claim.scoreFor(target);
        send(context, "Sua pontuacao nesta ilha (" + label(context, target.label()) + "): " + format(score),
                "Your score on this island (" + label(context, target.label()) + "): " + format(score));
        return 1;
    }

    /**
     * Ranks entries in the order returned by claim.topScores and prints at most five of them. Each
     * is numbered from 1 and formatted to two decimals.
     */
    private static int top(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = targetIsland(context, player).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context);
            return 0;
        }
        if (!IslandAccess.claimsEnabled(player.m_284548_()) || !island.claimable()) {
            send(context, "Esta ilha nao aceita claim nem ranking de pontuacao.",
                    "This island does not accept claims or score rankings.");
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).get(island.id());
        // A missing claim and a claim whose scores map is empty are treated alike: a "no score
        // yet" message and a return of 0.
        if (claim == null || claim.scores.isEmpty()) {
            send(context, "Ainda nao ha pontuacao nesta ilha.", "There is no score on this island yet.");
            return 0;
        }

        send(context, "Top crews de " + islandName(context, island) + ":", "Top crews for " + islandName(context, island) + ":");
        List<Map.Entry<String, Double>> top = claim.topScores();
        // Math.min bounds the loop, so a claim with three scored targets prints ranks 1 to 3 and
        // one with eight prints only ranks 1 to 5.
        for (int i = 0; i < Math.min(5, top.size()); i++) {
            Map.Entry<String, Double> entry = top.get(i);
            // Each key is turned into a display label by the claim, then translated per reader by
            // label, for example "Tripulacao x" becoming "Crew x" for English readers.
            String scoreLabel = label(context, claim.scoreLabel(entry.getKey()));
            send(context, (i + 1) + ". " + scoreLabel + " - " + format(entry.getValue()));
        }
        return 1;
    }

    /**
     * Reads IslandActivityData from the level returned by the server's m_129783_, not from the
     * player's own level. All output is left to sendSummary, called with both boolean arguments
     * true.
     */
    private static int summary(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandActivityData.get(player.f_8924_.m_129783_()).sendSummary(player, true, true);
        return 1;
    }

    /**
     * Rechecks canUseTeleport at run time, so a source that fails it gets an explicit message and
     * 0 rather than a silent result.
     */
    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!canUseTeleport(context.getSource())) {
            send(context, "Apenas operadores ou jogadores no modo Criativo podem usar /island tp.",
                    "Only operators or players in Creative mode can use /island tp.");
            return 0;
        }
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = targetIsland(context, player).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context);
            return 0;
        }
        // Cancels any pending IslandTeleportService request for this player before a new LogPose
        // travel is requested, so an older queued teleport cannot fire after the new one.
        IslandTeleportService.cancel(player.m_20148_());
        // Three routes exist. A player passing m_20310_(2) or m_7500_ gets administrative travel.
        // Otherwise, a source passing m_6761_(2) gets managed travel with that source passed
        // along. Everyone else gets public travel. The player test runs first, so a player passing
        // m_7500_ takes the administrative route even when the source is also elevated. The
        // boolean each request returns becomes 1 or 0.
        boolean elevatedSource = context.getSource().m_6761_(2) && !player.m_20310_(2);
        if (player.m_20310_(2) || player.m_7500_()) {
            return LogPoseTravelService.requestAdministrativeTravel(player, island.id()) ? 1 : 0;
        }
        if (elevatedSource) {
            return LogPoseTravelService.requestManagedTravel(context.getSource(), player, island.id()) ? 1 : 0;
        }
        return LogPoseTravelService.requestPublicTravel(player, island.id()) ? 1 : 0;
    }

    /**
     * Requires a One Piece world plus at least one of three things: the level's
     * publicIslandTeleport setting, the source passing m_6761_(2), or a ServerPlayer source entity
     * whose m_7500_ is true. A source with no player entity can pass only through the first two.
     */
    private static boolean canUseTeleport(CommandSourceStack source) {
        return IslandAccess.isOnePieceWorld(source.m_81372_())
                && (WorldGameplaySettings.forLevel(source.m_81372_()).publicIslandTeleport()
                || source.m_6761_(2)
                || (source.m_81373_() instanceof ServerPlayer player && player.m_7500_()));
    }

    /**
     * Adds the named player's UUID to the trustedPlayers of the managed island's claim.
     * requireManagedIsland has already sent any refusal, so a null island just returns 0. Success
     * is reported without checking whether the UUID was already present.
     */
    private static int trust(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        claim.trustedPlayers.add(target.m_20148_());
        // Every direct claim mutation in this class is followed by m_77762_ on the same
        // IslandClaimsData; a new mutating handler should follow the same order.
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Trust adicionado para " + target.m_36316_().getName() + ".",
                "Trust added for " + target.m_36316_().getName() + ".");
        return 1;
    }

    /**
     * Removes the UUID and reports success whether or not the player was trusted before.
     */
    private static int untrust(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        claim.trustedPlayers.remove(target.m_20148_());
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Trust removido de " + target.m_36316_().getName() + ".",
                "Trust removed from " + target.m_36316_().getName() + ".");
        return 1;
    }

    /**
     * Island checks run before flag parsing, so an unknown flag typed on an island the caller
     * cannot manage reports the management refusal, not "invalid flag". IslandFlag.byId returning
     * null is the only invalid case handled here.
     */
    private static int flag(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        IslandFlag flag = IslandFlag.byId(StringArgumentType.getString(context, "flag"));
        if (flag == null) {
            send(context, "Flag invalida.", "Invalid flag.");
            return 0;
        }
        boolean value = BoolArgumentType.getBool(context, "value");
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        // Stores the explicit boolean in the claim's flag map, so setting false records a value
        // for that flag rather than deleting the entry.
        claim.flags.put(flag, value);
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Flag " + flag.id() + " definida como " + value + ".",
                "Flag " + flag.id() + " set to " + value + ".");
        return 1;
    }

    /**
     * Crew names pass through normalizeCrewArg before storage, so "Red_Crew" is stored and echoed
     * back as "red_crew". Any crew name given to untrustcrew must match after the same
     * normalization.
     */
    private static int trustCrew(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        String crew = normalizeCrewArg(StringArgumentType.getString(context, "crew"));
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        claim.trustedCrews.add(crew);
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Trust de crew adicionado para " + crew + ".", "Crew trust added for " + crew + ".");
        return 1;
    }

    /**
     * Uses the same normalizeCrewArg as trustCrew, so removal matches entries whatever their
     * original letter case was. Success is reported even when the crew was not trusted.
     */
    private static int untrustCrew(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        String crew = normalizeCrewArg(StringArgumentType.getString(context, "crew"));
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        claim.trustedCrews.remove(crew);
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Trust de crew removido de " + crew + ".",
                "Crew trust removed from " + crew + ".");
        return 1;
    }

    /**
     * Thin entry point that selects the entry message by passing true, with the greedy "text"
     * argument as the raw message.
     */
    private static int messageEnter(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return setTerritoryMessage(context, true, StringArgumentType.getString(context, "text"));
    }

    /**
     * Same as messageEnter but passes false, so the text goes to exitMessage.
     */
    private static int messageExit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return setTerritoryMessage(context, false, StringArgumentType.getString(context, "text"));
    }

    /**
     * Shared by the enter and exit commands. Management checks come first, then the text is
     * sanitized and rejected if blank, and only then is the claim fetched and changed. A rejected
     * message therefore never creates a claim entry.
     */
    private static int setTerritoryMessage(CommandContext<CommandSourceStack> context, boolean entry, String rawText)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        // sanitizeMessage collapses whitespace and cuts to 160 characters, so text made only of
        // spaces becomes empty and is refused below with 0.
        String text = sanitizeMessage(rawText);
        if (text.isBlank()) {
            send(context, "Mensagem vazia.", "Empty message.");
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        if (entry) {
            claim.entryMessage = text;
        } else {
            claim.exitMessage = text;
        }
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, (entry ? "Mensagem de entrada" : "Mensagem de saida") + " definida.",
                (entry ? "Entry message" : "Exit message") + " set.");
        return 1;
    }

    /**
     * Clears the entry message, the exit message or both, with targets matched case-insensitively
     * in English or Portuguese. An unknown target returns 0 without calling m_77762_. getOrCreate
     * still runs before the target is checked, so an invalid target can leave a newly created
     * claim in place.
     */
    private static int messageClear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        IslandDefinition island = requireManagedIsland(context, player);
        if (island == null) {
            return 0;
        }
        String target = StringArgumentType.getString(context, "target").toLowerCase(Locale.ROOT);
        IslandClaim claim = IslandClaimsData.get(player.m_284548_()).getOrCreate(island);
        boolean changed = false;
        // The two ifs are independent rather than else-if, which lets "all" or "tudo" pass both
        // tests and clear both messages.
        if ("enter".equals(target) || "entrada".equals(target) || "all".equals(target) || "tudo".equals(target)) {
            claim.entryMessage = "";
            changed = true;
        }
        if ("exit".equals(target) || "saida".equals(target) || "all".equals(target) || "tudo".equals(target)) {
            claim.exitMessage = "";
            changed = true;
        }
        if (!changed) {
            send(context, "Use enter, exit ou all.", "Use enter, exit or all.");
            return 0;
        }
        IslandClaimsData.get(player.m_284548_()).m_77762_();
        send(context, "Mensagem limpa.", "Message cleared.");
        return 1;
    }

    /**
     * Operator handler that resolves the island from the command source's position (or the island
     * argument) instead of a player, so it also works for sources with no player entity. It
     * removes the owner, all scores and the protected build anchors.
     */
    private static int adminClear(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        IslandDefinition island = targetIsland(context).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context, "A fonte do comando nao esta em uma ilha.", "The command source is not on an island.");
            return 0;
        }
        if (!IslandAccess.claimsEnabled(level) || !island.claimable()) {
            send(context, "Esta ilha nao possui claim para limpar.", "This island has no claim to clear.");
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(level).getOrCreate(island);
        claim.clearOwner();
        claim.scores.clear();
        claim.protectedBuildAnchors.clear();
        IslandClaimsData.get(level).m_77762_();
        // reconcileClaim runs after the claim has been cleared and marked, so the dominion bonus
        // data sees the ownerless state.
        IslandDominionBonusData.get(level).reconcileClaim(level, claim);
        send(context, "Claim e pontuacao limpos para " + islandName(context, island) + ".",
                "Claim and score cleared for " + islandName(context, island) + ".");
        return 1;
    }

    /**
     * Builds a crew ScoreTarget from the normalized name, with null as its second argument, and
     * hands it to the shared transfer logic.
     */
    private static int adminTransferCrew(CommandContext<CommandSourceStack> context) {
        return adminTransfer(context, ScoreTarget.crew(normalizeCrewArg(StringArgumentType.getString(context, "name")), null));
    }

    /**
     * parseAdminPlayerTarget accepts an online name, a UUID string or an arbitrary offline name;
     * see that method for how each is resolved.
     */
    private static int adminTransferPlayer(CommandContext<CommandSourceStack> context) {
        return adminTransfer(context, parseAdminPlayerTarget(context, StringArgumentType.getString(context, "playerTarget")));
    }

    /**
     * Sets the owner directly with setOwner, leaving existing scores untouched, then reconciles
     * dominion bonuses for the changed claim. The island must be claimable and claims enabled, or
     * it returns 0.
     */
    private static int adminTransfer(CommandContext<CommandSourceStack> context, ScoreTarget target) {
        ServerLevel level = context.getSource().m_81372_();
        IslandDefinition island = targetIsland(context).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context, "A fonte do comando nao esta em uma ilha.", "The command source is not on an island.");
            return 0;
        }
        if (!IslandAccess.claimsEnabled(level) || !island.claimable()) {
            send(context, "Esta ilha nao pode receber dono.", "This island cannot receive an owner.");
            return 0;
        }
        IslandClaim claim = IslandClaimsData.get(level).getOrCreate(island);
        claim.setOwner(target);
        IslandClaimsData.get(level).m_77762_();
        IslandDominionBonusData.get(level).reconcileClaim(level, claim);
        send(context, "Ilha transferida para " + label(context, target.label()) + ".",
                "Island transferred to " + label(context, target.label()) + ".");
        return 1;
    }

    /**
     * Runs forceOwnershipReview on the level returned by the server's m_129783_, whatever level
     * the source is in, and reports the three counts from the returned ReviewSummary.
     */
    private static int adminReview(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        IslandClaimsData.ReviewSummary summary = IslandClaimsData.get(level).forceOwnershipReview(level);
        send(context, "Revisao executada: " + summary.conquered() + " conquistas, " + summary.transferred()
                + " transferencias, " + summary.totalClaims() + " claims avaliados.",
                "Review executed: " + summary.conquered() + " conquests, " + summary.transferred()
                        + " transfers, " + summary.totalClaims() + " claims reviewed.");
        return 1;
    }

    /**
     * Crew score uses the same name normalization as crew trust and transfer, so scores for
     * "Red_Crew" and "red_crew" accumulate on one target.
     */
    private static int adminAddCrewScore(CommandContext<CommandSourceStack> context) {
        return adminAddScore(context, ScoreTarget.crew(normalizeCrewArg(StringArgumentType.getString(context, "name")), null));
    }

    /**
     * Looks up the typed name among online players only to refuse fake-player bots. The score
     * target itself is resolved afterwards by parseAdminPlayerTarget.
     */
    private static int adminAddPlayerScore(CommandContext<CommandSourceStack> context) {
        String targetName = StringArgumentType.getString(context, "playerTarget");
        ServerPlayer online = context.getSource().m_81377_().m_6846_().m_11255_(targetName);
        if (FakePlayerGuard.isFakePlayer(online)) {
            send(context, "Bots do FakePlayer nao podem receber pontuacao de ilha.",
                    "FakePlayer bots cannot receive island score.");
            return 0;
        }
        return adminAddScore(context, parseAdminPlayerTarget(context, targetName));
    }

    /**
     * Adds the amount through IslandClaimsData.addScore, which receives the level and island, then
     * re-reads the claim to report the new total and current owner. Any ownership change made
     * inside addScore is therefore reflected in the reply. Adding 25 to a target holding 80 prints
     * "Adicionados 25.00 ... Total: 105.00".
     */
    private static int adminAddScore(CommandContext<CommandSourceStack> context, ScoreTarget target) {
        ServerLevel level = context.getSource().m_81372_();
        IslandDefinition island = targetIsland(context).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context, "A fonte do comando nao esta em uma ilha.", "The command source is not on an island.");
            return 0;
        }
        if (!IslandAccess.claimsEnabled(level) || !island.claimable()) {
            send(context, "Esta ilha nao aceita pontuacao.", "This island does not accept scoring.");
            return 0;
        }
        double amount = DoubleArgumentType.getDouble(context, "amount");
        IslandClaimsData.get(level).addScore(level, island, target, amount);
        IslandClaim claim = IslandClaimsData.get(level).getOrCreate(island);
        double score = claim.scoreFor(target);
        // The literal "sem dono" is run through label so English readers see "Unclaimed" instead.
        String owner = claim.hasOwner() ? label(context, claim.ownerLabel()) : label(context, "sem dono");
        send(context, "Adicionados " + format(amount) + " pontos para " + label(context, target.label())
                        + " em " + islandName(context, island) + ". Total: " + format(score) + ". Dono: " + owner + ".",
                "Added " + format(amount) + " points for " + label(context, target.label())
                        + " on " + islandName(context, island) + ". Total: " + format(score) + ". Owner: " + owner + ".");
        return 1;
    }

    /**
     * Counts every claim island for the seed by region into totals, fixed and normal, plus a
     * per-region count for each IslandSize, and prints the six listed regions in a fixed order,
     * even those with zero islands. CALM_BELT is printed only when it has at least one island, and
     * without a fixed count.
     */
    private static int adminMapStats(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        List<IslandDefinition> islands = OnePieceGeography.allClaimIslands(level.m_7328_());
        Map<RegionType, Integer> totals = new EnumMap<>(RegionType.class);
        Map<RegionType, Integer> fixed = new EnumMap<>(RegionType.class);
        Map<RegionType, Integer> normal = new EnumMap<>(RegionType.class);
        Map<RegionType, EnumMap<IslandSize, Integer>> sizes = new EnumMap<>(RegionType.class);

        for (IslandDefinition island : islands) {
            increment(totals, island.region());
            // An island that is both unique and a starter is counted once in fixed, so fixed plus
            // normal equals total for each region.
            if (island.unique() || island.starterIsland()) {
                increment(fixed, island.region());
            } else {
                increment(normal, island.region());
            }
            // Builds a nested map per region on first use. A region with three islands of one size
            // and one of another ends with counts 3 and 1 under those sizes.
            sizes.computeIfAbsent(island.region(), ignored -> new EnumMap<>(IslandSize.class)).merge(island.size(), 1, Integer::sum);
        }

        send(context, "Seed: " + level.m_7328_() + " | Ilhas totais: " + islands.size(),
                "Seed: " + level.m_7328_() + " | Total islands: " + islands.size());
        for (RegionType region : List.of(
                RegionType.EAST_BLUE,
                RegionType.NORTH_BLUE,
                RegionType.SOUTH_BLUE,
                RegionType.WEST_BLUE,
                RegionType.GRAND_LINE,
                RegionType.RED_LINE)) {
            send(context, region + ": total " + totals.getOrDefault(region, 0)
                            + " | fixas " + fixed.getOrDefault(region, 0)
                            + " | normais " + normal.getOrDefault(region, 0)
                            + " | tamanhos " + formatSizes(sizes.get(region)),
                    region + ": total " + totals.getOrDefault(region, 0)
                            + " | fixed " + fixed.getOrDefault(region, 0)
                            + " | normal " + normal.getOrDefault(region, 0)
                            + " | sizes " + formatSizes(sizes.get(region)));
        }
        if (totals.getOrDefault(RegionType.CALM_BELT, 0) > 0) {
            send(context, "CALM_BELT: total " + totals.getOrDefault(RegionType.CALM_BELT, 0)
                            + " | normais " + normal.getOrDefault(RegionType.CALM_BELT, 0)
                            + " | tamanhos " + formatSizes(sizes.get(RegionType.CALM_BELT)),
                    "CALM_BELT: total " + totals.getOrDefault(RegionType.CALM_BELT, 0)
                            + " | normal " + normal.getOrDefault(RegionType.CALM_BELT, 0)
                            + " | sizes " + formatSizes(sizes.get(RegionType.CALM_BELT)));
        }
        return 1;
    }

    /**
     * Gate shared by all player management commands. In order, it checks that an island was
     * resolved, that claims are enabled and the island is claimable, and that
     * IslandAccess.canManage allows this player. Each failure sends its own message and returns
     * null, and callers simply return 0.
     */
    private static IslandDefinition requireManagedIsland(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        IslandDefinition island = targetIsland(context, player).orElse(null);
        if (island == null) {
            sendNoTargetIsland(context);
            return null;
        }
        if (!IslandAccess.claimsEnabled(player.m_284548_()) || !island.claimable()) {
            send(context, "Esta ilha nao aceita configuracao de claim.",
                    "This island does not accept claim configuration.");
            return null;
        }
        if (!IslandAccess.canManage(player, island)) {
            send(context, "Apenas o dono, capitao da crew dona ou operadores podem gerenciar esta ilha.",
                    "Only the owner, owner crew captain, or operators can manage this island.");
            return null;
        }
        return island;
    }

    /**
     * Reads PlayerSpawnData from the command source's level, prints the target's assigned starter
     * island or a note that none is set, then prints how many players are assigned to each starter
     * in the order UniqueIslandCatalog.starters returns them.
     */
    private static int adminSpawnInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        ServerLevel level = context.getSource().m_81372_();
        PlayerSpawnData data = PlayerSpawnData.get(level);
        IslandDefinition island = data.assignedIsland(target.m_20148_()).orElse(null);
        if (island == null) {
            send(context, target.m_36316_().getName() + " ainda nao tem ilha inicial definida.",
                    target.m_36316_().getName() + " does not have a starter island assigned yet.");
        } else {
            send(context, target.m_36316_().getName() + ": " + islandName(context, island));
        }
        for (IslandDefinition starter : UniqueIslandCatalog.starters()) {
            send(context, starter.displayName() + ": " + data.countFor(starter.id()) + " jogadores.",
                    starter.displayName() + ": " + data.countFor(starter.id()) + " players.");
        }
        return 1;
    }

    /**
     * Rerolls the stored starter island first. If the target is not in the Level.f_46428_
     * dimension, only the assignment changes and success is reported with no travel.
     */
    private static int adminRerollSpawn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        PlayerSpawnData data = PlayerSpawnData.get(target.f_8924_.m_129783_());
        IslandDefinition island = data.reroll(target.m_20148_());
        if (target.m_9236_().m_46472_() != Level.f_46428_) {
            send(context, "Spawn de " + target.m_36316_().getName() + " redefinido para " + island.displayName() + ".",
                    "Spawn for " + target.m_36316_().getName() + " reset to " + island.displayName() + ".");
            return 1;
        }
        // Both pending mechanisms are cancelled before the managed travel request, so earlier
        // queued moves cannot override the new spawn. The success message is sent only when the
        // travel is queued, and 0 is returned otherwise.
        IslandTeleportService.cancel(target.m_20148_());
        LogPoseTravelService.cancelSilently(target.m_20148_());
        boolean queued = LogPoseTravelService.requestManagedTravel(context.getSource(), target, island.id());
        if (queued) {
            send(context, "Spawn de " + target.m_36316_().getName() + " redefinido para " + island.displayName() + ".",
                    "Spawn for " + target.m_36316_().getName() + " reset to " + island.displayName() + ".");
        }
        return queued ? 1 : 0;
    }

    /**
     * Single-word island argument. Its suggestions are normalized display names rather than ids,
     * and islandByInput accepts either form.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> islandArgument() {
        return Commands.m_82129_("island", StringArgumentType.word())
                .suggests(IslandCommands::suggestIslandIds);
    }

    /**
     * Package-visible greedy variant for tp, so multi-word display names and quoted names can be
     * typed. Suggestions come from suggestTeleportIslands over the catalog for the seed of the
     * server's m_129783_ level.
     */
    static RequiredArgumentBuilder<CommandSourceStack, String> teleportIslandArgument() {
        return Commands.m_82129_("island", StringArgumentType.greedyString())
                .suggests((context, builder) -> suggestTeleportIslands(
                        OnePieceGeography.allClaimIslands(context.getSource().m_81377_().m_129783_().m_7328_()), builder));
    }

    /**
     * An explicit island argument takes priority and is matched against the catalog for the
     * m_129783_ level's seed. Without one, the island under the player is used.
     */
    private static Optional<IslandDefinition> targetIsland(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        Optional<String> raw = islandArgumentText(context);
        if (raw.isPresent()) {
            return islandByInput(context.getSource().m_81377_().m_129783_(), raw.get());
        }
        return currentIsland(player);
    }

    /**
     * Variant for operator commands that falls back to the command source's position instead of a
     * player's.
     */
    private static Optional<IslandDefinition> targetIsland(CommandContext<CommandSourceStack> context) {
        Optional<String> raw = islandArgumentText(context);
        if (raw.isPresent()) {
            return islandByInput(context.getSource().m_81377_().m_129783_(), raw.get());
        }
        return sourceIsland(context);
    }

    /**
     * StringArgumentType.getString throws IllegalArgumentException when the node has no "island"
     * argument, so this turns "argument absent" into an empty Optional. A blank value is treated
     * as absent too.
     */
    private static Optional<String> islandArgumentText(CommandContext<CommandSourceStack> context) {
        try {
            String raw = StringArgumentType.getString(context, "island");
            return raw == null || raw.isBlank() ? Optional.empty() : Optional.of(raw);
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    private static Optional<IslandDefinition> islandByInput(ServerLevel level, String raw) {
        return islandByInput(OnePieceGeography.allClaimIslands(level.m_7328_()), raw);
    }

    /**
     * Resolves user input in stages. Surrounding quotes are removed, the text is lowercased, and
     * one leading ilha/island word is stripped. The result is tried as an exact id over the whole
     * catalog, then normalized and matched again. For example, "\"Ilha Sample Rock\"" becomes
     * "sample rock", fails the id pass, then normalizes to "sample_rock" for the second pass.
     */
    static Optional<IslandDefinition> islandByInput(List<IslandDefinition> catalog, String raw) {
        String exact = raw.strip();
        // A quoted value must also end with a quote and have length of at least 2. A lone quote or
        // an unclosed quote yields empty instead of a partial match.
        if (exact.startsWith("\"")) {
            if (exact.length() < 2 || !exact.endsWith("\"")) {
                return Optional.empty();
            }
            exact = exact.substring(1, exact.length() - 1);
        }
        // The regex needs at least one space, underscore or hyphen after the prefix word, so
        // "island_x" becomes "x" while "islandx" is left as is.
        exact = exact.toLowerCase(Locale.ROOT).replaceFirst("^(?:ilha|island)[ _-]+", "");
        // The exact pass runs before the minor-island exclusion below, so typing a minor island's
        // full id still finds it.
        for (IslandDefinition island : catalog) {
            if (island.id().equals(exact)) {
                return Optional.of(island);
            }
        }

        // Input that normalizes to blank, such as only punctuation, is refused before the catalog
        // scan.
        String normalized = normalizeIslandInput(exact);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        // Minor islands are skipped for id matches only; display-name matches apply to every island.
        return catalog.stream()
                .filter(island -> (!island.id().contains("_minor_") && normalized.equals(island.id()))
                        || normalized.equals(normalizeIslandInput(island.displayName())))
                .findFirst();
    }

    /**
     * For each island, this may suggest the id, the display name, or both. An id is suggested when
     * the input is not quoted and m_82949_ accepts the lowercased input against it. A name is
     * suggested when the input is non-empty and m_82949_ accepts the normalized input against the
     * normalized name. Empty input therefore suggests only ids. Id suggestions show the display
     * name as tooltip and name suggestions show the id.
     */
    static CompletableFuture<Suggestions> suggestTeleportIslands(List<IslandDefinition> catalog, SuggestionsBuilder builder) {
        String input = builder.getRemaining().stripLeading();
        String idPrefix = input.toLowerCase(Locale.ROOT);
        boolean quoted = input.startsWith("\"");
        // Normalization drops quotes, accents and the leading ilha/island word, so a partial input
        // "\"Ilha Sa" becomes the prefix "sa".
        String namePrefix = normalizeIslandInput(input);
        for (IslandDefinition island : catalog) {
            String id = island.id();
            String name = island.displayName();
            if (!quoted && SharedSuggestionProvider.m_82949_(idPrefix, id)) {
                builder.suggest(id, Component.m_237113_(name));
            }
            if (!input.isEmpty() && SharedSuggestionProvider.m_82949_(namePrefix, normalizeIslandInput(name))) {
                // The name is suggested in the same style as the input: wrapped in quotes when the
                // input is quoted, normalized when the input already contains an underscore, and
                // the raw display name otherwise.
                String suggestion = quoted
                        ? "\"" + name + "\""
                        : (input.contains("_") ? normalizeIslandInput(name) : name);
                builder.suggest(suggestion, Component.m_237113_(id));
            }
        }
        return builder.buildFuture();
    }

    /**
     * Suggests normalized display names, with duplicates removed and islands whose names normalize
     * to blank skipped. Two islands sharing a display name therefore produce one suggestion.
     */
    private static CompletableFuture<Suggestions> suggestIslandIds(CommandContext<CommandSourceStack> context,
                                                                   SuggestionsBuilder builder) {
        ServerLevel level = context.getSource().m_81377_().m_129783_();
        Stream<String> suggestions = OnePieceGeography.allClaimIslands(level.m_7328_())
                .stream()
                .map(island -> normalizeIslandInput(island.displayName()))
                .filter(value -> !value.isBlank())
                .distinct();
        return SharedSuggestionProvider.m_82981_(suggestions, builder);
    }

    /**
     * Lowercases, strips accents by NFD-decomposing and removing marks, turns hyphens and spaces
     * into underscores, drops any other character outside a-z, 0-9 and underscore, collapses
     * repeated underscores, then removes one leading "ilha_" or "island_". For example, "  Ilha
     * Água-Doce " becomes "agua_doce". Null gives an empty string.
     */
    private static String normalizeIslandInput(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = Normalizer.normalize(raw.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('-', '_')
                .replace(' ', '_')
                .replaceAll("[^a-z0-9_]", "")
                .replaceAll("_+", "_");
        if (normalized.startsWith("ilha_")) {
            normalized = normalized.substring("ilha_".length());
        } else if (normalized.startsWith("island_")) {
            normalized = normalized.substring("island_".length());
        }
        return normalized;
    }

    /**
     * Empty unless the player is in the Level.f_46428_ dimension. Otherwise it asks
     * OnePieceGeography for the claim island at the player's position, using the level's m_7328_
     * value.
     */
    private static Optional<IslandDefinition> currentIsland(ServerPlayer player) {
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            return Optional.empty();
        }
        ServerLevel level = player.m_284548_();
        return OnePieceGeography.claimIslandAt(level.m_7328_(), player.m_146903_(), player.m_146907_());
    }

    /**
     * Same rule as currentIsland but driven by the source's position, turned into a BlockPos with
     * m_274446_ so x and z are whole block values.
     */
    private static Optional<IslandDefinition> sourceIsland(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        if (level.m_46472_() != Level.f_46428_) {
            return Optional.empty();
        }
        BlockPos pos = BlockPos.m_274446_(context.getSource().m_81371_());
        return OnePieceGeography.claimIslandAt(level.m_7328_(), pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Convenience for text that needs no translation, such as the numbered ranking rows.
     */
    private static void send(CommandContext<CommandSourceStack> context, String message) {
        send(context, message, message);
    }

    /**
     * The message is built in a supplier passed to m_288197_. A source with no player entity
     * passes null to OmpMessages.component, leaving the language choice to that method.
     */
    private static void send(CommandContext<CommandSourceStack> context, String pt, String en) {
        ServerPlayer player = context.getSource().m_81373_() instanceof ServerPlayer sourcePlayer ? sourcePlayer : null;
        context.getSource().m_288197_(() -> OmpMessages.component(player, pt, en), false);
    }

    private static void sendNoTargetIsland(CommandContext<CommandSourceStack> context) {
        sendNoTargetIsland(context, "Voce nao esta em uma ilha.", "You are not on an island.");
    }

    /**
     * If an island argument was typed, the raw input is echoed in a not-found message. Otherwise
     * the caller's "not on an island" pair is used, which lets operator commands mention the
     * command source instead.
     */
    private static void sendNoTargetIsland(CommandContext<CommandSourceStack> context, String noCurrentPt, String noCurrentEn) {
        Optional<String> raw = islandArgumentText(context);
        if (raw.isPresent()) {
            send(context,
                    "Ilha alvo nao encontrada: " + raw.get() + ".",
                    "Target island not found: " + raw.get() + ".");
        } else {
            send(context, noCurrentPt, noCurrentEn);
        }
    }

    /**
     * Only English readers get a translation; every other language receives the label unchanged,
     * including null. For English, null, blank or "sem dono" become "Unclaimed", and the prefixes
     * "Tripulacao " and "Jogador " become "Crew " and "Player ", so "Jogador Bob" reads "Player
     * Bob".
     */
    private static String label(CommandContext<CommandSourceStack> context, String label) {
        ServerPlayer player = context.getSource().m_81373_() instanceof ServerPlayer sourcePlayer ? sourcePlayer : null;
        if (OmpMessages.language(player) != OmpMessages.Language.EN_US) {
            return label;
        }
        if (label == null || label.isBlank()) {
            return "Unclaimed";
        }
        if ("sem dono".equalsIgnoreCase(label)) {
            return "Unclaimed";
        }
        if (label.startsWith("Tripulacao ")) {
            return "Crew " + label.substring("Tripulacao ".length());
        }
        if (label.startsWith("Jogador ")) {
            return "Player " + label.substring("Jogador ".length());
        }
        return label;
    }

    /**
     * Only a leading "Ilha " is swapped for "Island " for English readers; other display names
     * pass through unchanged.
     */
    private static String islandName(CommandContext<CommandSourceStack> context, IslandDefinition island) {
        ServerPlayer player = context.getSource().m_81373_() instanceof ServerPlayer sourcePlayer ? sourcePlayer : null;
        String name = island.displayName();
        if (OmpMessages.language(player) == OmpMessages.Language.EN_US && name.startsWith("Ilha ")) {
            return "Island " + name.substring("Ilha ".length());
        }
        return name;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the server locale is, so 7.5 prints
     * as "7.50" and 100 as "100.00".
     */
    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Lowercases with Locale.ROOT and turns spaces into underscores. This is the only
     * normalization applied to crew names here, so "Red_Crew" and "red_crew" map to the same key.
     */
    private static String normalizeCrewArg(String crew) {
        return crew.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Prefers the crew-based target that ScoreTarget.forPlayer builds from
     * MineMineNoMiBridge.crewOf. When that is empty, the player's own UUID and profile name are
     * used.
     */
    private static ScoreTarget scoreTarget(ServerPlayer player) {
        return ScoreTarget.forPlayer(player, MineMineNoMiBridge.crewOf(player))
                .orElseGet(() -> ScoreTarget.player(player.m_20148_(), player.m_36316_().getName()));
    }

    /**
     * Resolves in three steps. An online player with this name gives that player's UUID and
     * profile name. Otherwise a valid UUID string is used with the UUID itself as label. Otherwise
     * a name-based UUID is derived from "offline:" plus the name, so the same name always maps to
     * the same UUID across calls.
     */
    private static ScoreTarget parseAdminPlayerTarget(CommandContext<CommandSourceStack> context, String raw) {
        String value = raw.trim();
        ServerPlayer online = context.getSource().m_81377_().m_6846_().m_11255_(value);
        if (online != null) {
            return ScoreTarget.player(online.m_20148_(), online.m_36316_().getName());
        }
        try {
            UUID uuid = UUID.fromString(value);
            return ScoreTarget.player(uuid, uuid.toString());
        } catch (IllegalArgumentException ignored) {
            return ScoreTarget.player(UUID.nameUUIDFromBytes(("offline:" + value).getBytes(StandardCharsets.UTF_8)), value);
        }
    }

    /**
     * Suggestion source for the flag argument, one id per IslandFlag constant in declaration
     * order.
     */
    private static Stream<String> flagIds() {
        return Stream.of(IslandFlag.values()).map(IslandFlag::id);
    }

    /**
     * Lists every value that messageClear accepts, in both languages, so suggestions and accepted
     * input stay in step.
     */
    private static Stream<String> messageTargets() {
        return Stream.of("enter", "exit", "all", "entrada", "saida", "tudo");
    }

    /**
     * Trims, collapses every run of whitespace (including newlines) into one space, then keeps at
     * most 160 UTF-16 characters. For example, "  hi \n  there " becomes "hi there", and a
     * 200-character message keeps its first 160.
     */
    private static String sanitizeMessage(String text) {
        if (text == null) {
            return "";
        }
        String sanitized = text.trim().replaceAll("\\s+", " ");
        return sanitized.length() <= 160 ? sanitized : sanitized.substring(0, 160);
    }

    /**
     * Starts a region at 1 on first sight and adds 1 on each later call through merge.
     */
    private static void increment(Map<RegionType, Integer> counts, RegionType region) {
        counts.merge(region, 1, Integer::sum);
    }

    /**
     * Lists sizes in IslandSize declaration order, skipping zero counts, as "SIZE=n" pairs joined
     * by commas. A null or empty map, or one with only zero counts, prints "-".
     */
    private static String formatSizes(Map<IslandSize, Integer> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (IslandSize size : IslandSize.values()) {
            int count = sizes.getOrDefault(size, 0);
            if (count <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(size).append('=').append(count);
        }
        return builder.length() == 0 ? "-" : builder.toString();
    }

    /**
     * Starts from OnePieceGeography.safeSpawnFor and reads the MOTION_BLOCKING_NO_LEAVES heightmap
     * at that x and z. When the surface Y is 63 or lower, the base position is kept. Otherwise the
     * result is surface.m_7494_(), derived from the heightmap surface.
     */
    private static BlockPos safeSpawnInLevel(ServerLevel level, IslandDefinition island) {
        BlockPos base = OnePieceGeography.safeSpawnFor(level.m_7328_(), island);
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(base.m_123341_(), 0, base.m_123343_()));
        return surface.m_123342_() <= 63 ? base : surface.m_7494_();
    }
}
