/*
 * Keeps per-world overrides of gameplay options in saved data and lays them over the options the
 * world was created with. Each Rule ties a command name to a key that serves both as the tag name
 * here and as the JSON property of WorldOptions, with a Brigadier argument giving its type and
 * bounds. activate or the static change builds a snapshot of creation and effective options.
 * active and forLevel return the effective options only while the creation object they get is the
 * one cached. change resolves a copy first and commits only if resolving succeeds.
 */
package br.com.zalrerix.ompworld;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

public final class WorldGameplaySettings extends SavedData {
    /**
     * Cache of the last resolved pair, null until activate or the static change runs; volatile so
     * another thread reading it sees the whole record.
     */
    private static volatile Snapshot current;

    /**
     * The argument type decides how resolve reads the stored tag: bool, integer, double, or
     * otherwise a string kept only if validMode accepts it. This class never checks the numeric
     * bounds, such as 15 to 60 for the fast travel minutes; they apply where the argument parses
     * command input.
     */
    public enum Rule {
        CLAIMS("claims", "claimMode", BoolArgumentType.bool()),
        DORIKI("dorikiperisland", "dominionDoriki", IntegerArgumentType.integer(0, 100_000)),
        INVENTORY("keepinventory", "keepInventoryMode", StringArgumentType.word()),
        FRUIT_LIVES("fruitlives", "fruitLivesEnabled", BoolArgumentType.bool()),
        PUBLIC_TELEPORT("publicislandteleport", "publicIslandTeleport", BoolArgumentType.bool()),
        FAST_TRAVEL("fasttravel", "fastTravelEnabled", BoolArgumentType.bool()),
        BLUE_MINUTES("fasttravelblueminutes", "fastTravelBlueMinutes", IntegerArgumentType.integer(15, 60)),
        PARADISE_MINUTES("fasttravelparadiseminutes", "fastTravelParadiseMinutes", IntegerArgumentType.integer(15, 60)),
        SPECIAL_MINUTES("fasttravelspecialminutes", "fastTravelSpecialMinutes", IntegerArgumentType.integer(15, 60)),
        NEW_WORLD_MINUTES("fasttravelnewworldminutes", "fastTravelNewWorldMinutes", IntegerArgumentType.integer(15, 60)),
        FIRST_CLAIM("firstclaimpoints", "firstClaimPoints", DoubleArgumentType.doubleArg(1, 1_000_000)),
        CONQUEST_MINIMUM("conquestminimumpoints", "conquestMinimumPoints", DoubleArgumentType.doubleArg(1, 1_000_000)),
        CONQUEST_ADVANTAGE("conquestadvantage", "conquestAdvantage", DoubleArgumentType.doubleArg(1, 10)),
        REVIEW("reviewminutes", "reviewMinutes", IntegerArgumentType.integer(1, 1_440)),
        DECAY("weeklydecaypercent", "weeklyDecayPercent", IntegerArgumentType.integer(0, 100)),
        PRESENCE("presencepoints", "presencePoints", DoubleArgumentType.doubleArg(0, 1_000_000)),
        BLOCKS("blockplacepoints", "blockPlacePoints", DoubleArgumentType.doubleArg(0, 1_000_000)),
        MONSTERS("monsterkillpoints", "monsterKillPoints", DoubleArgumentType.doubleArg(0, 1_000_000)),
        PLAYERS("playerkillpoints", "playerKillPoints", DoubleArgumentType.doubleArg(0, 1_000_000)),
        PROTECTION("protectionradius", "protectionRadius", IntegerArgumentType.integer(4, 128)),
        MMNM("mmnmrules", "mmnmRules", BoolArgumentType.bool()),
        PATROLS("patrolspawns", "patrolSpawns", BoolArgumentType.bool()),
        SEA_KINGS("seakingspawns", "seaKingSpawns", BoolArgumentType.bool()),
        QUESTS("quests", "questsEnabled", BoolArgumentType.bool()),
        QUEST_COUNT("questcount", "questCount", IntegerArgumentType.integer(1, 5)),
        REWARDS("questrewardmultiplier", "questRewardMultiplier", DoubleArgumentType.doubleArg(0, 10)),
        HAZARDS("hazards", "hazardsEnabled", BoolArgumentType.bool()),
        WRAP("borderwrapping", "borderWrapping", BoolArgumentType.bool());

        public final String command;
        public final String key;
        public final ArgumentType<?> argument;

        Rule(String command, String key, ArgumentType<?> argument) {
            this.command = command;
            this.key = key;
            this.argument = argument;
        }
    }

    private record Snapshot(WorldOptions creation, WorldOptions effective) {
    }

    /**
     * Holds only keys that have been set; while it is empty, resolve hands back the creation
     * options unchanged.
     */
    private final CompoundTag overrides = new CompoundTag();

    /**
     * Every ServerLevel reaches the same instance, because the lookup goes through its server to
     * one level's data storage, which creates an empty instance on first use.
     */
    public static WorldGameplaySettings get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                WorldGameplaySettings::load,
                WorldGameplaySettings::new,
                "ompworld_gameplay_settings"
        );
    }

    /**
     * Copies only tags whose names match a Rule key, so unknown entries in the save are dropped on
     * the next write.
     */
    public static WorldGameplaySettings load(CompoundTag tag) {
        WorldGameplaySettings settings = new WorldGameplaySettings();
        for (Rule rule : Rule.values()) {
            var value = tag.m_128423_(rule.key);
            if (value != null) {
                settings.overrides.m_128365_(rule.key, value.m_6426_());
            }
        }
        return settings;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag.m_128391_(overrides);
    }

    /**
     * With no overrides it returns the very same creation object, which the identity check in
     * effective relies on. Otherwise it rewrites the JSON form: an override of questCount 3
     * replaces only that property, and every other property keeps its creation value.
     */
    static WorldOptions resolve(WorldOptions creation, CompoundTag overrides) {
        if (overrides.m_128456_()) {
            return creation;
        }
        var json = creation.toJson();
        for (Rule rule : Rule.values()) {
            if (!overrides.m_128441_(rule.key)) continue;
            if (rule.argument instanceof BoolArgumentType) {
                json.addProperty(rule.key, overrides.m_128471_(rule.key));
            } else if (rule.argument instanceof IntegerArgumentType) {
                json.addProperty(rule.key, overrides.m_128451_(rule.key));
            } else if (rule.argument instanceof DoubleArgumentType) {
                json.addProperty(rule.key, overrides.m_128459_(rule.key));
            } else if (validMode(overrides.m_128461_(rule.key))) {
                json.addProperty(rule.key, overrides.m_128461_(rule.key));
            }
        }
        return WorldOptions.fromJson(json);
    }

    public static void activate(ServerLevel level) {
        var creation = WorldOptions.forLevel(level);
        current = new Snapshot(creation, resolve(creation, get(level).overrides));
    }

    /**
     * Compares by reference, not by equality, so if WorldOptions hands out a new creation object,
     * the cached overrides are ignored until activate runs again.
     */
    private static WorldOptions effective(WorldOptions creation) {
        var snapshot = current;
        return snapshot == null || snapshot.creation != creation
                ? creation
                : snapshot.effective;
    }

    public static WorldOptions active() {
        return effective(WorldOptions.active());
    }

    public static WorldOptions forLevel(LevelAccessor level) {
        return effective(WorldOptions.forLevel(level));
    }

    /**
     * The Java type of value picks the tag type, whatever rule.argument says; a String other than
     * true, false or one_piece, or any other type, throws before anything is stored.
     */
    public WorldOptions change(
            WorldOptions creation,
            Rule rule,
            Object value
    ) {
        CompoundTag candidate = overrides.m_6426_();
        if (value instanceof Boolean typed) {
            candidate.m_128379_(rule.key, typed);
        }
        else if (value instanceof Integer typed) {
            candidate.m_128405_(rule.key, typed);
        }
        else if (value instanceof Double typed) {
            candidate.m_128347_(rule.key, typed);
        }
        else if (value instanceof String mode && validMode(mode)) {
            candidate.m_128359_(rule.key, mode);
        }
        else throw new IllegalArgumentException("Expected true, false or one_piece");
        // Resolving before the commit means a failure in fromJson leaves the saved overrides
        // untouched.
        WorldOptions result = resolve(creation, candidate);
        overrides.m_128365_(rule.key, candidate.m_128423_(rule.key));
        // Marks the saved data dirty so the server writes it out with the world.
        m_77762_();
        return result;
    }

    public static void change(
            ServerLevel level,
            Rule rule,
            Object value
    ) {
        var creation = WorldOptions.forLevel(level);
        var result = get(level).change(creation, rule, value);
        // Replacing the snapshot lets active and forLevel return the new options without another
        // activate.
        current = new Snapshot(creation, result);
    }

    /**
     * Resolves against the given options on each call instead of reading the cached snapshot.
     */
    public boolean fruitLivesEnabled(WorldOptions options) {
        return resolve(options, overrides).fruitLivesEnabled();
    }

    public String keepInventoryMode(WorldOptions options) {
        return resolve(options, overrides).keepInventoryMode();
    }

    public static boolean fruitLivesEnabled(ServerLevel level) {
        return forLevel(level).fruitLivesEnabled();
    }

    public static String keepInventoryMode(ServerLevel level) {
        return forLevel(level).keepInventoryMode();
    }

    /**
     * Writes straight to the overrides and leaves the snapshot as it is, so the static readers
     * return the new value only after activate or the static change rebuilds the snapshot.
     */
    public void setFruitLivesEnabled(boolean enabled) {
        overrides.m_128379_(Rule.FRUIT_LIVES.key, enabled);
        m_77762_();
    }

    public void setKeepInventoryMode(String mode) {
        if (!validMode(mode)) {
            throw new IllegalArgumentException("Expected true, false or one_piece");
        }
        overrides.m_128359_(Rule.INVENTORY.key, mode);
        m_77762_();
    }

    /**
     * Exact, case-sensitive match; null gives false.
     */
    public static boolean validMode(String mode) {
        return "true".equals(mode) || "false".equals(mode) || "one_piece".equals(mode);
    }

    /**
     * Both true and one_piece switch the boolean game rule on; only false turns it off.
     */
    public static void applyInventoryRule(ServerLevel level) {
        var mode = keepInventoryMode(level);
        level.m_46469_().m_46170_(GameRules.f_46133_).m_46246_(
                !"false".equals(mode),
                level.m_7654_()
        );
    }

}
