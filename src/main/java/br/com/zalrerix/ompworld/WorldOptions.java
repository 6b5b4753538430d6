/*
 * Holds every world-creation and gameplay option for a One Piece world as one validated value. A
 * Builder collects values over fixed defaults, and the private constructor copies them and runs
 * validate, so a bad combination fails at build time. toJson, fromJson and CODEC convert between
 * instances and JSON, and fingerprint hashes that same JSON. One process-wide instance is
 * published through activate, which also reconfigures UniqueIslandCatalog and clears
 * OnePieceGeography layout caches. forLevel instead reads the options held by a level's
 * OnePieceChunkGenerator.
 */
package br.com.zalrerix.ompworld;

import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.OnePieceGeography;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Immutable, versioned snapshot of the world creation options.
 */
public final class WorldOptions {
    /**
     * Bounds for worldRadius. validate also caps worldHalfHeight at worldRadius, so at the minimum
     * radius of 64_000 the half-height can only range from 32_000 to 64_000, even though
     * MAX_WORLD_HALF_HEIGHT is 96_000.
     */
    public static final int MIN_WORLD_RADIUS = 64_000;
    public static final int MAX_WORLD_RADIUS = 128_000;
    public static final int MIN_WORLD_HALF_HEIGHT = 32_000;
    public static final int MAX_WORLD_HALF_HEIGHT = 96_000;
    /**
     * Upper bound for minorIslandCount; validate pairs it with a lower bound of zero.
     */
    public static final int MAX_MINOR_ISLANDS = 100;

    /**
     * Decodes any serialized form by first converting it to Gson JSON, so the stored value must be
     * an object. A non-object, a mistyped property or a failed range check throws a
     * RuntimeException, which becomes a DataResult error carrying its message instead of escaping.
     * Encoding goes through toJson, so both directions share the same property names.
     */
    public static final Codec<WorldOptions> CODEC = Codec.PASSTHROUGH
            .comapFlatMap(dynamic -> {
                try {
                    // getAsJsonObject throws when the converted value is not a JSON object, and
                    // that exception reaches the catch below.
                    JsonObject json = dynamic.convert(JsonOps.INSTANCE).getValue().getAsJsonObject();
                    return DataResult.success(fromJson(json));
                } catch (RuntimeException exception) {
                    return DataResult.error(() -> "Invalid One Piece world options: " + exception.getMessage());
                }
            }, options -> new Dynamic<>(JsonOps.INSTANCE, options.toJson()));

    /**
     * Volatile, so active() sees the latest instance without locking; the only assignment after
     * initialisation is inside the synchronized activate. It starts as the inactive defaults, so
     * callers that ask before any world loads see the gameplay systems switched off.
     */
    private static volatile WorldOptions active = inactiveDefaults();

    /**
     * validate allows 1 to 3, and the value 1 pins the four layout fields that follow to fixed
     * values.
     */
    private final int layoutVersion;
    private final boolean northNegative;
    private final int worldRadius;
    private final int worldHalfHeight;
    private final int worldCornerRadius;
    private final int minorIslandCount;
    private final boolean claimMode;
    private final boolean publicIslandTeleport;
    private final boolean fastTravelEnabled;
    /**
     * The four fast-travel durations must form a non-decreasing chain, each lying between the
     * previous one and 60 minutes.
     */
    private final int fastTravelBlueMinutes;
    private final int fastTravelParadiseMinutes;
    private final int fastTravelSpecialMinutes;
    private final int fastTravelNewWorldMinutes;
    private final int dominionDoriki;
    private final double firstClaimPoints;
    private final double conquestMinimumPoints;
    private final double conquestAdvantage;
    private final int reviewMinutes;
    private final int weeklyDecayPercent;
    private final double presencePoints;
    private final double blockPlacePoints;
    private final double monsterKillPoints;
    private final double playerKillPoints;
    private final int protectionRadius;
    private final boolean mmnmRules;
    private final boolean fruitLivesEnabled;
    /**
     * The only reference-typed option; whether a value is allowed is decided by
     * WorldGameplaySettings.validMode during validate.
     */
    private final String keepInventoryMode;
    private final boolean patrolSpawns;
    private final boolean seaKingSpawns;
    private final boolean questsEnabled;
    private final int questCount;
    private final double questRewardMultiplier;
    private final boolean hazardsEnabled;
    private final boolean borderWrapping;
    private final boolean importedIslands;
    private final boolean structuresEnabled;

    /**
     * Each option added to this class needs a line here, in the Builder copy constructor, in
     * toJson and in fromJson. Without the last two, a saved value falls back to its builder
     * default on reload.
     */
    private WorldOptions(Builder builder) {
        this.layoutVersion = builder.layoutVersion;
        this.northNegative = builder.northNegative;
        this.worldRadius = builder.worldRadius;
        this.worldHalfHeight = builder.worldHalfHeight;
        this.worldCornerRadius = builder.worldCornerRadius;
        this.minorIslandCount = builder.minorIslandCount;
        this.claimMode = builder.claimMode;
        this.publicIslandTeleport = builder.publicIslandTeleport;
        this.fastTravelEnabled = builder.fastTravelEnabled;
        this.fastTravelBlueMinutes = builder.fastTravelBlueMinutes;
        this.fastTravelParadiseMinutes = builder.fastTravelParadiseMinutes;
        this.fastTravelSpecialMinutes = builder.fastTravelSpecialMinutes;
        this.fastTravelNewWorldMinutes = builder.fastTravelNewWorldMinutes;
        this.dominionDoriki = builder.dominionDoriki;
        this.firstClaimPoints = builder.firstClaimPoints;
        this.conquestMinimumPoints = builder.conquestMinimumPoints;
        this.conquestAdvantage = builder.conquestAdvantage;
        this.reviewMinutes = builder.reviewMinutes;
        this.weeklyDecayPercent = builder.weeklyDecayPercent;
        this.presencePoints = builder.presencePoints;
        this.blockPlacePoints = builder.blockPlacePoints;
        this.monsterKillPoints = builder.monsterKillPoints;
        this.playerKillPoints = builder.playerKillPoints;
        this.protectionRadius = builder.protectionRadius;
        this.mmnmRules = builder.mmnmRules;
        this.fruitLivesEnabled = builder.fruitLivesEnabled;
        this.keepInventoryMode = builder.keepInventoryMode;
        this.patrolSpawns = builder.patrolSpawns;
        this.seaKingSpawns = builder.seaKingSpawns;
        this.questsEnabled = builder.questsEnabled;
        this.questCount = builder.questCount;
        this.questRewardMultiplier = builder.questRewardMultiplier;
        this.hazardsEnabled = builder.hazardsEnabled;
        this.borderWrapping = builder.borderWrapping;
        this.importedIslands = builder.importedIslands;
        this.structuresEnabled = builder.structuresEnabled;
        // Must run after every assignment because it reads the fields, not the builder. Called any
        // earlier, it would check zero and null values.
        validate();
    }

    public int layoutVersion() {
        return layoutVersion;
    }

    public boolean northNegative() {
        return northNegative;
    }

    public int worldRadius() {
        return worldRadius;
    }

    public int worldHalfHeight() {
        return worldHalfHeight;
    }

    public int worldCornerRadius() {
        return worldCornerRadius;
    }

    public int minorIslandCount() {
        return minorIslandCount;
    }

    public boolean claimMode() {
        return claimMode;
    }

    public boolean publicIslandTeleport() {
        return publicIslandTeleport;
    }

    public boolean fastTravelEnabled() {
        return fastTravelEnabled;
    }

    public int fastTravelBlueMinutes() {
        return fastTravelBlueMinutes;
    }

    public int fastTravelParadiseMinutes() {
        return fastTravelParadiseMinutes;
    }

    public int fastTravelSpecialMinutes() {
        return fastTravelSpecialMinutes;
    }

    public int fastTravelNewWorldMinutes() {
        return fastTravelNewWorldMinutes;
    }

    public int dominionDoriki() {
        return dominionDoriki;
    }

    public double firstClaimPoints() {
        return firstClaimPoints;
    }

    public double conquestMinimumPoints() {
        return conquestMinimumPoints;
    }

    public double conquestAdvantage() {
        return conquestAdvantage;
    }

    public int reviewMinutes() {
        return reviewMinutes;
    }

    public int weeklyDecayPercent() {
        return weeklyDecayPercent;
    }

    public double presencePoints() {
        return presencePoints;
    }

    public double blockPlacePoints() {
        return blockPlacePoints;
    }

    public double monsterKillPoints() {
        return monsterKillPoints;
    }

    public double playerKillPoints() {
        return playerKillPoints;
    }

    public int protectionRadius() {
        return protectionRadius;
    }

    public boolean mmnmRules() {
        return mmnmRules;
    }

    public boolean fruitLivesEnabled() {
        return fruitLivesEnabled;
    }

    public String keepInventoryMode() {
        return keepInventoryMode;
    }

    public boolean patrolSpawns() {
        return patrolSpawns;
    }

    public boolean seaKingSpawns() {
        return seaKingSpawns;
    }

    public boolean questsEnabled() {
        return questsEnabled;
    }

    public int questCount() {
        return questCount;
    }

    public double questRewardMultiplier() {
        return questRewardMultiplier;
    }

    public boolean hazardsEnabled() {
        return hazardsEnabled;
    }

    public boolean borderWrapping() {
        return borderWrapping;
    }

    public boolean importedIslands() {
        return importedIslands;
    }

    public boolean structuresEnabled() {
        return structuresEnabled;
    }

    /**
     * Builder defaults: layout version 3, northNegative true, radius 64_000, half-height 32_000,
     * corner radius 8_000, with every gameplay switch on.
     */
    public static WorldOptions defaults() {
        return new Builder().build();
    }

    /**
     * Options of the original layout. Claims and MMNM rules default to on only
     * on a dedicated server.
     */
    public static WorldOptions legacyDefaults() {
        // Read once so claimMode and mmnmRules get the same answer. worldRadius keeps the builder
        // default of 64_000, and together with the other three layout values set here this matches
        // exactly what validate demands for layoutVersion 1.
        boolean legacyDedicated = legacyDedicated();
        return new Builder()
                .layoutVersion(1)
                .northNegative(false)
                .worldHalfHeight(48_000)
                .worldCornerRadius(12_000)
                .claimMode(legacyDedicated)
                .mmnmRules(legacyDedicated)
                .build();
    }

    private static boolean legacyDedicated() {
        // Decided by the distribution FML reports for the running process, not by any world
        // setting.
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    /**
     * Uses the same layout values as legacyDefaults, but each call builds a new object, which
     * matters to the identity check in activate.
     */
    private static WorldOptions inactiveDefaults() {
        // Used when no One Piece world is loaded: the gameplay systems stay off.
        return new Builder()
                .layoutVersion(1)
                .northNegative(false)
                .worldHalfHeight(48_000)
                .worldCornerRadius(12_000)
                .claimMode(false)
                .mmnmRules(false)
                .patrolSpawns(false)
                .seaKingSpawns(false)
                .questsEnabled(false)
                .fastTravelEnabled(false)
                .build();
    }

    /** The options most recently passed to {@link #activate}. */
    public static WorldOptions active() {
        // A plain volatile read; it may return a value that a concurrent activate is about to
        // replace.
        return active;
    }

    /**
     * The early return tests identity, not equals. An equal but distinct instance still replaces
     * active and repeats the catalog and cache work. Synchronized so that the assignment and the
     * two follow-up calls from concurrent callers do not interleave.
     */
    public static synchronized void activate(WorldOptions options) {
        Objects.requireNonNull(options);
        if (active == options) {
            return;
        }
        // The field is written before the catalog is configured and the caches are cleared. A
        // lock-free reader of active() can therefore see the new options while those two calls are
        // still running.
        active = options;
        UniqueIslandCatalog.configure(options);
        OnePieceGeography.clearLayoutCaches();
    }

    public static void resetActive() {
        // inactiveDefaults returns a fresh object, so this never takes the identity shortcut in
        // activate. Every reset therefore reconfigures the catalog and clears the caches.
        activate(inactiveDefaults());
    }

    /**
     * Returns the options of the OnePieceChunkGenerator reached through this call chain from a
     * server-side level. The result can differ from active(). A non-ServerLevel accessor, a null
     * overworld or any other generator type gives a fresh inactive-defaults instance instead.
     */
    public static WorldOptions forLevel(LevelAccessor level) {
        if (level instanceof ServerLevel serverLevel) {
            ServerLevel overworld = serverLevel.m_7654_().m_129783_();
            if (overworld != null && overworld.m_7726_().m_8481_() instanceof OnePieceChunkGenerator generator) {
                return generator.worldOptions();
            }
        }
        return inactiveDefaults();
    }

    /**
     * Starts a builder preloaded with this instance's values, so a modified copy can be built
     * without touching this one.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Gson keeps properties in insertion order, and fingerprint hashes this text. Reordering these
     * lines or renaming a key changes every fingerprint, and a renamed key is no longer read back
     * by fromJson. Int options serialize as whole numbers and double options as decimals;
     * firstClaimPoints of 100, for example, appears as 100.0.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("layoutVersion", layoutVersion);
        json.addProperty("northNegative", northNegative);
        json.addProperty("worldRadius", worldRadius);
        json.addProperty("worldHalfHeight", worldHalfHeight);
        json.addProperty("worldCornerRadius", worldCornerRadius);
        json.addProperty("minorIslandCount", minorIslandCount);
        json.addProperty("claimMode", claimMode);
        json.addProperty("publicIslandTeleport", publicIslandTeleport);
        json.addProperty("fastTravelEnabled", fastTravelEnabled);
        json.addProperty("fastTravelBlueMinutes", fastTravelBlueMinutes);
        json.addProperty("fastTravelParadiseMinutes", fastTravelParadiseMinutes);
        json.addProperty("fastTravelSpecialMinutes", fastTravelSpecialMinutes);
        json.addProperty("fastTravelNewWorldMinutes", fastTravelNewWorldMinutes);
        json.addProperty("dominionDoriki", dominionDoriki);
        json.addProperty("firstClaimPoints", firstClaimPoints);
        json.addProperty("conquestMinimumPoints", conquestMinimumPoints);
        json.addProperty("conquestAdvantage", conquestAdvantage);
        json.addProperty("reviewMinutes", reviewMinutes);
        json.addProperty("weeklyDecayPercent", weeklyDecayPercent);
        json.addProperty("presencePoints", presencePoints);
        json.addProperty("blockPlacePoints", blockPlacePoints);
        json.addProperty("monsterKillPoints", monsterKillPoints);
        json.addProperty("playerKillPoints", playerKillPoints);
        json.addProperty("protectionRadius", protectionRadius);
        json.addProperty("mmnmRules", mmnmRules);
        json.addProperty("fruitLivesEnabled", fruitLivesEnabled);
        json.addProperty("keepInventoryMode", keepInventoryMode);
        json.addProperty("patrolSpawns", patrolSpawns);
        json.addProperty("seaKingSpawns", seaKingSpawns);
        json.addProperty("questsEnabled", questsEnabled);
        json.addProperty("questCount", questCount);
        json.addProperty("questRewardMultiplier", questRewardMultiplier);
        json.addProperty("hazardsEnabled", hazardsEnabled);
        json.addProperty("borderWrapping", borderWrapping);
        json.addProperty("importedIslands", importedIslands);
        json.addProperty("structuresEnabled", structuresEnabled);
        return json;
    }

    /**
     * Every key is optional, and unknown keys are ignored. A missing key keeps the builder
     * default, except layoutVersion, which falls back to 2 rather than the builder's 3. For
     * example, {} yields version 2 with northNegative true, radius 64_000, half-height 32_000 and
     * corner radius 8_000, and it passes validate because only version 1 pins the dimensions.
     */
    public static WorldOptions fromJson(JsonObject json) {
        Builder builder = new Builder()
                .layoutVersion(2);
        if (json.has("layoutVersion")) builder.layoutVersion(integerValue(json, "layoutVersion"));
        if (json.has("northNegative")) builder.northNegative(booleanValue(json, "northNegative"));
        if (json.has("worldRadius")) builder.worldRadius(integerValue(json, "worldRadius"));
        if (json.has("worldHalfHeight")) builder.worldHalfHeight(integerValue(json, "worldHalfHeight"));
        if (json.has("worldCornerRadius")) builder.worldCornerRadius(integerValue(json, "worldCornerRadius"));
        if (json.has("minorIslandCount")) builder.minorIslandCount(integerValue(json, "minorIslandCount"));
        if (json.has("claimMode")) builder.claimMode(booleanValue(json, "claimMode"));
        if (json.has("publicIslandTeleport")) builder.publicIslandTeleport(booleanValue(json, "publicIslandTeleport"));
        if (json.has("fastTravelEnabled")) builder.fastTravelEnabled(booleanValue(json, "fastTravelEnabled"));
        if (json.has("fastTravelBlueMinutes")) builder.fastTravelBlueMinutes(integerValue(json, "fastTravelBlueMinutes"));
        if (json.has("fastTravelParadiseMinutes")) builder.fastTravelParadiseMinutes(integerValue(json, "fastTravelParadiseMinutes"));
        if (json.has("fastTravelSpecialMinutes")) builder.fastTravelSpecialMinutes(integerValue(json, "fastTravelSpecialMinutes"));
        if (json.has("fastTravelNewWorldMinutes")) builder.fastTravelNewWorldMinutes(integerValue(json, "fastTravelNewWorldMinutes"));
        if (json.has("dominionDoriki")) builder.dominionDoriki(integerValue(json, "dominionDoriki"));
        // Double options are read with plain getAsDouble rather than a checking helper. Their
        // finiteness and bounds are enforced afterwards in validate, when build runs.
        if (json.has("firstClaimPoints")) builder.firstClaimPoints(json.get("firstClaimPoints").getAsDouble());
        if (json.has("conquestMinimumPoints")) builder.conquestMinimumPoints(json.get("conquestMinimumPoints").getAsDouble());
        if (json.has("conquestAdvantage")) builder.conquestAdvantage(json.get("conquestAdvantage").getAsDouble());
        if (json.has("reviewMinutes")) builder.reviewMinutes(integerValue(json, "reviewMinutes"));
        if (json.has("weeklyDecayPercent")) builder.weeklyDecayPercent(integerValue(json, "weeklyDecayPercent"));
        if (json.has("presencePoints")) builder.presencePoints(json.get("presencePoints").getAsDouble());
        if (json.has("blockPlacePoints")) builder.blockPlacePoints(json.get("blockPlacePoints").getAsDouble());
        if (json.has("monsterKillPoints")) builder.monsterKillPoints(json.get("monsterKillPoints").getAsDouble());
        if (json.has("playerKillPoints")) builder.playerKillPoints(json.get("playerKillPoints").getAsDouble());
        if (json.has("protectionRadius")) builder.protectionRadius(integerValue(json, "protectionRadius"));
        if (json.has("mmnmRules")) builder.mmnmRules(booleanValue(json, "mmnmRules"));
        if (json.has("fruitLivesEnabled")) builder.fruitLivesEnabled(booleanValue(json, "fruitLivesEnabled"));
        // Taken as whatever string the property holds; validate decides whether it is acceptable.
        if (json.has("keepInventoryMode")) builder.keepInventoryMode(json.get("keepInventoryMode").getAsString());
        if (json.has("patrolSpawns")) builder.patrolSpawns(booleanValue(json, "patrolSpawns"));
        if (json.has("seaKingSpawns")) builder.seaKingSpawns(booleanValue(json, "seaKingSpawns"));
        if (json.has("questsEnabled")) builder.questsEnabled(booleanValue(json, "questsEnabled"));
        if (json.has("questCount")) builder.questCount(integerValue(json, "questCount"));
        if (json.has("questRewardMultiplier")) builder.questRewardMultiplier(json.get("questRewardMultiplier").getAsDouble());
        if (json.has("hazardsEnabled")) builder.hazardsEnabled(booleanValue(json, "hazardsEnabled"));
        if (json.has("borderWrapping")) builder.borderWrapping(booleanValue(json, "borderWrapping"));
        if (json.has("importedIslands")) builder.importedIslands(booleanValue(json, "importedIslands"));
        if (json.has("structuresEnabled")) builder.structuresEnabled(booleanValue(json, "structuresEnabled"));
        return builder.build();
    }

    /**
     * Accepts only a JSON number that is finite, whole and within int range. Because the check
     * goes through double, 64000, 64000.0 and 6.4E4 all give 64000, while 64000.5 or 3e9 are
     * rejected. getAsJsonPrimitive casts, so an array, object or null value throws a
     * ClassCastException, which CODEC also turns into an error result.
     */
    private static int integerValue(JsonObject json, String name) {
        JsonPrimitive primitive = json.getAsJsonPrimitive(name);
        if (!primitive.isNumber()) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
        double value = primitive.getAsDouble();
        // The range test comes before the cast because casting an out-of-range double to int
        // clamps silently to the nearest int limit instead of failing.
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
        return (int) value;
    }

    /**
     * Accepts a JSON boolean or the exact numbers 0 and 1. Anything else, including the string
     * "true", throws an IllegalArgumentException.
     */
    private static boolean booleanValue(JsonObject json, String name) {
        JsonPrimitive primitive = json.getAsJsonPrimitive(name);
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // getAsInt truncates, so the comparison with getAsDouble is what rejects fractions.
            // For 1.5, value is 1 but getAsDouble is 1.5, so control falls through to the
            // exception.
            int value = primitive.getAsInt();
            if (primitive.getAsDouble() == value && (value == 0 || value == 1)) {
                return value == 1;
            }
        }
        throw new IllegalArgumentException(name + " must be a boolean");
    }

    /** SHA-256 fingerprint of all options except structuresEnabled. */
    public String fingerprint() {
        try {
            JsonObject json = toJson();
            json.remove("structuresEnabled");
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(json.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; it
            // is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Stops at the first failure with an IllegalArgumentException naming the field. A bound that
     * depends on another field is checked after that field's own check, so the bound itself is
     * already known to be in range.
     */
    private void validate() {
        if (!WorldGameplaySettings.validMode(keepInventoryMode)) {
            throw new IllegalArgumentException("keepInventoryMode must be true, false or one_piece");
        }
        range("layoutVersion", layoutVersion, 1, 3);
        range("worldRadius", worldRadius, MIN_WORLD_RADIUS, MAX_WORLD_RADIUS);
        // The upper bound is the smaller of the radius and 96_000. A radius of 64_000 allows
        // 32_000 to 64_000, and a radius of 128_000 allows 32_000 to 96_000.
        range("worldHalfHeight", worldHalfHeight, MIN_WORLD_HALF_HEIGHT,
                Math.min(worldRadius, MAX_WORLD_HALF_HEIGHT));
        // Bounded by the smaller extent. With the defaults of 64_000 and 32_000, any corner radius
        // from 0 to 32_000 passes.
        range("worldCornerRadius", worldCornerRadius, 0,
                Math.min(worldRadius, worldHalfHeight));
        range("minorIslandCount", minorIslandCount, 0, MAX_MINOR_ISLANDS);
        range("fastTravelBlueMinutes", fastTravelBlueMinutes, 15, 60);
        // Each lower bound is the previous duration. With blue at 15, setting paradise to 10 fails
        // with "fastTravelParadiseMinutes must be between 15.0 and 60.0". Raising blue to 50 while
        // paradise keeps its default of 30 also fails, even though paradise itself did not change.
        range("fastTravelParadiseMinutes", fastTravelParadiseMinutes,
                fastTravelBlueMinutes, 60);
        range("fastTravelSpecialMinutes", fastTravelSpecialMinutes,
                fastTravelParadiseMinutes, 60);
        range("fastTravelNewWorldMinutes", fastTravelNewWorldMinutes,
                fastTravelSpecialMinutes, 60);
        range("dominionDoriki", dominionDoriki, 0, 100_000);
        range("firstClaimPoints", firstClaimPoints, 1, 1_000_000);
        range("conquestMinimumPoints", conquestMinimumPoints, 1, 1_000_000);
        range("conquestAdvantage", conquestAdvantage, 1, 10);
        // Upper bound is 1440, one day in minutes.
        range("reviewMinutes", reviewMinutes, 1, 24 * 60);
        range("weeklyDecayPercent", weeklyDecayPercent, 0, 100);
        range("presencePoints", presencePoints, 0, 1_000_000);
        range("blockPlacePoints", blockPlacePoints, 0, 1_000_000);
        range("monsterKillPoints", monsterKillPoints, 0, 1_000_000);
        range("playerKillPoints", playerKillPoints, 0, 1_000_000);
        range("protectionRadius", protectionRadius, 4, 128);
        range("questCount", questCount, 1, 5);
        range("questRewardMultiplier", questRewardMultiplier, 0, 10);
        // Applies to the two extents only, not the corner radius. 64_000 is 16 × 4_000 and passes,
        // while 64_008 would be 16 × 4_000.5 and fails.
        if (worldRadius % 16 != 0 || worldHalfHeight % 16 != 0) {
            throw new IllegalArgumentException("World half-width and half-height must be multiples of 16 blocks.");
        }
        // Version 1 accepts only the values legacyDefaults sets: radius 64_000 and half-height
        // 48_000 (128_000 × 96_000 in full), corner radius 12_000 and northNegative false. Any
        // other shape needs version 2 or 3.
        if (layoutVersion == 1
                && (northNegative || worldRadius != 64_000
                || worldHalfHeight != 48_000
                || worldCornerRadius != 12_000)) {
            throw new IllegalArgumentException("The historical layout has fixed dimensions (128000 x 96000) and orientation. Select Compact to customize the map.");
        }
    }

    /**
     * Takes doubles so int and double options share one check; ints widen to double exactly.
     * isFinite is needed because every comparison with NaN is false, so without it NaN would pass
     * both bounds. Bounds print as doubles, such as 15.0.
     */
    private static void range(String name, double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares the full serialized form, so every option counts, including structuresEnabled,
        // which fingerprint drops. Each call builds two JSON objects.
        return other instanceof WorldOptions options && toJson().equals(options.toJson());
    }

    @Override
    public int hashCode() {
        // Derived from the same JSON as equals, so equal instances always hash alike.
        return toJson().hashCode();
    }

    /**
     * Mutable, and its setters store values without checking; every rule is applied only when
     * build runs. These defaults are what defaults() returns and what fromJson uses for absent
     * keys, except layoutVersion.
     */
    public static final class Builder {
        private int layoutVersion = 3;
        private boolean northNegative = true;
        private int worldRadius = 64_000;
        private int worldHalfHeight = 32_000;
        private int worldCornerRadius = 8_000;
        private int minorIslandCount = 25;
        private boolean claimMode = true;
        private boolean publicIslandTeleport = true;
        private boolean fastTravelEnabled = true;
        private int fastTravelBlueMinutes = 15;
        private int fastTravelParadiseMinutes = 30;
        private int fastTravelSpecialMinutes = 45;
        private int fastTravelNewWorldMinutes = 60;
        private int dominionDoriki = 5_000;
        private double firstClaimPoints = 100;
        private double conquestMinimumPoints = 500;
        private double conquestAdvantage = 1.15;
        private int reviewMinutes = 120;
        private int weeklyDecayPercent = 20;
        private double presencePoints = 1;
        private double blockPlacePoints = 0.25;
        private double monsterKillPoints = 5;
        private double playerKillPoints = 100;
        private int protectionRadius = 64;
        private boolean mmnmRules = true;
        private boolean fruitLivesEnabled = true;
        private String keepInventoryMode = "one_piece";
        private boolean patrolSpawns = true;
        private boolean seaKingSpawns = true;
        private boolean questsEnabled = true;
        private int questCount = 3;
        private double questRewardMultiplier = 1;
        private boolean hazardsEnabled = true;
        private boolean borderWrapping = true;
        private boolean importedIslands = true;
        private boolean structuresEnabled = true;

        public Builder() {
        }

        /**
         * A field-for-field copy used by toBuilder. Like the WorldOptions constructor, it must
         * list every option.
         */
        public Builder(WorldOptions options) {
            this.layoutVersion = options.layoutVersion;
            this.northNegative = options.northNegative;
            this.worldRadius = options.worldRadius;
            this.worldHalfHeight = options.worldHalfHeight;
            this.worldCornerRadius = options.worldCornerRadius;
            this.minorIslandCount = options.minorIslandCount;
            this.claimMode = options.claimMode;
            this.publicIslandTeleport = options.publicIslandTeleport;
            this.fastTravelEnabled = options.fastTravelEnabled;
            this.fastTravelBlueMinutes = options.fastTravelBlueMinutes;
            this.fastTravelParadiseMinutes = options.fastTravelParadiseMinutes;
            this.fastTravelSpecialMinutes = options.fastTravelSpecialMinutes;
            this.fastTravelNewWorldMinutes = options.fastTravelNewWorldMinutes;
            this.dominionDoriki = options.dominionDoriki;
            this.firstClaimPoints = options.firstClaimPoints;
            this.conquestMinimumPoints = options.conquestMinimumPoints;
            this.conquestAdvantage = options.conquestAdvantage;
            this.reviewMinutes = options.reviewMinutes;
            this.weeklyDecayPercent = options.weeklyDecayPercent;
            this.presencePoints = options.presencePoints;
            this.blockPlacePoints = options.blockPlacePoints;
            this.monsterKillPoints = options.monsterKillPoints;
            this.playerKillPoints = options.playerKillPoints;
            this.protectionRadius = options.protectionRadius;
            this.mmnmRules = options.mmnmRules;
            this.fruitLivesEnabled = options.fruitLivesEnabled;
            this.keepInventoryMode = options.keepInventoryMode;
            this.patrolSpawns = options.patrolSpawns;
            this.seaKingSpawns = options.seaKingSpawns;
            this.questsEnabled = options.questsEnabled;
            this.questCount = options.questCount;
            this.questRewardMultiplier = options.questRewardMultiplier;
            this.hazardsEnabled = options.hazardsEnabled;
            this.borderWrapping = options.borderWrapping;
            this.importedIslands = options.importedIslands;
            this.structuresEnabled = options.structuresEnabled;
        }

        public Builder layoutVersion(int value) {
            layoutVersion = value;
            return this;
        }

        public Builder northNegative(boolean value) {
            northNegative = value;
            return this;
        }

        public Builder worldRadius(int value) {
            worldRadius = value;
            return this;
        }

        public Builder worldHalfHeight(int value) {
            worldHalfHeight = value;
            return this;
        }

        public Builder worldCornerRadius(int value) {
            worldCornerRadius = value;
            return this;
        }

        public Builder minorIslandCount(int value) {
            minorIslandCount = value;
            return this;
        }

        public Builder claimMode(boolean value) {
            claimMode = value;
            return this;
        }

        public Builder publicIslandTeleport(boolean value) {
            publicIslandTeleport = value;
            return this;
        }

        public Builder fastTravelEnabled(boolean value) {
            fastTravelEnabled = value;
            return this;
        }

        public Builder fastTravelBlueMinutes(int value) {
            fastTravelBlueMinutes = value;
            return this;
        }

        public Builder fastTravelParadiseMinutes(int value) {
            fastTravelParadiseMinutes = value;
            return this;
        }

        public Builder fastTravelSpecialMinutes(int value) {
            fastTravelSpecialMinutes = value;
            return this;
        }

        public Builder fastTravelNewWorldMinutes(int value) {
            fastTravelNewWorldMinutes = value;
            return this;
        }

        public Builder dominionDoriki(int value) {
            dominionDoriki = value;
            return this;
        }

        public Builder firstClaimPoints(double value) {
            firstClaimPoints = value;
            return this;
        }

        public Builder conquestMinimumPoints(double value) {
            conquestMinimumPoints = value;
            return this;
        }

        public Builder conquestAdvantage(double value) {
            conquestAdvantage = value;
            return this;
        }

        public Builder reviewMinutes(int value) {
            reviewMinutes = value;
            return this;
        }

        public Builder weeklyDecayPercent(int value) {
            weeklyDecayPercent = value;
            return this;
        }

        public Builder presencePoints(double value) {
            presencePoints = value;
            return this;
        }

        public Builder blockPlacePoints(double value) {
            blockPlacePoints = value;
            return this;
        }

        public Builder monsterKillPoints(double value) {
            monsterKillPoints = value;
            return this;
        }

        public Builder playerKillPoints(double value) {
            playerKillPoints = value;
            return this;
        }

        public Builder protectionRadius(int value) {
            protectionRadius = value;
            return this;
        }

        public Builder mmnmRules(boolean value) {
            mmnmRules = value;
            return this;
        }

        public Builder fruitLivesEnabled(boolean value) {
            fruitLivesEnabled = value;
            return this;
        }

        public Builder keepInventoryMode(String value) {
            keepInventoryMode = value;
            return this;
        }

        public Builder patrolSpawns(boolean value) {
            patrolSpawns = value;
            return this;
        }

        public Builder seaKingSpawns(boolean value) {
            seaKingSpawns = value;
            return this;
        }

        public Builder questsEnabled(boolean value) {
            questsEnabled = value;
            return this;
        }

        public Builder questCount(int value) {
            questCount = value;
            return this;
        }

        public Builder questRewardMultiplier(double value) {
            questRewardMultiplier = value;
            return this;
        }

        public Builder hazardsEnabled(boolean value) {
            hazardsEnabled = value;
            return this;
        }

        public Builder borderWrapping(boolean value) {
            borderWrapping = value;
            return this;
        }

        public Builder importedIslands(boolean value) {
            importedIslands = value;
            return this;
        }

        public Builder structuresEnabled(boolean value) {
            structuresEnabled = value;
            return this;
        }

        /**
         * Each call creates a new validated instance from the builder's current state, so the same
         * builder can be changed and built again. Throws IllegalArgumentException when any rule in
         * validate fails.
         */
        public WorldOptions build() {
            return new WorldOptions(this);
        }
    }
}
