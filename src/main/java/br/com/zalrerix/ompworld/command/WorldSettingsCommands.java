/*
 * Builds the /island command tree, which is offered only to sources that
 * IslandAccess.isOnePieceWorld accepts for their level. The map branch opens the in-game map, but
 * only while the player holds a Log Pose. The settings branch, behind a level-2 source check,
 * lists every rule. Under it, each rule gets a node that either reports the rule's value or
 * changes it. A change goes through WorldGameplaySettings.change first. Only after it succeeds do
 * the follow-up steps run: applying the inventory rule, refreshing dominion bonuses, resending
 * command trees, and finally reporting the new value.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.WorldGameplaySettings;
import br.com.zalrerix.ompworld.WorldGameplaySettings.Rule;
import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.claim.IslandClaimsData;
import br.com.zalrerix.ompworld.claim.IslandDominionBonusData;
import br.com.zalrerix.ompworld.logpose.LogPoseInventory;
import br.com.zalrerix.ompworld.logpose.LogPoseNetwork;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.StringJoiner;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the /island command with its map and settings subcommands.
 */
public final class WorldSettingsCommands
{
    private WorldSettingsCommands()
    {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // Both subcommands hang off one root literal, so the world check on the root hides the map
        // and settings nodes as well.
        dispatcher.register(Commands.m_82127_("island")
                .requires(source -> IslandAccess.isOnePieceWorld(source.m_81372_()))
                .then(Commands.m_82127_("map")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            // LogPoseInventory.ensure runs before the held check, so the check
                            // sees the inventory as ensure left it.
                            LogPoseInventory.ensure(player);
                            if (!LogPoseInventory.isHeld(player)) {
                                // OmpMessages.component receives a Portuguese and an English text
                                // and chooses between them for this player; the 0 result tells
                                // Brigadier the command did nothing.
                                player.m_213846_(OmpMessages.component(player,
                                        "Segure o Log Pose na mao principal ou secundaria e use /island map novamente para abrir o mapa dentro do jogo.",
                                        "Hold the Log Pose in your main hand or offhand, then use /island map again to open the in-game map."));
                                return 0;
                            }

                            LogPoseNetwork.openMap(player);
                            return 1;
                        }))
                .then(settings()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> settings()
    {
        LiteralArgumentBuilder<CommandSourceStack> settings = Commands.m_82127_("settings")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    // Values are read from the settings' JSON form, keyed by each rule's key, so
                    // the listing shows exactly what report shows for a single rule.
                    JsonObject json = WorldGameplaySettings.forLevel(context.getSource().m_81372_()).toJson();
                    StringJoiner lines = new StringJoiner("\n");
                    for (Rule rule : Rule.values()) {
                        lines.add(rule.command + " = " + json.get(rule.key).getAsString());
                    }
                    // The listing passes false where a successful change passes true through
                    // report.
                    context.getSource().m_288197_(() -> Component.m_237113_(lines.toString()), false);
                    return 1;
                });
        // Every rule is reachable under its own command name, and the three literals added below
        // are extra names for the claims, Doriki and public-teleport rules.
        for (Rule rule : Rule.values()) {
            settings.then(setting(rule.command, rule));
        }
        settings.then(setting("claim", Rule.CLAIMS));
        settings.then(setting("doriki", Rule.DORIKI));
        settings.then(setting("publicteleport", Rule.PUBLIC_TELEPORT));
        return settings;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> setting(String name, Rule rule)
    {
        // The argument type comes from the rule, so Brigadier parses and rejects malformed values
        // before change ever sees them.
        RequiredArgumentBuilder<CommandSourceStack, ?> value = Commands.m_82129_("value", rule.argument);
        if (rule == Rule.INVENTORY) {
            // Only the inventory rule gets suggestions, because its accepted values are three
            // words rather than a plain boolean or number.
            value.suggests((context, builder) -> SharedSuggestionProvider.m_82967_(
                    new String[] {"true", "false", "one_piece"}, builder));
        }
        return Commands.m_82127_(name)
                .executes(context -> report(context.getSource(), rule, false))
                .then(value.executes(context -> {
                    // The level is taken from the server rather than from the source's own level,
                    // which report and the listing use.
                    ServerLevel level = context.getSource().m_81377_().m_129783_();
                    // This snapshot is taken before the change so the claim branch below can tell
                    // whether claim mode was just switched on.
                    WorldOptions before = WorldGameplaySettings.forLevel(level);
                    try {
                        // The parsed value is handed over untyped; change rejects what it won't
                        // accept with an IllegalArgumentException, whose message goes back to the
                        // sender with a 0 result.
                        WorldGameplaySettings.change(level, rule, context.getArgument("value", Object.class));
                    } catch (IllegalArgumentException ex) {
                        context.getSource().m_81352_(Component.m_237113_(ex.getMessage()));
                        return 0;
                    }
                    WorldOptions after = WorldGameplaySettings.forLevel(level);
                    if (rule == Rule.INVENTORY) {
                        WorldGameplaySettings.applyInventoryRule(level);
                    }
                    // Claim and Doriki changes refresh the dominion bonus state.
                    if (rule == Rule.CLAIMS || rule == Rule.DORIKI) {
                        IslandDominionBonusData bonuses = IslandDominionBonusData.get(level);
                        bonuses.syncBonusRate(level);
                        // Claims are reconciled only on the false-to-true edge of claim mode:
                        // turning it on reconciles, while turning it off or setting it to on again
                        // does not.
                        if (after.claimMode() && !before.claimMode()) {
                            bonuses.reconcileClaims(level, IslandClaimsData.get(level).allClaims());
                        }
                    }
                    // Resend the command tree so every player sees the updated set of commands.
                    if (rule == Rule.CLAIMS || rule == Rule.PUBLIC_TELEPORT
                            || rule == Rule.FAST_TRAVEL || rule == Rule.MMNM) {
                        for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
                            context.getSource().m_81377_().m_129892_().m_82095_(player);
                        }
                    }
                    // Passing true here distinguishes a change from the plain query in the
                    // no-argument branch.
                    return report(context.getSource(), rule, true);
                }));
    }

    private static int report(CommandSourceStack source, Rule rule, boolean changed)
    {
        // The value is read back through toJson and the rule's key, so the reply reflects what was
        // stored after any validation in change.
        String current = WorldGameplaySettings.forLevel(source.m_81372_()).toJson().get(rule.key).getAsString();
        source.m_288197_(() -> Component.m_237113_(rule.command + " = " + current), changed);
        return 1;
    }
}
