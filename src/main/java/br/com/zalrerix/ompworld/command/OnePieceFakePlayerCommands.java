/*
 * Runs a rotating pair of server-side fake players through the external /fakeplayer command, and
 * keeps them protected, skinned and announced. The admin command turns persistence on or off in a
 * properties file. Server start and a periodic tick check read that flag and call spawnMissing,
 * which kills characters outside the rotation, spawns or moves the active pair, and queues skin
 * work. The nested scheduler holds three per-server queues of delayed commands, skin applications
 * and auto-spawn attempts, drains them at the end of each tick, and cancels damage events for
 * managed fakes. Skins come from a built texture URL, then local skin-plugin cache files, then a
 * profile lookup off the server thread.
 */
package br.com.zalrerix.ompworld.command;

import br.com.zalrerix.ompworld.OmpDiscordAnnouncements;
import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.google.common.collect.LinkedHashMultimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static state. LAST_SKIN_REFRESH_TICK is shared by the command paths, the skin path
 * and the scheduler, and it is cleared on remove and on server stop.
 */
public final class OnePieceFakePlayerCommands {
    private static final int SKIN_DELAY_TICKS = 80;
    /**
     * Delay given with every skin request from spawnMissing. applySkin finds the player by name
     * and gives up if it is not online, so the request is queued this many ticks after the spawn
     * command rather than run at once.
     */
    private static final int DIRECT_SKIN_DELAY_TICKS = 110;
    /**
     * The first auto-spawn attempt after server start is queued this many ticks ahead. Retries use
     * AUTO_RETRY_DELAY_TICKS, up to MAX_AUTO_SPAWN_ATTEMPTS attempts in all, so the last attempt
     * lands 100 + 19 × 600 = 11,500 ticks after start.
     */
    private static final int AUTO_SPAWN_DELAY_TICKS = 100;
    private static final int AUTO_RETRY_DELAY_TICKS = 600;
    /**
     * The periodic check runs on ticks divisible by this value, so a new hourly pair can appear up
     * to 1,200 ticks after the wall-clock hour changes.
     */
    private static final int RECONCILE_INTERVAL_TICKS = 1200;
    private static final int MAX_AUTO_SPAWN_ATTEMPTS = 20;
    /**
     * ROTATION_SIZE and ROTATION_INTERVAL_MILLIS together drive currentRotation. With 20
     * characters and a size of 2 there are 10 groups, each shown for one wall-clock hour, so the
     * cycle repeats every 10 hours.
     */
    private static final int ROTATION_SIZE = 2;
    private static final long ROTATION_INTERVAL_MILLIS = 60L * 60L * 1000L;
    private static final int DISCORD_ROTATION_COLOR = 0xD6A437;
    /**
     * Minimum gap between two skin requests for the same character: 20 × 60 × 30 = 36,000 ticks.
     * scheduleSkinIfDue drops any request that comes sooner.
     */
    private static final int SKIN_REFRESH_INTERVAL_TICKS = 20 * 60 * 30;
    /**
     * Stored in the server directory's config/ompworld folder (see statePath). The STATE_ keys and
     * the extra descriptive keys written by setPersistentEnabled share this one file.
     */
    private static final String STATE_FILE = "one-piece-fakeplayers.properties";
    private static final String STATE_ENABLED = "enabled";
    /**
     * Persistent-data key under which markManagedFakePlayer stores the player's own id.
     * isOnePieceFakePlayer requires the stored id to equal the player's current id.
     */
    private static final String MANAGED_FAKE_PLAYER_TAG = "ompworld_managed_fake_player";
    private static final String STATE_LAST_ANNOUNCED_ROTATION = "last-announced-rotation";
    /**
     * Key that isMutable inserts and then removes to test whether a profile's property map accepts
     * writes. Any real entry under this key would be removed by that test.
     */
    private static final String PROPERTY_MUTABILITY_PROBE = "__ompworld_mutability_probe__";
    /**
     * Maps the lower-cased fake name to the tick of the last queued skin request. A value of 0 and
     * a missing entry both count as never, which scheduleSkinIfDue treats as due.
     */
    private static final Map<String, Integer> LAST_SKIN_REFRESH_TICK = new HashMap<>();
    /**
     * Order matters, because currentRotation takes consecutive pairs by index: entries 0 and 1
     * rotate together, then 2 and 3, and so on. The island reference is either a unique island id
     * or normal:N, and slim selects the slim model in the generated texture. The fake name is both
     * the name passed to the spawn command and the key for every later lookup.
     */
    private static final List<CharacterSpawn> CHARACTERS = List.of(
            new CharacterSpawn("MonkeyDLuffy", "starter_east_blue", true, "https://www.minecraftskins.com/uploads/skins/2025/07/29/monkey-d--luffy---one-piece-23433578.png"),
            new CharacterSpawn("RoronoaZoro", "normal:0", false, "https://www.minecraftskins.com/uploads/skins/2020/05/08/roronoa-zoro-14306045.png"),
            new CharacterSpawn("Nami", "skypiea", true, "https://www.minecraftskins.com/uploads/skins/2023/05/14/one-piece---nami---21602225.png"),
            new CharacterSpawn("Usopp", "starter_north_blue", true, "https://www.minecraftskins.com/uploads/skins/2023/08/07/usopp-one-piece-21870070.png"),
            new CharacterSpawn("Sanji", "starter_south_blue", true, "https://www.minecraftskins.com/uploads/skins/2023/05/14/one-piece---sanji---21602839.png"),
            new CharacterSpawn("TonyChopper", "drum", true, "https://www.minecraftskins.com/uploads/skins/2024/05/11/chopper-one-piece-22525910.png"),
            new CharacterSpawn("NicoRobin", "starter_west_blue", true, "https://www.minecraftskins.com/uploads/skins/2023/05/14/one-piece---nico-robin---21602982.png"),
            new CharacterSpawn("Franky", "sabaody", false, "https://www.minecraftskins.com/uploads/skins/2023/05/15/one-piece---franky---21604077.png"),
            new CharacterSpawn("Brook", "nether_gateway", true, "https://www.minecraftskins.com/uploads/skins/2025/04/11/brook-23184067.png"),
            new CharacterSpawn("Jinbe", "fishman_island", false, "https://www.minecraftskins.com/uploads/skins/2022/01/27/jinbe--one-piece--19792397.png"),
            new CharacterSpawn("PortgasAce", "marineford", false, "https://www.minecraftskins.com/uploads/skins/2019/04/30/portgas-d-ace-12963537.png"),
            new CharacterSpawn("TrafalgarLaw", "punk_hazard", false, "https://www.minecraftskins.com/uploads/skins/2020/01/28/one-piece----trafalgar-law--13819037.png"),
            new CharacterSpawn("EustassKid", "normal:1", false, "https://www.minecraftskins.com/uploads/skins/2023/12/20/eustass-kid-22196395.png"),
            new CharacterSpawn("BoaHancock", "normal:2", true, "https://www.minecraftskins.com/uploads/skins/2020/02/23/boa-hancock-jump-force-13888815.png"),
            new CharacterSpawn("Shanks", "end_gateway", false, "https://www.minecraftskins.com/uploads/skins/2012/12/14/skin_20121214045423137761.png"),
            new CharacterSpawn("Mihawk", "baltigo", false, "https://www.minecraftskins.com/uploads/skins/2020/05/05/dracule-mihawk-14278772.png"),
            new CharacterSpawn("Crocodile", "alabasta", true, "https://www.minecraftskins.com/uploads/skins/2022/06/11/crocodile-20420956.png"),
            new CharacterSpawn("Doflamingo", "mariejois", false, "https://www.minecraftskins.com/uploads/skins/2024/04/02/donquixote-doflamingo---one-piece---joker-22446770.png"),
            new CharacterSpawn("Kaido", "wano", false, "https://www.minecraftskins.com/uploads/skins/2020/10/27/kaido---one-piece---15604769.png"),
            new CharacterSpawn("BigMom", "whole_cake", false, "https://www.minecraftskins.com/uploads/skins/2025/02/21/big-mom--one-piece--23075466.png")
    );

    /**
     * Static holder only; never instantiated.
     */
    private OnePieceFakePlayerCommands() {
    }

    /**
     * Registers /opfakeplayers with spawn, list and remove, and the bare command behaves like
     * spawn. The requires filter hides the whole tree from sources that fail the level-2 check,
     * and from servers whose m_129783_ level is not accepted by IslandAccess.isOnePieceWorld.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("opfakeplayers")
                .requires(source -> source.m_6761_(2) && IslandAccess.isOnePieceWorld(source.m_81377_().m_129783_()))
                .executes(OnePieceFakePlayerCommands::spawn)
                .then(Commands.m_82127_("spawn")
                        .executes(OnePieceFakePlayerCommands::spawn))
                .then(Commands.m_82127_("list")
                        .executes(OnePieceFakePlayerCommands::list))
                .then(Commands.m_82127_("remove")
                        .executes(OnePieceFakePlayerCommands::remove)));
    }

    /**
     * Checks for the plugin command before touching state, so a missing plugin leaves persistence
     * unchanged and the command returns 0.
     */
    private static int spawn(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().m_81377_();
        if (!fakeplayerCommandAvailable(server)) {
            send(context, "Comando /fakeplayer nao esta registrado. Instale/ative o plugin fakeplayer.",
                    "Command /fakeplayer is not registered. Install/enable the fakeplayer plugin.");
            return 0;
        }

        // The flag is written before spawnMissing runs, so the periodic check keeps the rotation
        // going after this call. The returned count is of spawn commands issued, including any the
        // plugin rejected.
        setPersistentEnabled(server, true);
        int spawned = spawnMissing(server, (pt, en) -> send(context, pt, en));
        send(context,
                "Rotacao ativada. " + spawned + " fake players foram chamados agora; a cada 1 hora eles trocam por outros " + ROTATION_SIZE + " em outras ilhas.",
                "Rotation enabled. " + spawned + " fake players were spawned now; every 1 hour they rotate to " + ROTATION_SIZE + " others on different islands.");
        return spawned;
    }

    /**
     * Reports the stored flag, the pair active in the current hour, and every configured character
     * with its resolved island name. It falls back to the raw reference when the name does not
     * resolve, and returns the number of configured characters, which is 20 with the shown table.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        send(context, "Fake players One Piece configurados:", "Configured One Piece fake players:");
        send(context, persistentEnabled(context.getSource().m_81377_())
                        ? "Persistencia: rotacao de " + ROTATION_SIZE + " NPCs por hora."
                        : "Persistencia: desativada. Use /opfakeplayers spawn para ativar.",
                persistentEnabled(context.getSource().m_81377_())
                        ? "Persistence: " + ROTATION_SIZE + " NPCs per hour rotation."
                        : "Persistence: disabled. Use /opfakeplayers spawn to enable it.");
        Rotation rotation = currentRotation();
        send(context,
                "Ativos agora: " + rotationDescription(context.getSource().m_81377_(), rotation, false),
                "Active now: " + rotationDescription(context.getSource().m_81377_(), rotation, true));
        for (CharacterSpawn character : CHARACTERS) {
            IslandDefinition island = island(context.getSource().m_81377_(), character.islandRef());
            String islandName = island == null ? character.islandRef() : island.displayName();
            send(context, "- " + character.fakeName() + " | skin: custom-url | ilha: " + islandName,
                    "- " + character.fakeName() + " | skin: custom-url | island: " + islandName);
        }
        return CHARACTERS.size();
    }

    /**
     * Persistence is turned off first, even when the plugin command is missing, so the next
     * periodic check or restart will not bring the fakes back.
     */
    private static int remove(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().m_81377_();
        setPersistentEnabled(server, false);
        if (!fakeplayerCommandAvailable(server)) {
            send(context, "Persistencia desativada, mas o comando /fakeplayer nao esta registrado para remover online.",
                    "Persistence disabled, but /fakeplayer is not registered to remove online fake players.");
            return 0;
        }

        // Every command in this class runs from a source built through m_81325_(4).m_81324_() on
        // the server's own source, the same way spawnMissing and the tick scheduler build it.
        CommandSourceStack commandSource = server.m_129893_().m_81325_(4).m_81324_();
        int removed = 0;
        for (CharacterSpawn character : CHARACTERS) {
            // Only names that pass the plugin-metadata check are killed, so a real player holding
            // one of these names is left alone. markManagedFakePlayer also stamps the id on each
            // match.
            ServerPlayer player = server.m_6846_().m_11255_(character.fakeName());
            if (markManagedFakePlayer(player)) {
                run(server, commandSource, "fakeplayer kill " + character.fakeName());
                removed++;
            }
        }
        // Clearing the map lets the next spawn request a skin at once instead of waiting out the
        // 36,000-tick gap.
        LAST_SKIN_REFRESH_TICK.clear();
        send(context, "Remocao solicitada para " + removed + " fake players de One Piece. Persistencia desativada.",
                "Removal requested for " + removed + " One Piece fake players. Persistence disabled.");
        return removed;
    }

    /**
     * Brings the online fakes in line with the current rotation and returns how many spawn
     * commands were issued. For each character outside the active pair, it kills a
     * plugin-confirmed fake of that name. For each active character, it resolves the island and
     * then either adopts and moves an online fake or issues a spawn command. Names held by
     * unconfirmed players and islands that do not resolve are reported through the reporter and
     * skipped. It does nothing and returns 0 when the m_129783_ level is not a matching world.
     */
    private static int spawnMissing(MinecraftServer server, SpawnReporter reporter) {
        ServerLevel level = server.m_129783_();
        if (!IslandAccess.isOnePieceWorld(level)) {
            return 0;
        }

        CommandSourceStack commandSource = server.m_129893_().m_81325_(4).m_81324_();
        int spawned = 0;
        int removed = 0;
        // The rotation is computed once, so every character in this pass is judged against the
        // same hour slot even if the clock crosses a boundary during the loop.
        Rotation rotation = currentRotation();

        for (CharacterSpawn character : CHARACTERS) {
            ServerPlayer existing = server.m_6846_().m_11255_(character.fakeName());
            // Inactive characters that are offline or unconfirmed fall through to continue without
            // any command.
            if (!rotation.active().contains(character)) {
                if (markManagedFakePlayer(existing)) {
                    run(server, commandSource, "fakeplayer kill " + character.fakeName());
                    // Forgetting the refresh tick means the character's skin is requested at once
                    // the next time it is active.
                    LAST_SKIN_REFRESH_TICK.remove(characterKey(character));
                    removed++;
                }
                continue;
            }
            IslandDefinition island = island(server, character.islandRef());
            if (island == null) {
                reporter.report("Ilha nao encontrada para " + character.fakeName() + ": " + character.islandRef(),
                        "Island not found for " + character.fakeName() + ": " + character.islandRef());
                continue;
            }

            // Computed before the online-player branch because both the teleport check and the
            // spawn command use it.
            BlockPos pos = safeSpawn(level, island);
            if (existing != null) {
                // Treat an online player with this name as ours only when the plugin guards confirm that identity.
                if (!markManagedFakePlayer(existing)) {
                    reporter.report("Nome em uso por jogador nao gerenciado: " + character.fakeName(),
                            "Name is in use by an unmanaged player: " + character.fakeName());
                    continue;
                }
                protectFakePlayer(existing);
                // Teleports only when the fake is in another level or the distance measure from
                // m_123331_ exceeds 16, so a fake that has drifted a little is not pulled back on
                // every check.
                if (existing.m_9236_() != level || existing.m_20183_().m_123331_(pos) > 16.0D) {
                    run(server, commandSource, "tp " + character.fakeName() + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
                }
                // Throttled by scheduleSkinIfDue, so calling this on every periodic check queues
                // at most one request per 36,000 ticks per character.
                scheduleSkinIfDue(server, character, DIRECT_SKIN_DELAY_TICKS);
                continue;
            }

            String spawnCommand = "fakeplayer spawn " + character.fakeName()
                    + " minecraft:overworld " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
            int result = run(server, commandSource, spawnCommand);
            // A non-positive result is only logged. The character still counts as spawned and a
            // skin is still queued, and applySkin logs a warning if the player never appears.
            if (result <= 0) {
                OmpWorld.LOGGER.warn("Fakeplayer spawn command returned {} for {}.", result, character.fakeName());
            }
            scheduleSkinIfDue(server, character, DIRECT_SKIN_DELAY_TICKS);
            spawned++;
        }

        // shouldAnnounceRotation stores the slot, so the announcement fires once per hourly slot
        // across all callers and restarts. Whichever caller comes first in a slot, the command or
        // the periodic check, triggers it.
        if (shouldAnnounceRotation(server, rotation.slot())) {
            announceRotation(server, rotation, spawned, removed);
        }

        return spawned;
    }

    /**
     * Maps wall-clock time to a group of ROTATION_SIZE consecutive characters. The slot is whole
     * hours since the epoch, pairCount rounds the character count up to whole groups, and floorMod
     * picks the group. Example: at slot 13 with 20 characters, pairCount = 10, pairIndex = 3 and
     * start = 6, so indexes 6 and 7 are active. With an odd count such as 21, the last group's
     * second entry would wrap through % to index 0.
     */
    private static Rotation currentRotation() {
        long slot = Math.floorDiv(System.currentTimeMillis(), ROTATION_INTERVAL_MILLIS);
        // Math.max keeps at least one group, so floorMod never divides by zero when the list is
        // empty.
        int pairCount = Math.max(1, (CHARACTERS.size() + ROTATION_SIZE - 1) / ROTATION_SIZE);
        int pairIndex = Math.floorMod(slot, pairCount);
        int start = pairIndex * ROTATION_SIZE;
        List<CharacterSpawn> active = new ArrayList<>();
        for (int index = 0; index < ROTATION_SIZE && index < CHARACTERS.size(); index++) {
            active.add(CHARACTERS.get((start + index) % CHARACTERS.size()));
        }
        return new Rotation(slot, pairIndex, List.copyOf(active));
    }

    /**
     * Returns true at most once per slot. The first caller records the slot in the state file and
     * gets true; later callers find the stored value and get false. Because the whole file is
     * rewritten, this also sets enabled=true and the descriptive keys again. If the read failed
     * and returned empty properties, the rewritten file holds only the keys set here.
     */
    private static boolean shouldAnnounceRotation(MinecraftServer server, long slot) {
        Properties properties = readState(server);
        String rotationKey = Long.toString(slot);
        if (rotationKey.equals(properties.getProperty(STATE_LAST_ANNOUNCED_ROTATION))) {
            return false;
        }
        properties.setProperty(STATE_LAST_ANNOUNCED_ROTATION, rotationKey);
        properties.setProperty(STATE_ENABLED, "true");
        properties.setProperty("characters", Integer.toString(CHARACTERS.size()));
        properties.setProperty("mode", "hourly-pair-rotation");
        properties.setProperty("rotation-size", Integer.toString(ROTATION_SIZE));
        properties.setProperty("rotation-interval-minutes", Long.toString(ROTATION_INTERVAL_MILLIS / 60_000L));
        writeState(server, properties);
        return true;
    }

    /**
     * Sends the bilingual text in chat to every online player that is not a managed fake, logs it
     * with the counts, and queues one Discord embed with both languages. The fixed wording says
     * two characters whatever ROTATION_SIZE is.
     */
    private static void announceRotation(MinecraftServer server, Rotation rotation, int spawned, int removed) {
        String pt = "Dois NPCs de One Piece chegaram por 1 hora: "
                + rotationDescription(server, rotation, false)
                + ". Encontre-os nas ilhas e clique com o botao direito para receber o bonus unico.";
        String en = "Two One Piece NPCs arrived for 1 hour: "
                + rotationDescription(server, rotation, true)
                + ". Find them on the islands and right-click to claim the one-time bonus.";
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!isOnePieceFakePlayer(player)) {
                player.m_213846_(rotationComponent(player, pt, en));
            }
        }
        OmpWorld.LOGGER.info("[NPCs] {} Spawned: {}. Removed: {}.", pt, spawned, removed);
        OmpDiscordAnnouncements.queueEmbed(
                DISCORD_ROTATION_COLOR,
                "[NPCs] Personagens em destaque | Featured NPCs",
                "**PT-BR**\n- Dois personagens chegaram por **1 hora**.\n"
                        + discordRotationLines(server, rotation, false)
                        + "- Clique com o botao direito no NPC para receber o bonus unico.\n\n"
                        + "**EN-US**\n- Two characters arrived for **1 hour**.\n"
                        + discordRotationLines(server, rotation, true)
                        + "- Right-click the NPC to claim the one-time bonus.");
    }

    /**
     * Builds "[G] [NPCs] message" from three coloured parts. OmpMessages.text picks the Portuguese
     * or English string for this player.
     */
    private static Component rotationComponent(ServerPlayer player, String pt, String en) {
        return Component.m_237113_("[G] ").m_130940_(ChatFormatting.BLUE)
                .m_7220_(Component.m_237113_("[NPCs] ")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_(OmpMessages.text(player, pt, en)).m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * One markdown line per active character, with the name and island in bold. Each line ends in
     * a newline so the caller can append the closing line directly.
     */
    private static String discordRotationLines(MinecraftServer server, Rotation rotation, boolean english) {
        StringBuilder lines = new StringBuilder();
        for (CharacterSpawn character : rotation.active()) {
            lines.append("- **").append(displayName(character)).append("** ")
                    .append(english ? "is on **" : "esta em **")
                    .append(islandName(server, character))
                    .append("**.\n");
        }
        return lines.toString();
    }

    /**
     * Joins the active characters as "name on island". With a ROTATION_SIZE of 2 the result reads
     * "A on X and B on Y", a single entry is returned as it is, and an empty rotation gives none
     * or nenhum. More than two entries would all be joined with "and".
     */
    private static String rotationDescription(MinecraftServer server, Rotation rotation, boolean english) {
        List<String> parts = rotation.active().stream()
                .map(character -> displayName(character) + (english ? " on " : " em ") + islandName(server, character))
                .toList();
        if (parts.isEmpty()) {
            return english ? "none" : "nenhum";
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return String.join(english ? " and " : " e ", parts);
    }

    /**
     * Falls back to the raw reference, such as normal:1, when island() cannot resolve it.
     */
    private static String islandName(MinecraftServer server, CharacterSpawn character) {
        IslandDefinition island = island(server, character.islandRef());
        return island == null ? character.islandRef() : island.displayName();
    }

    /**
     * Spaced display names for the fake names that are stored without spaces; any other name is
     * shown as stored.
     */
    private static String displayName(CharacterSpawn character) {
        return switch (character.fakeName()) {
            case "MonkeyDLuffy" -> "Monkey D. Luffy";
            case "RoronoaZoro" -> "Roronoa Zoro";
            case "TonyChopper" -> "Tony Chopper";
            case "NicoRobin" -> "Nico Robin";
            case "PortgasAce" -> "Portgas D. Ace";
            case "TrafalgarLaw" -> "Trafalgar Law";
            case "EustassKid" -> "Eustass Kid";
            case "BoaHancock" -> "Boa Hancock";
            case "BigMom" -> "Big Mom";
            case "Doflamingo" -> "Donquixote Doflamingo";
            case "Mihawk" -> "Dracule Mihawk";
            default -> character.fakeName();
        };
    }

    /**
     * Throttles skin requests per character. Example: the last request was at tick 1,000. At tick
     * 20,000 the gap is 19,000, which is below 36,000, so nothing is queued. At tick 37,000 the
     * gap equals 36,000 and a new request is queued. The tick is recorded when the request is
     * queued, not when it is applied, so a failed application still holds off the next request
     * unless applySkin removed the entry because the player was offline.
     */
    private static void scheduleSkinIfDue(MinecraftServer server, CharacterSpawn character, int delayTicks) {
        String key = characterKey(character);
        int now = server.m_129921_();
        int lastRefresh = LAST_SKIN_REFRESH_TICK.getOrDefault(key, 0);
        // A stored value of 0 counts as never refreshed, so a request recorded at tick 0 does not
        // throttle.
        if (lastRefresh > 0 && now - lastRefresh < SKIN_REFRESH_INTERVAL_TICKS) {
            return;
        }
        LAST_SKIN_REFRESH_TICK.put(key, now);
        ScheduledFakePlayerCommands.scheduleSkin(server, delayTicks, character);
    }

    /**
     * Lower-casing matches the case-insensitive name checks elsewhere, so map keys do not depend
     * on how a name is capitalised.
     */
    private static String characterKey(CharacterSpawn character) {
        return character.fakeName().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads the flag from disk on every call. A missing file, a missing key or a world that is not
     * matching all give false.
     */
    private static boolean persistentEnabled(MinecraftServer server) {
        if (!IslandAccess.isOnePieceWorld(server.m_129783_())) {
            return false;
        }
        Properties properties = readState(server);
        return Boolean.parseBoolean(properties.getProperty(STATE_ENABLED, "false"));
    }

    /**
     * Read-modify-write keeps last-announced-rotation and any other stored keys. The extra keys
     * describe the setup and are not read back by this class.
     */
    private static void setPersistentEnabled(MinecraftServer server, boolean enabled) {
        Properties properties = readState(server);
        properties.setProperty(STATE_ENABLED, Boolean.toString(enabled));
        properties.setProperty("characters", Integer.toString(CHARACTERS.size()));
        properties.setProperty("mode", "hourly-pair-rotation");
        properties.setProperty("rotation-size", Integer.toString(ROTATION_SIZE));
        properties.setProperty("rotation-interval-minutes", Long.toString(ROTATION_INTERVAL_MILLIS / 60_000L));
        writeState(server, properties);
    }

    /**
     * Creates config/ompworld as needed and overwrites the whole file. I/O failures are logged and
     * swallowed, so callers carry on as if the write had succeeded.
     */
    private static void writeState(MinecraftServer server, Properties properties) {
        Path path = statePath(server);
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "One Piece fake player persistence");
            }
        } catch (IOException exception) {
            OmpWorld.LOGGER.warn("Could not save One Piece fake player persistence state to {}.", path, exception);
        }
    }

    /**
     * Returns empty properties when the file is absent. On a read error it logs and returns
     * whatever load had parsed before failing.
     */
    private static Properties readState(MinecraftServer server) {
        Properties properties = new Properties();
        Path path = statePath(server);
        if (!Files.isRegularFile(path)) {
            return properties;
        }
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException exception) {
            OmpWorld.LOGGER.warn("Could not read One Piece fake player persistence state from {}.", path, exception);
        }
        return properties;
    }

    /**
     * Resolves against the directory from m_6237_, the same root used to find the skin-plugin
     * folders.
     */
    private static Path statePath(MinecraftServer server) {
        return server.m_6237_().toPath().resolve("config").resolve("ompworld").resolve(STATE_FILE);
    }

    /**
     * Checks the dispatcher root for either the literal fakeplayer or fp. Every command issued
     * here uses the long form, fakeplayer.
     */
    private static boolean fakeplayerCommandAvailable(MinecraftServer server) {
        return server.m_129892_().m_82094_().getRoot().getChild("fakeplayer") != null
                || server.m_129892_().m_82094_().getRoot().getChild("fp") != null;
    }

    /**
     * Returns the dispatcher's int result for the command string. Callers use it only for logging.
     */
    private static int run(MinecraftServer server, CommandSourceStack source, String command) {
        return server.m_129892_().m_230957_(source, command);
    }

    /**
     * normal:N picks the N-th island with theme NORMAL after sorting by display name, wrapping
     * with floorMod so any integer works. Sorting keeps the choice the same whatever order
     * allIslands returns. Example: with three normal islands sorted A, B, C, normal:4 gives index
     * 1 (island B) and normal:-1 gives C. A non-numeric suffix, or no normal islands at all,
     * returns null. Any other reference is looked up in UniqueIslandCatalog.
     */
    private static IslandDefinition island(MinecraftServer server, String islandRef) {
        if (islandRef.startsWith("normal:")) {
            try {
                int index = Integer.parseInt(islandRef.substring("normal:".length()));
                List<IslandDefinition> normalIslands = OnePieceGeography.allIslands(server.m_129783_().m_7328_()).stream()
                        .filter(island -> island.theme().name().equals("NORMAL"))
                        .sorted(Comparator.comparing(IslandDefinition::displayName))
                        .toList();
                return normalIslands.isEmpty() ? null : normalIslands.get(Math.floorMod(index, normalIslands.size()));
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        return UniqueIslandCatalog.byId(islandRef).orElse(null);
    }

    /**
     * Starts from the geography's safe spawn and reads the MOTION_BLOCKING_NO_LEAVES heightmap at
     * that column. If the top is at y 63 or below, the base point is kept; otherwise the point one
     * above the surface is used. Example: a surface at y 80 gives y 81, and a surface at y 60
     * keeps the base.
     */
    private static BlockPos safeSpawn(ServerLevel level, IslandDefinition island) {
        BlockPos base = OnePieceGeography.safeSpawnFor(level.m_7328_(), island);
        BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(base.m_123341_(), 0, base.m_123343_()));
        return surface.m_123342_() <= 63 ? base : surface.m_7494_();
    }

    /**
     * Single-language overload that sends the same text for both languages.
     */
    private static void send(CommandContext<CommandSourceStack> context, String message) {
        send(context, message, message);
    }

    private static void send(CommandContext<CommandSourceStack> context, String pt, String en) {
        // The player is passed when the source entity is a ServerPlayer and is null otherwise, so
        // OmpMessages can choose the language.
        ServerPlayer player = context.getSource().m_81373_() instanceof ServerPlayer sourcePlayer ? sourcePlayer : null;
        context.getSource().m_288197_(() -> OmpMessages.component(player, pt, en), false);
    }

    /**
     * Runs on the server thread from the scheduler. Looks the fake up by name, drops its refresh
     * entry and logs if it is offline, and skips players the plugin does not confirm. Texture
     * sources are tried in order: the generated URL texture, then local skin-plugin cache files,
     * then a profile lookup off the server thread. With the shown table every character has a URL,
     * so the first branch always returns.
     */
    private static void applySkin(MinecraftServer server, CharacterSpawn character) {
        String fakeName = character.fakeName();
        ServerPlayer fakePlayer = server.m_6846_().m_11255_(fakeName);
        if (fakePlayer == null) {
            LAST_SKIN_REFRESH_TICK.remove(characterKey(character));
            OmpWorld.LOGGER.warn("Could not apply One Piece fake player skin: {} is not online.", fakeName);
            return;
        }
        if (!markManagedFakePlayer(fakePlayer)) {
            return;
        }
        protectFakePlayer(fakePlayer);

        Optional<Property> customTexture = customTexture(character);
        if (customTexture.isPresent()) {
            applySkinTexture(server, fakePlayer, customTexture.get());
            return;
        }

        String skinSource = character.fakeName();
        Optional<Property> cached = readSkinsRestorerTexture(server, skinSource);
        if (cached.isPresent()) {
            applySkinTexture(server, fakePlayer, cached.get());
            return;
        }

        // The profile lookup runs on the executor from Util.m_183991_, and the result is handed
        // back with server.execute. The fake is looked up again there because it may have left
        // while the lookup ran.
        Util.m_183991_().execute(() -> {
            Optional<Property> texture = fetchMojangTexture(server, skinSource);
            if (texture.isEmpty()) {
                OmpWorld.LOGGER.warn("Could not resolve skin texture for One Piece fake player {} from {}.", fakeName, skinSource);
                return;
            }
            server.execute(() -> {
                ServerPlayer currentFakePlayer = server.m_6846_().m_11255_(fakeName);
                if (isOnePieceFakePlayer(currentFakePlayer)) {
                    applySkinTexture(server, currentFakePlayer, texture.get());
                }
            });
        });
    }

    /**
     * Builds an unsigned textures property whose value is the Base64 of JSON shaped like
     * {"textures":{"SKIN":{"url":"…","metadata":{"model":"slim"}}}}, with the metadata part only
     * for slim characters. A blank URL returns empty, so applySkin falls through to the other
     * sources.
     */
    private static Optional<Property> customTexture(CharacterSpawn character) {
        if (character.skinUrl().isBlank()) {
            return Optional.empty();
        }
        StringBuilder json = new StringBuilder("{\"textures\":{\"SKIN\":{\"url\":\"")
                .append(escapeJson(character.skinUrl()))
                .append("\"");
        if (character.slim()) {
            json.append(",\"metadata\":{\"model\":\"slim\"}");
        }
        json.append("}}}");
        String value = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        return Optional.of(new Property("textures", value));
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for each quote is not doubled.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Does nothing unless the player is confirmed and tagged as managed; otherwise it re-applies
     * the three state calls on every adoption and in every damage handler.
     */
    private static void protectFakePlayer(ServerPlayer fakePlayer) {
        if (!isOnePieceFakePlayer(fakePlayer)) {
            return;
        }
        fakePlayer.m_20331_(true);
        fakePlayer.m_21153_(fakePlayer.m_21233_());
        fakePlayer.m_20095_();
    }

    /**
     * The player must pass the plugin check and carry the tag holding its own current id. A fake
     * that markManagedFakePlayer never stamped is not treated as managed, so the damage handlers
     * leave it alone.
     */
    public static boolean isOnePieceFakePlayer(ServerPlayer player) {
        return isConfiguredPluginFakePlayer(player)
                && player.getPersistentData().m_128403_(MANAGED_FAKE_PLAYER_TAG)
                && player.m_20148_().equals(player.getPersistentData().m_128342_(MANAGED_FAKE_PLAYER_TAG));
    }

    /**
     * Writes the tag whenever the plugin check passes and returns that result. Callers use it both
     * as a test and as the stamp, so each successful check also makes the player count as managed.
     */
    private static boolean markManagedFakePlayer(ServerPlayer player) {
        if (!isConfiguredPluginFakePlayer(player)) {
            return false;
        }
        player.getPersistentData().m_128362_(MANAGED_FAKE_PLAYER_TAG, player.m_20148_());
        return true;
    }

    /**
     * Needs both a configured name, compared case-insensitively, and the plugin's
     * fakeplayer:spawned_at metadata. The metadata is read by reflection through getBukkitEntity
     * and hasMetadata, so on a server without those methods the result is false. Any reflective or
     * runtime failure also gives false.
     */
    private static boolean isConfiguredPluginFakePlayer(ServerPlayer player) {
        if (player == null || !IslandAccess.isOnePieceWorld(player.m_284548_())) {
            return false;
        }
        // Requiring both the exact configured name and plugin metadata prevents a real player
        // who merely chooses one of these names from being adopted as a protected NPC.
        if (CHARACTERS.stream().noneMatch(character -> character.fakeName().equalsIgnoreCase(player.m_36316_().getName()))) {
            return false;
        }
        try {
            Method getBukkitEntity = player.getClass().getMethod("getBukkitEntity");
            Object bukkitEntity = getBukkitEntity.invoke(player);
            if (bukkitEntity == null) {
                return false;
            }
            Method hasMetadata = bukkitEntity.getClass().getMethod("hasMetadata", String.class);
            return Boolean.TRUE.equals(hasMetadata.invoke(bukkitEntity, "fakeplayer:spawned_at"));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Runs off the server thread. Resolves the name to a profile through m_129927_, fills its
     * properties through the session service with a signature required, and copies the first
     * textures property. Returns empty when the name is unknown, when there is no texture, or when
     * the lookup throws.
     */
    private static Optional<Property> fetchMojangTexture(MinecraftServer server, String skinSource) {
        try {
            Optional<GameProfile> profile = server.m_129927_().m_10996_(skinSource);
            if (profile.isEmpty()) {
                return Optional.empty();
            }
            GameProfile filled = server.m_129925_().fillProfileProperties(profile.get(), true);
            Collection<Property> textures = filled.getProperties().get("textures");
            return textures.stream().findFirst().map(OnePieceFakePlayerCommands::copyTexture);
        } catch (RuntimeException exception) {
            OmpWorld.LOGGER.warn("Failed to fetch Mojang skin texture for {}.", skinSource, exception);
            return Optional.empty();
        }
    }

    /**
     * Checks both candidate plugin folders in turn, the cache lookup first and the name scan
     * second, and returns the first hit.
     */
    private static Optional<Property> readSkinsRestorerTexture(MinecraftServer server, String skinSource) {
        for (Path directory : skinsRestorerDirectories(server)) {
            Optional<Property> byCache = readSkinsRestorerTextureByCache(directory, skinSource);
            if (byCache.isPresent()) {
                return byCache;
            }
            Optional<Property> byName = readSkinsRestorerTextureByName(directory, skinSource);
            if (byName.isPresent()) {
                return byName;
            }
        }
        return Optional.empty();
    }

    /**
     * Covers servers whose plugin folder sits in the server root and servers where it sits under a
     * nested server directory.
     */
    private static List<Path> skinsRestorerDirectories(MinecraftServer server) {
        Path root = server.m_6237_().toPath();
        return List.of(
                root.resolve("plugins").resolve("SkinsRestorer"),
                root.resolve("server").resolve("plugins").resolve("SkinsRestorer")
        );
    }

    /**
     * The cache file <name>.mojangcache, matched case-insensitively, holds a uniqueId. The skin
     * itself is then read from skins/<uniqueId>.playerskin.
     */
    private static Optional<Property> readSkinsRestorerTextureByCache(Path directory, String skinSource) {
        Path cacheDirectory = directory.resolve("cache");
        Optional<Path> cacheFile = findCaseInsensitive(cacheDirectory, skinSource + ".mojangcache");
        if (cacheFile.isEmpty()) {
            return Optional.empty();
        }
        Optional<String> uniqueId = readJsonString(cacheFile.get(), "uniqueId");
        if (uniqueId.isEmpty()) {
            return Optional.empty();
        }
        return readSkinsRestorerTextureFile(directory.resolve("skins").resolve(uniqueId.get() + ".playerskin"));
    }

    /**
     * Fallback that parses every .playerskin file and takes the first whose lastKnownName equals
     * the name, ignoring case. Unreadable files are skipped through readSkinFileWithName. Which
     * match counts as first depends on the order of the directory listing.
     */
    private static Optional<Property> readSkinsRestorerTextureByName(Path directory, String skinSource) {
        Path skinDirectory = directory.resolve("skins");
        if (!Files.isDirectory(skinDirectory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(skinDirectory)) {
            return files
                    .filter(path -> path.getFileName().toString().endsWith(".playerskin"))
                    .map(OnePieceFakePlayerCommands::readSkinFileWithName)
                    .flatMap(Optional::stream)
                    .filter(skin -> skinSource.equalsIgnoreCase(skin.lastKnownName()))
                    .map(SkinTexture::property)
                    .findFirst();
        } catch (IOException exception) {
            OmpWorld.LOGGER.debug("Failed to scan SkinsRestorer skins in {}.", skinDirectory, exception);
            return Optional.empty();
        }
    }

    /**
     * A file without lastKnownName gets an empty name, so it parses but never matches a character
     * name.
     */
    private static Optional<SkinTexture> readSkinFileWithName(Path skinFile) {
        try (Reader reader = Files.newBufferedReader(skinFile, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String name = jsonString(json, "lastKnownName").orElse("");
            return textureProperty(json).map(property -> new SkinTexture(name, property));
        } catch (RuntimeException | IOException exception) {
            OmpWorld.LOGGER.debug("Failed to read SkinsRestorer skin file {}.", skinFile, exception);
            return Optional.empty();
        }
    }

    /**
     * A missing file gives empty. Parse and I/O errors are logged at debug level and also give
     * empty.
     */
    private static Optional<Property> readSkinsRestorerTextureFile(Path skinFile) {
        if (!Files.isRegularFile(skinFile)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(skinFile, StandardCharsets.UTF_8)) {
            return textureProperty(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException | IOException exception) {
            OmpWorld.LOGGER.debug("Failed to read SkinsRestorer skin file {}.", skinFile, exception);
            return Optional.empty();
        }
    }

    /**
     * Reads one top-level string field from a file. Any failure maps to empty rather than an
     * exception.
     */
    private static Optional<String> readJsonString(Path file, String field) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return jsonString(JsonParser.parseReader(reader).getAsJsonObject(), field);
        } catch (RuntimeException | IOException exception) {
            OmpWorld.LOGGER.debug("Failed to read JSON field {} from {}.", field, file, exception);
            return Optional.empty();
        }
    }

    /**
     * Absent, JSON null and blank values all count as missing. getAsString on a value that is not
     * a primitive throws, and the file readers catch that.
     */
    private static Optional<String> jsonString(JsonObject json, String field) {
        if (!json.has(field) || json.get(field).isJsonNull()) {
            return Optional.empty();
        }
        String value = json.get(field).getAsString();
        return value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    /**
     * value is required and signature is optional. The resulting property is named textures either
     * way.
     */
    private static Optional<Property> textureProperty(JsonObject json) {
        Optional<String> value = jsonString(json, "value");
        if (value.isEmpty()) {
            return Optional.empty();
        }
        Optional<String> signature = jsonString(json, "signature");
        return Optional.of(signature
                .map(text -> new Property("textures", value.get(), text))
                .orElseGet(() -> new Property("textures", value.get())));
    }

    /**
     * Tries the exact name first so the directory is not listed when the file is found directly.
     * Only then does it scan for a case-insensitive match and return the first one found.
     */
    private static Optional<Path> findCaseInsensitive(Path directory, String fileName) {
        Path direct = directory.resolve(fileName);
        if (Files.isRegularFile(direct)) {
            return Optional.of(direct);
        }
        if (!Files.isDirectory(directory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName)).findFirst();
        } catch (IOException exception) {
            OmpWorld.LOGGER.debug("Failed to scan directory {}.", directory, exception);
            return Optional.empty();
        }
    }

    /**
     * Replaces every textures entry in the fake's profile with a copy of the given one, then
     * resends player-info and entity packets so clients pick up the change. If the map cannot be
     * made writable, it logs and returns.
     */
    private static void applySkinTexture(MinecraftServer server, ServerPlayer fakePlayer, Property texture) {
        Optional<PropertyMap> properties = mutableProperties(fakePlayer.m_36316_());
        if (properties.isEmpty()) {
            OmpWorld.LOGGER.warn("Could not apply direct skin fallback to {} because its profile properties are immutable.",
                    fakePlayer.m_36316_().getName());
            return;
        }
        try {
            properties.get().removeAll("textures");
            properties.get().put("textures", copyTexture(texture));
            refreshSkinForViewers(server, fakePlayer);
        } catch (RuntimeException exception) {
            OmpWorld.LOGGER.warn("Could not apply direct skin fallback to {}.", fakePlayer.m_36316_().getName(), exception);
        }
    }

    /**
     * If the map rejects writes, it swaps PropertyMap's private properties field for a
     * LinkedHashMultimap copy through reflection and tests again. It returns empty when the swap
     * fails or the map still rejects writes.
     */
    private static Optional<PropertyMap> mutableProperties(GameProfile profile) {
        PropertyMap properties = profile.getProperties();
        if (isMutable(properties)) {
            return Optional.of(properties);
        }
        try {
            LinkedHashMultimap<String, Property> mutable = LinkedHashMultimap.create();
            mutable.putAll(properties);
            Field field = PropertyMap.class.getDeclaredField("properties");
            field.setAccessible(true);
            field.set(properties, mutable);
            return isMutable(properties) ? Optional.of(properties) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            OmpWorld.LOGGER.warn("Could not replace immutable profile properties for {}.", profile.getName(), exception);
            return Optional.empty();
        }
    }

    /**
     * Tests by writing: it puts and then removes the probe key. An UnsupportedOperationException
     * from the put means the map is read-only.
     */
    private static boolean isMutable(PropertyMap properties) {
        try {
            properties.put(PROPERTY_MUTABILITY_PROBE, new Property(PROPERTY_MUTABILITY_PROBE, "true"));
            properties.removeAll(PROPERTY_MUTABILITY_PROBE);
            return true;
        } catch (UnsupportedOperationException exception) {
            return false;
        }
    }

    /**
     * Rebuilds the property under the name textures, keeping the signature only when there is one.
     */
    private static Property copyTexture(Property texture) {
        return texture.hasSignature()
                ? new Property("textures", texture.getValue(), texture.getSignature())
                : new Property("textures", texture.getValue());
    }

    /**
     * Every online player other than the fake gets a remove-info packet and then an add-info
     * packet, so the player list picks up the new profile. Viewers in the same level within 192
     * blocks (36,864 compared against m_20280_) also get entity remove, entity add and the current
     * data values. Players farther away or in other levels get only the info packets.
     */
    private static void refreshSkinForViewers(MinecraftServer server, ServerPlayer fakePlayer) {
        ClientboundPlayerInfoRemovePacket removeInfo = new ClientboundPlayerInfoRemovePacket(List.of(fakePlayer.m_20148_()));
        ClientboundPlayerInfoUpdatePacket addInfo = ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(fakePlayer));
        ClientboundRemoveEntitiesPacket removeEntity = new ClientboundRemoveEntitiesPacket(new int[]{fakePlayer.m_19879_()});
        ClientboundAddPlayerPacket addEntity = new ClientboundAddPlayerPacket(fakePlayer);
        List<SynchedEntityData.DataValue<?>> entityData = fakePlayer.m_20088_().m_252804_();
        double refreshDistanceSqr = 192.0D * 192.0D;

        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (viewer == fakePlayer) {
                continue;
            }
            viewer.f_8906_.m_9829_(removeInfo);
            viewer.f_8906_.m_9829_(addInfo);
            if (viewer.m_9236_() == fakePlayer.m_9236_() && viewer.m_20280_(fakePlayer) <= refreshDistanceSqr) {
                viewer.f_8906_.m_9829_(removeEntity);
                viewer.f_8906_.m_9829_(addEntity);
                if (entityData != null && !entityData.isEmpty()) {
                    viewer.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(fakePlayer.m_19879_(), entityData));
                }
            }
        }
    }

    /**
     * fakeName is both the plugin spawn name and the lookup key; islandRef is a unique island id
     * or normal:N.
     */
    private record CharacterSpawn(String fakeName, String islandRef, boolean slim, String skinUrl) {
    }

    /**
     * slot is whole hours since the epoch, pairIndex is the group within the cycle, and active
     * holds the characters in that group.
     */
    private record Rotation(long slot, int pairIndex, List<CharacterSpawn> active) {
    }

    /**
     * Pairs a parsed skin file's lastKnownName with its texture for the name scan.
     */
    private record SkinTexture(String lastKnownName, Property property) {
    }

    /**
     * Receives the Portuguese and English text of a per-character problem. The command sends both
     * to the caller, while the periodic check logs only the first.
     */
    private interface SpawnReporter {
        void report(String pt, String en);
    }

    /**
     * Keeps delayed work in plain queues, each entry tied to one server instance and an absolute
     * runAtTick. Entries for a stopped server are dropped on stop rather than carried over to the
     * next one.
     */
    public static final class ScheduledFakePlayerCommands {
        private static final Queue<ScheduledCommand> COMMANDS = new ArrayDeque<>();
        private static final Queue<ScheduledSkin> SKINS = new ArrayDeque<>();
        private static final Queue<ScheduledAutoSpawn> AUTO_SPAWNS = new ArrayDeque<>();

        /**
         * Delays below 1 are raised to 1, so work queued during a tick's processing is due no
         * earlier than the next tick.
         */
        public static void schedule(MinecraftServer server, int delayTicks, String command) {
            COMMANDS.add(new ScheduledCommand(server, server.m_129921_() + Math.max(1, delayTicks), command));
        }

        public static void scheduleSkin(MinecraftServer server, int delayTicks, CharacterSpawn character) {
            SKINS.add(new ScheduledSkin(server, server.m_129921_() + Math.max(1, delayTicks), character));
        }

        public static void scheduleAutoSpawn(MinecraftServer server, int delayTicks, int attempt) {
            AUTO_SPAWNS.add(new ScheduledAutoSpawn(server, server.m_129921_() + Math.max(1, delayTicks), attempt));
        }

        /**
         * Only an enabled flag on disk starts the first auto-spawn attempt; a server with the flag
         * off waits for /opfakeplayers spawn.
         */
        @SubscribeEvent
        public void onServerStarted(ServerStartedEvent event) {
            MinecraftServer server = event.getServer();
            if (persistentEnabled(server)) {
                scheduleAutoSpawn(server, AUTO_SPAWN_DELAY_TICKS, 1);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onLivingAttack(LivingAttackEvent event) {
            // Highest priority makes the cancel happen before lower-priority listeners run; the
            // same pattern covers hurt and death.
            if (event.getEntity() instanceof ServerPlayer player && isOnePieceFakePlayer(player)) {
                protectFakePlayer(player);
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onLivingHurt(LivingHurtEvent event) {
            if (event.getEntity() instanceof ServerPlayer player && isOnePieceFakePlayer(player)) {
                protectFakePlayer(player);
                event.setCanceled(true);
                // The amount is zeroed as well, so a listener that still receives the cancelled
                // event sees no damage.
                event.setAmount(0.0F);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onLivingDeath(LivingDeathEvent event) {
            if (event.getEntity() instanceof ServerPlayer player && isOnePieceFakePlayer(player)) {
                protectFakePlayer(player);
                // Cancelling the death keeps the managed fake in the world.
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Each of the three queues is drained the same way once per tick at END. removeIf
            // pulls out the due entries for this server, which are then sorted by runAtTick and
            // run in that order. Within a tick, commands run before skins, and skins before
            // auto-spawn.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            MinecraftServer server = event.getServer();
            // Servers whose world is not matching never drain the queues, so their entries wait
            // until stop.
            if (!IslandAccess.isOnePieceWorld(server.m_129783_())) {
                return;
            }
            int now = server.m_129921_();

            List<ScheduledCommand> ready = new ArrayList<>();
            // Collecting first and running afterwards keeps the queue unchanged during removeIf,
            // even when a run queues new work.
            COMMANDS.removeIf(queued -> {
                boolean due = queued.server() == server && queued.runAtTick() <= now;
                if (due) {
                    ready.add(queued);
                }
                return due;
            });
            ready.sort(Comparator.comparingInt(ScheduledCommand::runAtTick));
            CommandSourceStack source = server.m_129893_().m_81325_(4).m_81324_();
            for (ScheduledCommand command : ready) {
                try {
                    // Each failure is logged on its own, so one failing command does not stop the
                    // rest.
                    run(server, source, command.command());
                } catch (RuntimeException exception) {
                    OmpWorld.LOGGER.warn("Scheduled fakeplayer command failed: {}", command.command(), exception);
                }
            }

            List<ScheduledSkin> readySkins = new ArrayList<>();
            SKINS.removeIf(queuedSkin -> {
                boolean due = queuedSkin.server() == server && queuedSkin.runAtTick() <= now;
                if (due) {
                    readySkins.add(queuedSkin);
                }
                return due;
            });
            readySkins.sort(Comparator.comparingInt(ScheduledSkin::runAtTick));
            for (ScheduledSkin skin : readySkins) {
                try {
                    applySkin(server, skin.character());
                } catch (RuntimeException exception) {
                    OmpWorld.LOGGER.warn("Scheduled One Piece fake player skin failed for {}.", skin.character().fakeName(), exception);
                }
            }

            List<ScheduledAutoSpawn> readyAutoSpawns = new ArrayList<>();
            AUTO_SPAWNS.removeIf(queuedAutoSpawn -> {
                boolean due = queuedAutoSpawn.server() == server && queuedAutoSpawn.runAtTick() <= now;
                if (due) {
                    readyAutoSpawns.add(queuedAutoSpawn);
                }
                return due;
            });
            readyAutoSpawns.sort(Comparator.comparingInt(ScheduledAutoSpawn::runAtTick));
            for (ScheduledAutoSpawn autoSpawn : readyAutoSpawns) {
                // The plugin command may still be missing, so reconcile queues the next attempt
                // itself.
                reconcilePersistentFakePlayers(server, true, autoSpawn.attempt());
            }
            // The periodic pass turns retry off, so a missing plugin command here just returns.
            // now > 0 excludes tick 0.
            if (now > 0 && now % RECONCILE_INTERVAL_TICKS == 0) {
                reconcilePersistentFakePlayers(server, false, 0);
            }
        }

        @SubscribeEvent
        public void onServerStopped(ServerStoppedEvent event) {
            // Drops this server's queued work and the whole refresh map, so a restarted server
            // starts with no throttling.
            MinecraftServer server = event.getServer();
            COMMANDS.removeIf(command -> command.server() == server);
            SKINS.removeIf(skin -> skin.server() == server);
            AUTO_SPAWNS.removeIf(autoSpawn -> autoSpawn.server() == server);
            LAST_SKIN_REFRESH_TICK.clear();
        }

        /**
         * Does nothing unless the flag is on. When the plugin command is missing, auto-spawn calls
         * queue attempt + 1 after 600 ticks until attempt 20 and then log a warning once, while
         * the periodic call just returns. With the command present, it runs spawnMissing and logs
         * the first text of each report as a warning.
         */
        private static void reconcilePersistentFakePlayers(MinecraftServer server, boolean retryIfUnavailable, int attempt) {
            if (!persistentEnabled(server)) {
                return;
            }
            if (!fakeplayerCommandAvailable(server)) {
                if (retryIfUnavailable && attempt < MAX_AUTO_SPAWN_ATTEMPTS) {
                    scheduleAutoSpawn(server, AUTO_RETRY_DELAY_TICKS, attempt + 1);
                } else if (retryIfUnavailable) {
                    OmpWorld.LOGGER.warn("Could not auto-spawn One Piece fake players: /fakeplayer is unavailable.");
                }
                return;
            }

            int spawned = spawnMissing(server, (pt, en) -> OmpWorld.LOGGER.warn(pt));
            if (spawned > 0) {
                OmpWorld.LOGGER.info("Respawned {} persistent One Piece fake players.", spawned);
            }
        }

        /**
         * runAtTick is an absolute tick on the owning server.
         */
        private record ScheduledCommand(MinecraftServer server, int runAtTick, String command) {
        }

        /**
         * The character is applied through applySkin once runAtTick is reached.
         */
        private record ScheduledSkin(MinecraftServer server, int runAtTick, CharacterSpawn character) {
        }

        /**
         * attempt starts at 1 and decides whether another retry may be queued.
         */
        private record ScheduledAutoSpawn(MinecraftServer server, int runAtTick, int attempt) {
        }
    }
}
