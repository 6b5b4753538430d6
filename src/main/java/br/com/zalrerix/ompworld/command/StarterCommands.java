/*
 * Registers a /starter command that lets players swap their assigned starter island among four
 * fixed choices, and is visible only where IslandAccess reports a One Piece world. A swap is
 * checked step by step: the player must be in the overworld, still have an open starter choice,
 * and stand on the island PlayerSpawnData has assigned to them. If all checks pass,
 * IslandTeleportService is asked to move the player, with a predicate that repeats those checks
 * and an arrival action that records the new island. The assignment, the open-choice flag and the
 * initial-spawn flag are all shared through the PlayerSpawnData of the overworld level.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.spawn.IslandTeleportService;
import br.com.zalrerix.ompworld.spawn.PlayerSpawnData;
import br.com.zalrerix.ompworld.spawn.SpawnFallProtection;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class StarterCommands {
    private StarterCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires filter hides the whole tree, including the bare /starter usage text, when
        // the source's level fails isOnePieceWorld. Each subcommand only binds a fixed catalog
        // island to change.
        dispatcher.register(Commands.m_82127_("starter")
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                .executes(StarterCommands::usage)
                .then(Commands.m_82127_("east").executes(context -> change(context, UniqueIslandCatalog.EAST_BLUE_STARTER)))
                .then(Commands.m_82127_("north").executes(context -> change(context, UniqueIslandCatalog.NORTH_BLUE_STARTER)))
                .then(Commands.m_82127_("west").executes(context -> change(context, UniqueIslandCatalog.WEST_BLUE_STARTER)))
                .then(Commands.m_82127_("south").executes(context -> change(context, UniqueIslandCatalog.SOUTH_BLUE_STARTER))));
    }

    private static int usage(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        player.m_213846_(OmpMessages.component(
                player,
                "Use /starter east, /starter north, /starter west ou /starter south enquanto ainda estiver na sua ilha inicial.",
                "Use /starter east, /starter north, /starter west, or /starter south while you are still on your starter island."));
        // Usage always reports one success to Brigadier, even though it changes nothing.
        return 1;
    }

    private static int change(CommandContext<CommandSourceStack> context, IslandDefinition target) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        // Any level key other than Level.f_46428_ is refused with result 0 before any spawn data
        // is read or changed.
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            player.m_213846_(OmpMessages.component(
                    player,
                    "Voce so pode trocar a ilha inicial no overworld.",
                    "You can only change your starter island in the overworld."));
            return 0;
        }

        ServerLevel overworld = player.m_284548_();
        PlayerSpawnData data = PlayerSpawnData.get(overworld);
        // A player with no stored island gets one from assignIfAbsent, so the checks below always
        // compare against some assignment.
        IslandDefinition assigned = data.assignedIsland(player.m_20148_()).orElseGet(() -> data.assignIfAbsent(player.m_20148_()));
        if (!data.starterChoiceOpen(player.m_20148_())) {
            player.m_213846_(OmpMessages.component(
                    player,
                    "Voce ja saiu da sua ilha inicial; a troca de starter foi bloqueada.",
                    "You already left your starter island; starter changes are now locked."));
            return 0;
        }
        // The lookup uses only the player's block x and z, and gives null when that column belongs
        // to no claimed island.
        IslandDefinition current = OnePieceGeography.claimIslandAt(overworld.m_7328_(), player.m_146903_(), player.m_146907_()).orElse(null);
        if (current == null || !current.id().equals(assigned.id())) {
            // Leaving the assigned starter island locks the starter choice for good
            data.closeStarterChoice(player.m_20148_());
            player.m_213846_(OmpMessages.component(
                    player,
                    "Voce precisa estar na sua ilha inicial atual para trocar de starter.",
                    "You must be on your current starter island to change starters."));
            return 0;
        }
        // Picking the island already assigned still counts as success (1), and any pending starter
        // teleport for this player is dropped.
        if (assigned.id().equals(target.id())) {
            IslandTeleportService.cancel(player.m_20148_());
            player.m_213846_(OmpMessages.component(player, "Essa ja e a sua ilha inicial.", "That is already your starter island."));
            return 1;
        }

        // The teleport only proceeds while the player is still eligible and standing on the assigned island
        return IslandTeleportService.request(player, target, currentPlayer ->
                data.starterChoiceOpen(currentPlayer.m_20148_())
                        && data.assignedIsland(currentPlayer.m_20148_())
                        .map(value -> value.id().equals(assigned.id()))
                        .orElse(false)
                        && OnePieceGeography.claimIslandAt(overworld.m_7328_(), currentPlayer.m_146903_(), currentPlayer.m_146907_())
                        .map(value -> value.id().equals(assigned.id()))
                        .orElse(false),
                (currentPlayer, pos) -> {
                    // A player riding something is dismounted first so the position change below
                    // applies to the player.
                    if (currentPlayer.m_20202_() != null) {
                        currentPlayer.m_8127_();
                    }
                    BlockPos high = SpawnFallProtection.highSpawn(currentPlayer, pos);
                    // Adding 0.5 to x and z centres the player on the block returned by highSpawn.
                    currentPlayer.m_6021_(high.m_123341_() + 0.5D, high.m_123342_(), high.m_123343_() + 0.5D);
                    // The squared distance must stay within 4, that is 2 blocks, and the player
                    // must still be in the captured overworld. For example, landing 3 blocks off
                    // gives 9 > 4, and throwing here means the island is never reassigned when
                    // arrival fails.
                    if (currentPlayer.m_284548_() != overworld || currentPlayer.m_20182_().m_82557_(Vec3.m_82539_(high)) > 4.0D) {
                        throw new IllegalStateException("Starter selection teleport did not reach its prepared arrival");
                    }
                    SpawnFallProtection.grant(currentPlayer);
                    // The new island is stored only after a verified arrival, and
                    // completeInitialSpawn is then marked for the same player.
                    IslandDefinition island = data.assignStarter(currentPlayer.m_20148_(), target);
                    data.completeInitialSpawn(currentPlayer.m_20148_());
                    currentPlayer.m_213846_(OmpMessages.component(
                            currentPlayer,
                            "Ilha inicial alterada para " + island.displayName() + ".",
                            "Starter island changed to " + englishIsland(island.displayName()) + "."));
                }) ? 1 : 0;
    }

    private static BlockPos safeSpawnInLevel(ServerLevel level, IslandDefinition island) {
        BlockPos base = OnePieceGeography.safeSpawnFor(level.m_7328_(), island);
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(base.m_123341_(), 0, base.m_123343_()));
        return surface.m_123342_() <= 63 ? base : surface.m_7494_();
    }

    /**
     * Turns a Portuguese "Ilha " prefix into "Island " for the English message, so "Ilha Azul"
     * becomes "Island Azul". Null and any other name come back unchanged.
     */
    private static String englishIsland(String name) {
        if (name != null && name.startsWith("Ilha ")) {
            return "Island " + name.substring("Ilha ".length());
        }
        return name;
    }
}
