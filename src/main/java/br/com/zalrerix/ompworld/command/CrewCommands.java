/*
 * Builds the /crew command tree and routes each branch to a handler that reads and changes crews
 * through MineMineNoMiBridge. A handler that changes a crew first checks its preconditions, for
 * most of them the acting crew via actingCrew or named. It then calls the bridge, and only when
 * the bridge reports success does it go through saved, which writes the backup and then replies.
 * Refusals go through fail and save nothing. Every reply carries a Portuguese and an English text,
 * and OmpMessages picks one for the player returned by player.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandClaim;
import br.com.zalrerix.ompworld.claim.IslandClaimsData;
import br.com.zalrerix.ompworld.crew.CrewMemberSnapshot;
import br.com.zalrerix.ompworld.crew.CrewPersistenceStore;
import br.com.zalrerix.ompworld.crew.CrewSnapshot;
import br.com.zalrerix.ompworld.integration.CrewInfo;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers /crew over the Mine Mine no Mi crews. Each handler returns 1 when it acts and 0 when
 * it refuses; every refusal is sent as a failure with its reason. Every change is written to the
 * crew backup at once, so the next reconcile does not undo it.
 */
public final class CrewCommands {
    private CrewCommands() {
    }

    /**
     * Players act on the crew they captain; the admin branch names the crew instead.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The whole tree is offered only where IslandAccess.isOnePieceWorld accepts the source's
        // level, and the admin branch only to sources passing m_6761_(2). Crew arguments are
        // single words, while new names take the rest of the line and may hold spaces. Admin kick
        // takes no crew argument because the target's own crew is used.
        dispatcher.register(Commands.m_82127_("crew")
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                .executes(CrewCommands::showOwn)
                .then(Commands.m_82127_("list").executes(CrewCommands::list))
                .then(Commands.m_82127_("show")
                        .executes(CrewCommands::showOwn)
                        .then(Commands.m_82129_("crew", StringArgumentType.word()).executes(CrewCommands::showNamed)))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(CrewCommands::create)))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> add(context, false))))
                .then(Commands.m_82127_("leave").executes(CrewCommands::leave))
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> kick(context, false))))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(context -> rename(context, false))))
                .then(Commands.m_82127_("disband").executes(context -> disband(context, false)))
                .then(Commands.m_82127_("admin")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("crew", StringArgumentType.word()).executes(context -> add(context, true)))))
                        .then(Commands.m_82127_("kick")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> kick(context, true))))
                        .then(Commands.m_82127_("rename")
                                .then(Commands.m_82129_("crew", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(context -> rename(context, true)))))
                        .then(Commands.m_82127_("disband")
                                .then(Commands.m_82129_("crew", StringArgumentType.word()).executes(context -> disband(context, true))))));
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        List<CrewInfo> crews = MineMineNoMiBridge.crews();
        // Each crew reads as its name and member count, e.g. "Red Hats (3), Navy (1)"; with no
        // crews the text ends after "Crews (0): ".
        String names = crews.stream().map(crew -> crew.name() + " (" + crew.members() + ")").collect(Collectors.joining(", "));
        send(context, "Tripulacoes (" + crews.size() + "): " + names, "Crews (" + crews.size() + "): " + names);
        return 1;
    }

    private static int showOwn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Optional<CrewInfo> crew = MineMineNoMiBridge.crewOf(context.getSource().m_81375_());
        return crew.isEmpty() ? fail(context, "Voce nao esta em uma tripulacao.", "You are not in a crew.") : show(context, crew.get());
    }

    private static int showNamed(CommandContext<CommandSourceStack> context) {
        Optional<CrewInfo> crew = named(context);
        // named has already sent the failure, so only 0 is returned here.
        return crew.isEmpty() ? 0 : show(context, crew.get());
    }

    /**
     * Usernames come from the live crew, or from the backup when the live data has no such crew.
     */
    private static int show(CommandContext<CommandSourceStack> context, CrewInfo crew) {
        // The live snapshot is matched by normalized name against crew.key(). When none matches,
        // the backup is searched by name, and when neither has the crew the member list is empty.
        List<CrewMemberSnapshot> members = MineMineNoMiBridge.crewSnapshots().stream()
                .filter(snapshot -> IslandClaim.normalizeCrew(snapshot.name()).equals(crew.key()))
                .findFirst()
                .or(() -> CrewPersistenceStore.crewByName(crew.name()))
                .map(CrewSnapshot::members)
                .orElse(List.of());
        // Matched by UUID, so members without one are skipped. With no match, or no members, the
        // captain shows as "-" while the count still comes from crew.members().
        String captain = members.stream().filter(member -> member.uuid() != null && member.uuid().equals(crew.captain()))
                .map(CrewMemberSnapshot::username).findFirst().orElse("-");
        String names = members.stream().map(CrewMemberSnapshot::username).collect(Collectors.joining(", "));
        send(context, "Tripulacao " + crew.name() + " - capitao: " + captain + " - " + crew.members() + " membros: " + names,
                "Crew " + crew.name() + " - captain: " + captain + " - " + crew.members() + " members: " + names);
        return 1;
    }

    private static int create(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String name = StringArgumentType.getString(context, "name");
        // Checks run in order: the caller must have no crew, then the name must be free, then the
        // bridge must create the crew.
        if (MineMineNoMiBridge.crewOf(player).isPresent()) {
            return fail(context, "Voce ja esta em uma tripulacao.", "You are already in a crew.");
        }
        if (MineMineNoMiBridge.crewByName(name).isPresent()) {
            return fail(context, "Ja existe uma tripulacao chamada " + name + ".", "A crew named " + name + " already exists.");
        }
        // A false from the bridge is reported as a plain failure with no further detail.
        if (!MineMineNoMiBridge.createCrew(player, name)) {
            return fail(context, "Nao foi possivel criar a tripulacao " + name + ".", "Could not create the crew " + name + ".");
        }
        return saved(context, "crew create", "Tripulacao " + name + " criada; voce e o capitao.",
                "Crew " + name + " created; you are its captain.");
    }

    private static int add(CommandContext<CommandSourceStack> context, boolean admin) throws CommandSyntaxException {
        // The permission check comes first, so a non-captain is refused before the target is
        // looked at.
        Optional<CrewInfo> crew = actingCrew(context, admin);
        if (crew.isEmpty()) {
            return 0;
        }
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        String who = target.m_36316_().getName();
        // A target already in any crew, this one included, is refused rather than moved.
        if (MineMineNoMiBridge.crewOf(target).isPresent()) {
            return fail(context, who + " ja esta em uma tripulacao.", who + " is already in a crew.");
        }
        if (!MineMineNoMiBridge.addPlayerToCrew(target, crew.get().name())) {
            return fail(context, "Nao foi possivel adicionar " + who + ".", "Could not add " + who + ".");
        }
        return saved(context, "crew add", who + " entrou na tripulacao " + crew.get().name() + ".",
                who + " joined the crew " + crew.get().name() + ".");
    }

    private static int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        // The crew is read before removal so its name is still available for the message.
        Optional<CrewInfo> crew = MineMineNoMiBridge.crewOf(player);
        if (crew.isEmpty()) {
            return fail(context, "Voce nao esta em uma tripulacao.", "You are not in a crew.");
        }
        if (!MineMineNoMiBridge.removePlayerFromCrew(player, false)) {
            return fail(context, "Nao foi possivel sair da tripulacao.", "Could not leave the crew.");
        }
        return saved(context, "crew leave", "Voce saiu da tripulacao " + crew.get().name() + ".",
                "You left the crew " + crew.get().name() + ".");
    }

    /**
     * A captain may kick only from their own crew; an admin kicks from whatever crew the target
     * is in.
     */
    private static int kick(CommandContext<CommandSourceStack> context, boolean admin) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        String who = target.m_36316_().getName();
        // Read before removal, so the message can name the crew the target was in. For an admin
        // this is the only crew check; a captain also needs the target's key to match their own.
        Optional<CrewInfo> targetCrew = MineMineNoMiBridge.crewOf(target);
        if (!admin) {
            Optional<CrewInfo> crew = actingCrew(context, false);
            if (crew.isEmpty()) {
                return 0;
            }
            if (targetCrew.isEmpty() || !targetCrew.get().key().equals(crew.get().key())) {
                return fail(context, who + " nao esta na sua tripulacao.", who + " is not in your crew.");
            }
        }
        // An admin kicking a player who has no crew reaches this refusal.
        if (targetCrew.isEmpty() || !MineMineNoMiBridge.removePlayerFromCrew(target, true)) {
            return fail(context, "Nao foi possivel expulsar " + who + ".", "Could not kick " + who + ".");
        }
        return saved(context, "crew kick", who + " foi expulso da tripulacao " + targetCrew.get().name() + ".",
                who + " was kicked from the crew " + targetCrew.get().name() + ".");
    }

    /**
     * The island claims of the crew follow the new name.
     */
    private static int rename(CommandContext<CommandSourceStack> context, boolean admin) throws CommandSyntaxException {
        Optional<CrewInfo> crew = actingCrew(context, admin);
        if (crew.isEmpty()) {
            return 0;
        }
        // Any crew that crewByName finds under the new name blocks the rename.
        String name = StringArgumentType.getString(context, "name");
        if (MineMineNoMiBridge.crewByName(name).isPresent()) {
            return fail(context, "Ja existe uma tripulacao chamada " + name + ".", "A crew named " + name + " already exists.");
        }
        // Claims move only after the bridge rename succeeds, using the old name and the current
        // captain; the count returned is reported as the number of islands updated.
        if (!MineMineNoMiBridge.renameCrew(crew.get().name(), name)) {
            return fail(context, "Nao foi possivel renomear a tripulacao.", "Could not rename the crew.");
        }
        int claims = IslandClaimsData.get(context.getSource().m_81372_()).migrateCrew(crew.get().name(), name, crew.get().captain());
        return saved(context, "crew rename", "Tripulacao renomeada para " + name + "; " + claims + " ilhas atualizadas.",
                "Crew renamed to " + name + "; " + claims + " islands updated.");
    }

    private static int disband(CommandContext<CommandSourceStack> context, boolean admin) throws CommandSyntaxException {
        Optional<CrewInfo> crew = actingCrew(context, admin);
        if (crew.isEmpty()) {
            return 0;
        }
        // Only the bridge is told; the crew's island claims are not touched here.
        if (!MineMineNoMiBridge.disbandCrew(crew.get().name())) {
            return fail(context, "Nao foi possivel dissolver a tripulacao.", "Could not disband the crew.");
        }
        return saved(context, "crew disband", "Tripulacao " + crew.get().name() + " dissolvida.",
                "Crew " + crew.get().name() + " disbanded.");
    }

    /**
     * The crew named by an admin, or else the crew of the source player when they may manage it:
     * as in IslandAccess.canManage, only the captain, or any member of a crew with no captain.
     * Empty once the refusal has been sent.
     */
    private static Optional<CrewInfo> actingCrew(CommandContext<CommandSourceStack> context, boolean admin) throws CommandSyntaxException {
        // A null captain means the crew has no captain, so any member passes. Example: a member
        // whose id differs from a set captain is refused, but the same member in a captainless
        // crew gets the crew back. When the caller has no crew, the empty result from the bridge
        // is returned as it is.
        if (admin) {
            return named(context);
        }
        ServerPlayer player = context.getSource().m_81375_();
        Optional<CrewInfo> crew = MineMineNoMiBridge.crewOf(player);
        if (crew.isEmpty()) {
            fail(context, "Voce nao esta em uma tripulacao.", "You are not in a crew.");
        } else if (crew.get().captain() != null && !crew.get().captain().equals(player.m_20148_())) {
            fail(context, "Apenas o capitao da tripulacao pode fazer isso.", "Only the crew captain can do that.");
            return Optional.empty();
        }
        return crew;
    }

    private static Optional<CrewInfo> named(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "crew");
        Optional<CrewInfo> crew = MineMineNoMiBridge.crewByName(name);
        // The refusal is sent here, so callers only turn an empty result into 0.
        if (crew.isEmpty()) {
            fail(context, "Tripulacao nao encontrada: " + name + ".", "Crew not found: " + name + ".");
        }
        return crew;
    }

    private static int saved(CommandContext<CommandSourceStack> context, String reason, String pt, String en) {
        // The backup is written before the reply, and only on this success path, so a refused
        // command leaves it as it was.
        CrewPersistenceStore.saveCurrent(reason);
        send(context, pt, en);
        return 1;
    }

    private static void send(CommandContext<CommandSourceStack> context, String pt, String en) {
        // The player is resolved once, outside the supplier, and used to choose the language.
        ServerPlayer player = player(context);
        context.getSource().m_288197_(() -> OmpMessages.component(player, pt, en), false);
    }

    private static int fail(CommandContext<CommandSourceStack> context, String pt, String en) {
        context.getSource().m_81352_(OmpMessages.component(player(context), pt, en));
        return 0;
    }

    /**
     * Non-player sources get a null player, which OmpMessages answers in Portuguese.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> context) {
        return context.getSource().m_81373_() instanceof ServerPlayer player ? player : null;
    }
}
