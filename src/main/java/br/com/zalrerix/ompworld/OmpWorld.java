/*
 * Acts as the mod's entry point, and its constructor wires everything before play starts. It first
 * prepares the Mineminenomi server defaults, then attaches four deferred registries to the mod
 * bus, loads the config files and registers gameplay event handlers on the Forge game bus. Two
 * gate fields, both fixed true, decide which configs, handlers and commands are enabled, and the
 * instance itself handles command registration. Static helpers build namespaced ids and expose the
 * active world dimensions.
 */
package br.com.zalrerix.ompworld;

import br.com.zalrerix.ompworld.claim.GriefProtectionConfig;
import br.com.zalrerix.ompworld.claim.IslandClaimEvents;
import br.com.zalrerix.ompworld.claim.IslandDominionBonusEvents;
import br.com.zalrerix.ompworld.command.CrewCommands;
import br.com.zalrerix.ompworld.command.FruitCommands;
import br.com.zalrerix.ompworld.command.IslandCommands;
import br.com.zalrerix.ompworld.command.OnePieceFakePlayerCommands;
import br.com.zalrerix.ompworld.command.StarterCommands;
import br.com.zalrerix.ompworld.command.WorldSettingsCommands;
import br.com.zalrerix.ompworld.compat.CombatRecursionGuard;
import br.com.zalrerix.ompworld.entity.AquaticThreatSpawnEvents;
import br.com.zalrerix.ompworld.entity.MobBalanceConfig;
import br.com.zalrerix.ompworld.entity.MobBalanceEvents;
import br.com.zalrerix.ompworld.entity.ReverseMountainSpawnConfig;
import br.com.zalrerix.ompworld.fruit.DevilFruitWaterConfig;
import br.com.zalrerix.ompworld.fruit.DevilFruitWaterEvents;
import br.com.zalrerix.ompworld.fruit.UniqueFruitEvents;
import br.com.zalrerix.ompworld.integration.NativeServerConfigBootstrap;
import br.com.zalrerix.ompworld.logpose.LogPoseEvents;
import br.com.zalrerix.ompworld.logpose.LogPoseItem;
import br.com.zalrerix.ompworld.logpose.LogPoseNetwork;
import br.com.zalrerix.ompworld.loot.EquipmentLootConfig;
import br.com.zalrerix.ompworld.loot.ImportedIslandChestLootEvents;
import br.com.zalrerix.ompworld.loot.ModMobEquipmentDropEvents;
import br.com.zalrerix.ompworld.loot.NaturalLootEvents;
import br.com.zalrerix.ompworld.loot.RegionalLootChanceCondition;
import br.com.zalrerix.ompworld.stats.DorikiHealthConfig;
import br.com.zalrerix.ompworld.stats.DorikiHealthEvents;
import br.com.zalrerix.ompworld.stats.RegionalStatMultiplierEvents;
import br.com.zalrerix.ompworld.worldgen.CanonicalOceanChunkNormalizer;
import br.com.zalrerix.ompworld.worldgen.ExtractedIslandRegionInstaller;
import br.com.zalrerix.ompworld.worldgen.OnePieceBiomeSource;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.nio.file.InvalidPathException;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(OmpWorld.MODID)
public final class OmpWorld {
    public static final String MODID = "ompworld";

    /**
     * Shared logger, also used by WorldLayoutConfig; its name is independent of MODID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("ZalreRixWorld");

    public static final int WORLD_RADIUS = 64_000;

    /**
     * Each deferred register only collects suppliers; its entries are created once the register is
     * attached to the mod bus in the constructor.
     */
    private static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.f_256826_, MODID);
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.f_256783_, MODID);
    private static final DeferredRegister<LootItemConditionType> LOOT_CONDITION_TYPES =
            DeferredRegister.create(Registries.f_256976_, MODID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, MODID);

    /**
     * Registered as one_piece in the mod namespace; the supplier just hands back the codec held by
     * the source class.
     */
    public static final RegistryObject<Codec<? extends BiomeSource>> ONE_PIECE_BIOME_SOURCE =
            BIOME_SOURCES.register("one_piece", () -> OnePieceBiomeSource.CODEC);
    public static final RegistryObject<Codec<? extends ChunkGenerator>> ONE_PIECE_CHUNK_GENERATOR =
            CHUNK_GENERATORS.register("one_piece", () -> OnePieceChunkGenerator.CODEC);
    /**
     * The condition type wraps a fresh serializer from RegionalLootChanceCondition, built only
     * when the registry supplier is invoked.
     */
    public static final RegistryObject<LootItemConditionType> REGIONAL_LOOT_CHANCE =
            LOOT_CONDITION_TYPES.register("regional_loot_chance",
                    () -> new LootItemConditionType(
                            new RegionalLootChanceCondition.ConditionSerializer()));
    /**
     * LogPoseItem is constructed inside the supplier, so it is built during registration rather
     * than when this class loads.
     */
    public static final RegistryObject<Item> LOG_POSE =
            ITEMS.register("log_pose", () -> new LogPoseItem(new Item.Properties().m_41487_(1).m_41486_()));

    /**
     * Gates captain/crew, claim and protection features: grief config loading, the claim handler,
     * and the full command set versus the teleport-only island command.
     */
    private final boolean serverCompetition;

    /**
     * Gates MMNM rules: the water and Doriki configs, the stat, dominion, unique-fruit, water and
     * Doriki handlers, and the flag passed to DimensionGatewayEvents.
     */
    private final boolean mmnmServerRules;

    /**
     * Order matters here: registries are attached to the mod bus first, and every config is loaded
     * before any Forge bus handler below is constructed.
     */
    public OmpWorld(FMLJavaModLoadingContext context) {
        // Installs the Mineminenomi server defaults before any other config is loaded.
        bootstrapNativeServerDefaults();

        var modBus = context.getModEventBus();
        BIOME_SOURCES.register(modBus);
        CHUNK_GENERATORS.register(modBus);
        LOOT_CONDITION_TYPES.register(modBus);
        ITEMS.register(modBus);
        // Log pose networking is set up during construction, alongside the registries.
        LogPoseNetwork.register();
        // Captain/crew, island-claim and protection gameplay are always active.
        serverCompetition = true;

        // Crew rewards, Doriki and MMNM Devil Fruit behavior are always active.
        mmnmServerRules = true;

        // Logs the resolved gates; worldGameplay comes from OmpFeatureGates rather than from a
        // field of this class.
        LOGGER.info("OMP feature gates: worldGameplay={}, serverCompetition={}, mmnmServerRules={}.",
                OmpFeatureGates.worldGameplay(), serverCompetition, mmnmServerRules);

        // World layout is loaded unconditionally; a read or parse failure is logged inside
        // loadOrCreate and the built-in dimensions stay in effect, so construction goes on.
        WorldLayoutConfig.loadOrCreate();
        if (serverCompetition) {
            GriefProtectionConfig.loadOrCreate();
        }
        MobBalanceConfig.loadOrCreate();
        ReverseMountainSpawnConfig.loadOrCreate();
        EquipmentLootConfig.loadOrCreate();
        if (mmnmServerRules) {
            DevilFruitWaterConfig.loadOrCreate();
            DorikiHealthConfig.loadOrCreate();
        }

        // A single claim handler instance is shared: it is passed to OmpWorldEvents and later
        // registered on the bus itself, so both work with the same object; it is null when
        // competition is off.
        IslandClaimEvents claimEvents = serverCompetition ? new IslandClaimEvents() : null;

        // Registering this instance lets onRegisterCommands receive command registration events.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new OnePieceFakePlayerCommands.ScheduledFakePlayerCommands());
        MinecraftForge.EVENT_BUS.register(new CombatRecursionGuard());
        MinecraftForge.EVENT_BUS.register(new MobBalanceEvents());
        MinecraftForge.EVENT_BUS.register(new AquaticThreatSpawnEvents());
        MinecraftForge.EVENT_BUS.register(new OmpWorldEvents(claimEvents));
        MinecraftForge.EVENT_BUS.register(new LogPoseEvents());
        // The gateway handler is always registered and receives the MMNM gate as an argument
        // instead of being skipped.
        MinecraftForge.EVENT_BUS.register(new DimensionGatewayEvents(mmnmServerRules));
        MinecraftForge.EVENT_BUS.register(new NaturalLootEvents());
        MinecraftForge.EVENT_BUS.register(new ImportedIslandChestLootEvents());
        MinecraftForge.EVENT_BUS.register(new ModMobEquipmentDropEvents());
        MinecraftForge.EVENT_BUS.register(new ExtractedIslandRegionInstaller());
        MinecraftForge.EVENT_BUS.register(new CanonicalOceanChunkNormalizer());
        if (mmnmServerRules) {
            MinecraftForge.EVENT_BUS.register(new RegionalStatMultiplierEvents());
        }

        // Mirrors the serverCompetition test above, so the claim handler is registered only when
        // it was created.
        if (claimEvents != null) {
            MinecraftForge.EVENT_BUS.register(claimEvents);
        }

        if (mmnmServerRules) {
            MinecraftForge.EVENT_BUS.register(new IslandDominionBonusEvents());
            MinecraftForge.EVENT_BUS.register(new UniqueFruitEvents());
            MinecraftForge.EVENT_BUS.register(new DevilFruitWaterEvents());
            MinecraftForge.EVENT_BUS.register(new DorikiHealthEvents());
        }
    }

    /**
     * Looks up the loaded mineminenomi version, falling back to an empty string when that mod is
     * absent, and passes it with the game directory and FML default config path to
     * NativeServerConfigBootstrap.install, logging the result.
     */
    private static void bootstrapNativeServerDefaults() {
        String nativeVersion = ModList.get().getModContainerById("mineminenomi")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("");
        try {
            NativeServerConfigBootstrap.Result result = NativeServerConfigBootstrap.install(
                    nativeVersion,
                    FMLPaths.GAMEDIR.get(),
                    FMLConfig.defaultConfigPath());
            LOGGER.info("MMNM native server-default bootstrap: version={}, result={}, defaults={}",
                    nativeVersion, result, FMLConfig.defaultConfigPath());
        } catch (IOException | InvalidPathException failure) {
            // IO and invalid path failures are only logged so mod construction continues; any
            // other runtime exception from install propagates.
            LOGGER.warn("Could not prepare MMNM native server defaults before config loading. Existing defaults and world configs are never replaced; inspect the configured default path.", failure);
        }
    }

    /**
     * Invoked through the instance registration in the constructor each time commands are
     * registered; WorldSettingsCommands are added whatever the gates say.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        WorldSettingsCommands.register(event.getDispatcher());
        if (serverCompetition) {
            IslandCommands.register(event.getDispatcher());
            StarterCommands.register(event.getDispatcher());
            CrewCommands.register(event.getDispatcher());
            FruitCommands.register(event.getDispatcher());
            OnePieceFakePlayerCommands.register(event.getDispatcher());
            LOGGER.info("OMP dedicated commands registered: /island, /starter, /crew, /fruit, /opfakeplayers.");
        } else {
            // Without the competition gate, only the island teleport command is exposed.
            IslandCommands.registerTeleportOnly(event.getDispatcher());
            LOGGER.info("OMP world commands registered: /island tp.");
        }
    }

    /**
     * Builds a location in this mod's namespace, e.g. id("log_pose") gives ompworld:log_pose.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    /**
     * These accessors read WorldOptions.active() on every call instead of the static WORLD_RADIUS
     * constant.
     */
    public static int worldRadius() {
        return WorldOptions.active().worldRadius();
    }

    public static int worldHalfHeight() {
        return WorldOptions.active().worldHalfHeight();
    }

    public static int worldCornerRadius() {
        return WorldOptions.active().worldCornerRadius();
    }
}
