// The stand-in game's start: loads the mods, creates the world from server.properties and runs console lines (commands, players, ticks, host actions, one local client).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.stream.Stream;
import java.util.zip.InflaterInputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.server.ServerLifecycleHooks;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.events.stats.HakiExpEvent;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public final class StandInGame {
    static final String USAGE = String.join("\n",
            "lines: /<command> | <command> (as the console) | as <player> /<command>",
            "  join <player> [op] [<client language, e.g. pt_br>] | leave <player> | list | tick [n] | stop",
            "  tp <player> <x> <y> <z> | dim <player> <overworld|nether|end> [<x> <y> <z>] | block <x> <y> <z> [dim] | loadchunk <chunk x> <chunk z>",
            "  break|place|rightclick|portal <player> <x> <y> <z> (place: ... <block>) | explode <x> <y> <z> <radius> [player]",
            "  flow <x> <y> <z> <block> (a fluid turns the spot into fire or lava) | grief <entity UUID> (a mob asks to change blocks)",
            "  give <player> <item> [n] | use <player> [item] | eat <player> | toss <player> | close <player>",
            "  attack <player> <target> [amount] | fall <player> <distance> | die <player> | respawn <player>",
            "  gain <player> doriki|busoshoku|kenbunshoku <amount>   (Mine Mine no Mi: Doriki or Haki experience gained in play)",
            "  spawn|naturalspawn <entity type> <x> <y> <z> [dim] | interact <player> <target> (boards a boat)   (target: player name or entity UUID)",
            "  client: screen | click <n> | type <n> <text> | key <code> | hover (held item) | customize");
    private static final String[] DIMENSIONS = {"overworld", "the_nether", "the_end"};

    private final Properties properties;
    private final MinecraftServer server;
    private final LocalClient client;
    private final Map<ResourceKey<LevelStem>, LevelStem> stems = new LinkedHashMap<>();
    private final Map<Class<?>, ResourceLocation> generatorTypes = new IdentityHashMap<>();
    private final Map<Player, int[]> seen = new IdentityHashMap<>();
    private final StringBuilder out = new StringBuilder();
    private int consoleSeen;
    private boolean stopped;
    public final String startLog;

    private StandInGame(Path folder, Properties overrides, boolean client) throws IOException {
        Path gameDir = folder.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        FMLPaths.GAMEDIR.set(gameDir);
        this.properties = serverProperties(gameDir, overrides);
        ModLoader.load(client);
        Path world = gameDir.resolve(properties.getProperty("level-name", "world"));
        Path levelDat = world.resolve("level.dat");
        CompoundTag saved = Files.isRegularFile(levelDat) ? NbtIo.m_128937_(levelDat.toFile()).m_128469_("Data") : null;
        long seed;
        JsonObject[] generators = new JsonObject[3];
        if (saved != null) {
            seed = saved.m_128454_("seed");
            CompoundTag dims = saved.m_128469_("dimensions");
            for (int i = 0; i < 3; i++) {
                String json = dims.m_128461_("minecraft:" + DIMENSIONS[i]);
                generators[i] = json.isEmpty() ? null : JsonParser.parseString(json).getAsJsonObject();
            }
        } else {
            seed = parseSeed(properties.getProperty("level-seed", ""));
            JsonObject dims = preset(properties.getProperty("level-type", "ompworld:one_piece")).getAsJsonObject("dimensions");
            for (int i = 0; i < 3; i++) {
                JsonElement stem = dims.get("minecraft:" + DIMENSIONS[i]);
                generators[i] = stem == null ? null : stem.getAsJsonObject().getAsJsonObject("generator").deepCopy();
            }
            if (generators[0] == null) throw new IllegalStateException("World preset has no minecraft:overworld");
            // The stand-in game's own way to set the options: generator-settings is merged into the generator's value.
            String settings = properties.getProperty("generator-settings", "").trim();
            if (!generators[0].has("value")) generators[0].add("value", new JsonObject());
            if (!settings.isEmpty()) JsonParser.parseString(settings).getAsJsonObject().entrySet().forEach(e -> generators[0].getAsJsonObject("value").add(e.getKey(), e.getValue()));
        }
        ChunkGenerator[] chunkGenerators = new ChunkGenerator[3];
        for (int i = 0; i < 3; i++) {
            chunkGenerators[i] = generators[i] == null ? null : decode(generators[i]);
            if (chunkGenerators[i] == null && i == 0) {
                throw new IllegalStateException("No chunk generator registered as " + generators[0].get("type") + " (" + Registries.f_256783_.m_135782_() + ")");
            }
            if (chunkGenerators[i] == null) chunkGenerators[i] = new PlainGenerator();
        }
        MappedRegistry<LevelStem> stemRegistry = new MappedRegistry<>(Registries.f_256862_);
        for (int i = 0; i < 3; i++) {
            ResourceKey<LevelStem> key = ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation(DIMENSIONS[i]));
            stems.put(key, stemRegistry.register(key, new LevelStem(chunkGenerators[i])));
        }
        server = new MinecraftServer(gameDir, world, seed, !client);
        ServerLifecycleHooks.setCurrentServer(server);
        server.setRegistries(new LayeredRegistryAccess<>(new RegistryAccess.ImmutableRegistryAccess(List.of(stemRegistry))));
        int lootTables = ModLoader.loadLootTables(server.m_278653_());
        FakePlayerPlugin.register(server, Boolean.parseBoolean(properties.getProperty("fakeplayer-plugin")));
        post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        // Forge posts ServerStartingEvent between ServerAboutToStartEvent and ServerStartedEvent.
        // This start never posts it, so handlers that register work there do not run.
        post(new ServerAboutToStartEvent(server));
        for (int i = 0; i < 3; i++) {
            ServerLevel level = new ServerLevel(server, dimension(DIMENSIONS[i]), chunkGenerators[i]);
            server.addLevel(level);
            // Each dimension saves and restores its own Time and DayTime here. In the game, the
            // nether and the end read the overworld's clock instead of keeping their own.
            CompoundTag data = saved == null ? null : saved.m_128469_("levels").m_128469_(DIMENSIONS[i]);
            if (data != null && data.m_128441_("Time")) {
                level.setGameTime(data.m_128454_("Time"));
                level.setDayTime(data.m_128454_("DayTime"));
            }
        }
        ServerLevel overworld = server.m_129783_();
        if (saved != null) {
            overworld.m_8733_(new BlockPos(saved.m_128451_("SpawnX"), saved.m_128451_("SpawnY"), saved.m_128451_("SpawnZ")), (float) saved.m_128459_("SpawnAngle"));
        } else {
            // A new world's spawn is the top of the MOTION_BLOCKING heightmap at column 0,0 with
            // angle 0. The game instead searches for a suitable spawn position near the origin.
            overworld.m_8733_(new BlockPos(0, overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0.0F);
            Files.createDirectories(world);
            saveLevelData(generators);
        }
        this.client = client ? new LocalClient(this::encodeGenerator) : null;
        post(new ServerStartedEvent(server));
        StringBuilder log = new StringBuilder("mods:");
        ModList.get().getMods().forEach(mod -> log.append(' ').append(mod.getModId()).append(' ').append(mod.getModInfo().getVersion()));
        log.append("\nworld ").append(world).append(saved == null ? " (new)" : " (loaded)").append(", seed ").append(seed)
                .append(", overworld generator ").append(generators[0].get("type").getAsString()).append(", loot tables ").append(lootTables)
                .append(client ? ", with one local client" : ", dedicated server");
        collectMessages();
        startLog = log + (out.isEmpty() ? "" : "\n" + out.toString().stripTrailing());
        out.setLength(0);
    }

    public static StandInGame start(Path gameDir, Properties overrides, boolean client) throws IOException {
        return new StandInGame(gameDir, overrides == null ? new Properties() : overrides, client);
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--client")) client = true;
            else throw new IllegalArgumentException("usage: StandInGame [--gameDir DIR] [--client]");
        }
        StandInGame game = start(gameDir, new Properties(), client);
        System.out.println(game.startLog);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!game.stopped && (line = in.readLine()) != null) {
            String printed = game.run(line);
            if (!printed.isEmpty()) System.out.println(printed);
            System.out.flush();
        }
        if (!game.stopped) System.out.println(game.stop());
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    public LocalClient client() {
        return client;
    }

    public boolean stopped() {
        return stopped;
    }

    public String run(String line) {
        line = line.strip();
        if (line.isEmpty()) return "";
        if (stopped) return "the server has stopped";
        snapshot();
        try {
            dispatch(line, line.split("\\s+"));
        } catch (IllegalArgumentException e) {
            print(e.getMessage() == null ? USAGE : e.getMessage());
        } catch (RuntimeException e) {
            print("error: " + e);
            e.printStackTrace();
        }
        if (!stopped) collectMessages();
        if (client != null && !stopped) client.sync(server);
        String printed = out.toString().stripTrailing();
        out.setLength(0);
        return printed;
    }

    public String stop() {
        if (stopped) return "";
        snapshot();
        post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) server.m_6846_().m_11286_(player);
        collectMessages();
        try {
            saveLevelData(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();
        for (ServerLevel level : server.m_129785_()) {
            for (LevelChunk chunk : level.loadedChunks()) post(new ChunkEvent.Unload(chunk, level));
            post(new LevelEvent.Unload(level));
        }
        server.markStopped();
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        if (client != null) client.leaveWorld();
        stopped = true;
        print("server stopped, world saved");
        String printed = out.toString().stripTrailing();
        out.setLength(0);
        return printed;
    }

    private void dispatch(String line, String[] w) {
        if (line.startsWith("/")) {
            command(server.m_129893_(), line);
            return;
        }
        switch (w[0]) {
            case "stop" -> print(stop());
            case "as" -> {
                need(w, 3);
                String command = line.substring(line.indexOf(w[1], 2) + w[1].length()).strip();
                command(CommandSourceStack.forPlayer(onlinePlayer(w[1])), command);
            }
            case "join" -> {
                boolean op = need(w, 2).length > 2 && w[2].equals("op");
                join(w[1], op, w.length > (op ? 3 : 2) ? w[op ? 3 : 2] : null);
            }
            case "leave" -> server.m_6846_().m_11286_(onlinePlayer(need(w, 2)[1]));
            case "list" -> {
                for (ServerPlayer p : server.m_6846_().m_11314_()) print(describe(p));
                if (server.m_6846_().m_11314_().isEmpty()) print("no players online");
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "tp" -> {
                ServerPlayer p = onlinePlayer(need(w, 5)[1]);
                p.m_8999_(p.m_284548_(), num(w[2]), num(w[3]), num(w[4]), p.m_146908_(), p.m_146909_());
                print(describe(p));
            }
            case "dim" -> {
                ServerPlayer p = onlinePlayer(need(w, 3)[1]);
                ServerLevel to = level(w[2]);
                if (w.length >= 6) p.m_8999_(to, num(w[3]), num(w[4]), num(w[5]), p.m_146908_(), p.m_146909_());
                else p.m_8999_(to, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
                print(p.m_284548_() == to ? describe(p) : "travel to " + w[2] + " canceled");
            }
            case "loadchunk" -> loadChunk(Integer.parseInt(need(w, 3)[1]), Integer.parseInt(w[2]));
            case "block" -> {
                need(w, 4);
                ServerLevel level = w.length > 4 ? level(w[4]) : server.m_129783_();
                print(blockId(level.m_8055_(pos(w, 1))));
            }
            case "break" -> breakBlock(onlinePlayer(need(w, 5)[1]), pos(w, 2));
            case "place" -> place(onlinePlayer(need(w, 6)[1]), pos(w, 2), w[5]);
            case "rightclick" -> rightClick(onlinePlayer(need(w, 5)[1]), pos(w, 2));
            case "portal" -> {
                ServerPlayer p = onlinePlayer(need(w, 5)[1]);
                BlockPos pos = pos(w, 2);
                boolean canceled = post(new BlockEvent.PortalSpawnEvent(p.m_284548_(), pos, p.m_284548_().m_8055_(pos)));
                print(canceled ? "portal canceled" : "portal allowed");
            }
            case "explode" -> explode(need(w, 5), w.length > 5 ? onlinePlayer(w[5]) : null);
            case "flow" -> {
                Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(need(w, 5)[4]));
                if (block == null) throw new IllegalArgumentException("unknown block " + w[4]);
                ServerLevel level = server.m_129783_();
                BlockPos pos = pos(w, 1);
                BlockEvent.FluidPlaceBlockEvent event = new BlockEvent.FluidPlaceBlockEvent(level, pos, pos, level.m_8055_(pos), block.m_49966_());
                post(event);
                level.m_7731_(pos, event.getNewState(), 3);
                print("fluid made " + blockId(event.getNewState()));
            }
            case "grief" -> {
                EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity(need(w, 2)[1]));
                post(event);
                print("mob griefing " + (event.getResult() == Event.Result.DENY ? "denied" : "allowed"));
            }
            case "give" -> {
                ServerPlayer p = onlinePlayer(need(w, 3)[1]);
                ItemStack stack = new ItemStack(item(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                String what = stack.toString();
                print(p.m_150109_().m_36054_(stack) ? "gave " + what + " to " + name(p) : "inventory full, " + stack.m_41613_() + " left over");
            }
            case "use" -> use(onlinePlayer(need(w, 2)[1]), w.length > 2 ? item(w[2]) : null);
            case "eat" -> eat(onlinePlayer(need(w, 2)[1]));
            case "toss" -> toss(onlinePlayer(need(w, 2)[1]));
            case "close" -> {
                ServerPlayer p = onlinePlayer(need(w, 2)[1]);
                post(new PlayerContainerEvent.Close(p, p.f_36096_));
                p.m_6915_();
                print("closed the container of " + name(p));
            }
            case "attack" -> {
                ServerPlayer p = onlinePlayer(need(w, 3)[1]);
                hurt(living(w[2]), p.m_269291_().m_269075_(p), w.length > 3 ? (float) num(w[3]) : 1.0F);
            }
            case "fall" -> {
                ServerPlayer p = onlinePlayer(need(w, 3)[1]);
                LivingFallEvent fall = new LivingFallEvent(p, (float) num(w[2]), 1.0F);
                // The game also subtracts the Jump Boost level from the distance; this formula
                // does not. For example, a fall of 10 with multiplier 1 gives ceil(7) = 7 damage
                // here, even with Jump Boost.
                int damage = post(fall) ? 0 : (int) Math.ceil((fall.getDistance() - 3.0F) * fall.getDamageMultiplier());
                if (damage > 0) hurt(p, p.m_269291_().m_268989_(), damage);
                else print("no fall damage");
            }
            case "die" -> {
                ServerPlayer p = onlinePlayer(need(w, 2)[1]);
                hurt(p, p.m_269291_().m_269264_(), Float.MAX_VALUE);
            }
            case "respawn" -> {
                ServerPlayer p = onlinePlayer(need(w, 2)[1]);
                if (!p.m_21224_()) throw new IllegalArgumentException(name(p) + " is alive");
                print("respawned: " + describe(server.m_6846_().respawn(p, false)));
            }
            case "gain" -> gain(onlinePlayer(need(w, 4)[1]), w[2], (float) num(w[3]));
            case "spawn", "naturalspawn" -> spawn(need(w, 5));
            case "interact" -> {
                ServerPlayer p = onlinePlayer(need(w, 3)[1]);
                PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, entity(w[2]));
                if (post(event)) print("interaction canceled (" + event.getCancellationResult() + ")");
                else print(event.getTarget() instanceof Boat boat && p.m_20329_(boat) ? name(p) + " boarded the boat" : "interaction not canceled");
            }
            case "screen", "click", "type", "key", "hover", "customize" -> {
                if (client == null) throw new IllegalArgumentException("no local client (start with --client)");
                if (w[0].equals("customize")) print(client.customize(properties.getProperty("level-type", "ompworld:one_piece"),
                        new WorldDimensions(stems), server.m_247573_().m_247579_()));
                else print(client.handle(w));
            }
            default -> {
                if (server.m_129892_().m_82094_().getRoot().getChild(w[0]) != null) command(server.m_129893_(), line);
                else print(USAGE);
            }
        }
    }

    private void command(CommandSourceStack source, String command) {
        if (!command.startsWith("/")) command = "/" + command;
        int result = server.m_129892_().m_230957_(source, command);
        if (result == 0 && source.feedback().isEmpty()) print("(command returned 0)");
    }

    private void join(String name, boolean op, String language) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (op) server.m_6846_().op(id, 4);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_6846_().placeNewPlayer(player);
        // As on the host, the client reports its language only after the login.
        if (language != null) player.setLanguage(language);
        server.m_129892_().m_82095_(player);
        if (client != null) client.follow(player);
        print(describe(player));
    }

    // Where the common pool has a parallelism of 1 (two processors), CompletableFuture runs each
    // async task on a new thread of its own (default name), which the pool's quiescence does not cover.
    private static void awaitAsyncThreads() {
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            Thread thread = threads[i];
            if (thread == Thread.currentThread() || !thread.getName().startsWith("Thread-")) continue;
            StackTraceElement[] stack = thread.getStackTrace();
            // One just started may not have reached its task yet.
            boolean async = stack.length == 0;
            for (StackTraceElement frame : stack) async |= frame.getClassName().startsWith("java.util.concurrent.CompletableFuture$Async");
            if (!async) continue;
            try {
                thread.join(1000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void tick(int count) {
        int view = Integer.parseInt(properties.getProperty("view-distance", "3").strip());
        for (int i = 0; i < count; i++) {
            // A tick here takes no time, so work the mod hands to the common pool finishes before the
            // next one, as it would within a 50 ms server tick.
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.SECONDS);
            awaitAsyncThreads();
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.tick();
            // Chunks within view-distance of each player are kept loaded, as a server does.
            for (ServerPlayer p : server.m_6846_().m_11314_())
                for (int dx = -view; dx <= view; dx++)
                    for (int dz = -view; dz <= view; dz++) p.m_284548_().m_6325_((p.m_146903_() >> 4) + dx, (p.m_146907_() >> 4) + dz);
            for (ServerLevel level : server.m_129785_()) {
                post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
                level.tickTime();
                for (Entity entity : level.entities()) {
                    if (entity.m_213877_() || entity.m_9236_() != level) continue;
                    if (entity instanceof Player player) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                    entity.m_8119_();
                    if (entity instanceof Player player) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                }
                post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            }
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            if (client != null) client.tick(server);
        }
        print("ticked " + count + " (server tick " + server.m_129921_() + ")");
    }

    // Reads a saved overworld chunk from its region file and fires ChunkDataEvent.Load with it; blocks stay as generated.
    private void loadChunk(int x, int z) {
        ServerLevel level = server.m_129783_();
        // The Anvil layout is read directly: a 4-byte entry per chunk at (x & 31) + 32 * (z & 31),
        // whose top three bytes give the sector. A compression byte of 1 means gzip and 2 means
        // zlib; any other value is read as raw NBT, where the game rejects unknown types.
        Path file = server.m_129843_(LevelResource.f_78182_).resolve("region/r." + (x >> 5) + "." + (z >> 5) + ".mca");
        CompoundTag data;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            in.seek(4L * ((x & 31) + 32 * (z & 31)));
            long sector = in.readInt() >>> 8;
            if (sector == 0) throw new IllegalArgumentException("no saved chunk " + x + " " + z);
            in.seek(sector * 4096L);
            byte[] bytes = new byte[in.readInt() - 1];
            int compression = in.readByte();
            in.readFully(bytes);
            InputStream raw = new ByteArrayInputStream(bytes);
            raw = compression == 1 ? new GZIPInputStream(raw) : compression == 2 ? new InflaterInputStream(raw) : raw;
            data = NbtIo.m_128934_(new DataInputStream(raw), new NbtAccounter(Long.MAX_VALUE));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("no region file " + file.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        post(new ChunkDataEvent.Load(level.m_6325_(x, z), level, data));
        StringBuilder line = new StringBuilder("loaded saved chunk " + x + " " + z + ":");
        ListTag entities = data.m_128437_("block_entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.m_128728_(i);
            line.append(' ').append(entity.m_128461_("id"));
            CompoundTag spawn = entity.m_128469_("SpawnData");
            if (entity.m_128441_("SpawnData")) line.append(" (").append((spawn.m_128441_("entity") ? spawn.m_128469_("entity") : spawn).m_128461_("id")).append(')');
        }
        print(line.toString());
    }

    /**
     * Unlike breaking a block in the game, this only replaces the block. It drops no items or
     * experience and does not wear down the held tool.
     */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            print("break canceled");
            return;
        }
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        print("broke " + blockId(state));
    }

    private void place(ServerPlayer player, BlockPos pos, String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        ServerLevel level = player.m_284548_();
        BlockState before = level.m_8055_(pos);
        level.m_7731_(pos, block.m_49966_(), 3);
        if (post(new BlockEvent.EntityPlaceEvent(level, pos, block.m_49966_(), player))) {
            level.m_7731_(pos, before, 3);
            print("place canceled");
        } else {
            print("placed " + id);
        }
    }

    /**
     * Only the block's own use runs after the event. The game falls back to the held item's use on
     * the block when the block does not take the click, and that fallback is missing here.
     */
    private void rightClick(ServerPlayer player, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        if (post(event)) {
            print("right click canceled (" + event.getCancellationResult() + ")");
            return;
        }
        ServerLevel level = player.m_284548_();
        InteractionResult result = level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82539_(pos), Direction.UP, pos, false));
        print("right click on " + blockId(level.m_8055_(pos)) + ": " + result);
    }

    /**
     * The game posts ExplosionEvent.Start first, and cancelling it stops the explosion; this posts
     * only Detonate. The entity box here spans the radius each way. For radius 4 it is 8 wide per
     * axis, against the game's box of twice the radius plus one each way, 18 wide.
     */
    private void explode(String[] w, ServerPlayer exploder) {
        ServerLevel level = exploder != null ? exploder.m_284548_() : server.m_129783_();
        double x = num(w[1]), y = num(w[2]), z = num(w[3]);
        float radius = (float) num(w[4]);
        Explosion explosion = new Explosion(level, exploder, x, y, z, radius);
        List<Entity> hit = level.m_6443_(Entity.class, new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius), e -> true);
        List<BlockPos> blocks = explosion.getToBlow();
        post(new ExplosionEvent.Detonate(level, explosion, blocks, hit));
        int count = blocks.size();
        explosion.finalizeExplosion();
        print("explosion destroyed " + count + " blocks");
    }

    /**
     * The game posts PlayerInteractEvent.RightClickItem before an item is used. This path does
     * not, so a mod cannot cancel the use.
     */
    private void use(ServerPlayer player, Item item) {
        Inventory inventory = player.m_150109_();
        if (item != null && !player.m_21205_().m_150930_(item)) {
            int slot = -1;
            for (int i = 0; i < inventory.f_35974_.size() && slot < 0; i++) if (inventory.f_35974_.get(i).m_150930_(item)) slot = i;
            if (slot < 0) throw new IllegalArgumentException(name(player) + " has no " + item);
            if (slot < 9) {
                inventory.f_35977_ = slot;
            } else {
                ItemStack held = inventory.f_35974_.get(inventory.f_35977_);
                inventory.f_35974_.set(inventory.f_35977_, inventory.f_35974_.get(slot));
                inventory.f_35974_.set(slot, held);
            }
            // The client picks the slot before it uses the item.
            if (client != null) client.sync(server);
        }
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) throw new IllegalArgumentException(name(player) + " holds nothing");
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
        print("used " + stack.m_41720_() + ": " + result.m_19089_());
    }

    /**
     * The game posts LivingEntityUseItemEvent.Start and Tick and waits out the use duration before
     * finishing. This finishes at once, with 32 given to Finish as the duration.
     */
    private void eat(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) throw new IllegalArgumentException(name(player) + " holds nothing");
        ItemStack before = stack.m_41777_();
        ItemStack result = stack.m_41720_().m_5922_(stack, player.m_284548_(), player);
        LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(player, before, 32, result);
        post(finish);
        player.m_21008_(InteractionHand.MAIN_HAND, finish.getResultStack());
        print("finished using " + before);
    }

    private void toss(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        ItemStack stack = inventory.m_8016_(inventory.f_35977_);
        if (stack.m_41619_()) throw new IllegalArgumentException(name(player) + " holds nothing");
        ItemEntity item = new ItemEntity(player.m_284548_(), player.m_20185_(), player.m_20186_() + player.m_20192_() - 0.3, player.m_20189_(), stack);
        item.m_32010_(40);
        if (post(new ItemTossEvent(item, player))) {
            print("toss canceled");
        } else {
            player.m_284548_().m_7967_(item);
            print("tossed " + stack);
        }
    }

    private void hurt(LivingEntity target, DamageSource source, float amount) {
        String who = target.m_7755_().getString();
        if (post(new LivingAttackEvent(target, source, amount))) {
            print("attack on " + who + " canceled");
            return;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(target, source, amount);
        if (post(hurt)) {
            print("hurt of " + who + " canceled");
            return;
        }
        LivingDamageEvent damage = new LivingDamageEvent(target, source, hurt.getAmount());
        if (post(damage) || !target.m_6469_(source, damage.getAmount())) {
            print(who + " took no damage");
            return;
        }
        // m_6469_ ran the death (LivingDeathEvent); a canceled death leaves the target with health.
        if (!target.m_21224_()) {
            print(who + " health " + target.m_21223_());
            return;
        }
        List<ItemEntity> drops = new ArrayList<>();
        if (target instanceof Player player && !player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            Inventory inventory = player.m_150109_();
            for (int i = 0; i < inventory.m_6643_(); i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (!stack.m_41619_()) drops.add(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack));
            }
            inventory.m_6211_();
        }
        // For a mob the drop list is always empty, because no loot table is rolled and no
        // experience is dropped, unlike a death in the game.
        if (!post(new LivingDropsEvent(target, source, drops))) drops.forEach(drop -> target.m_9236_().m_7967_(drop));
        // A killed mob is removed at once here. In the game it stays through its death animation
        // before removal.
        if (!(target instanceof Player)) target.m_142687_(Entity.RemovalReason.KILLED);
        print(who + " died" + (drops.isEmpty() ? "" : ", dropped " + drops.size() + " stacks"));
    }

    private void gain(ServerPlayer player, String stat, float amount) {
        IEntityStats stats = EntityStatsCapability.get(player).orElseThrow();
        if (stat.equals("doriki")) {
            stats.alterDoriki(amount, StatChangeSource.NATURAL);
            print(name(player) + " doriki " + stats.getDoriki());
            return;
        }
        HakiType type = HakiType.valueOf(stat.toUpperCase(java.util.Locale.ROOT));
        HakiExpEvent.Pre pre = new HakiExpEvent.Pre(player, type, amount, StatChangeSource.NATURAL);
        if (!post(pre)) stats.setHakiExp(type, stats.getHakiExp(type) + pre.getHakiExp());
        print(name(player) + " " + stat + " " + stats.getHakiExp(type));
    }

    /**
     * For naturalspawn, only PositionCheck decides the spawn. No spawn placement or spawn rule
     * check runs, so a DEFAULT result always lets the mob spawn, unlike natural spawning in the
     * game.
     */
    private void spawn(String[] w) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(w[1]));
        if (type == null) throw new IllegalArgumentException("unknown entity type " + w[1]);
        ServerLevel level = w.length > 5 ? level(w[5]) : server.m_129783_();
        Entity entity = type.m_20615_(level);
        if (entity == null) throw new IllegalArgumentException(w[1] + " cannot be spawned");
        entity.m_7678_(num(w[2]), num(w[3]), num(w[4]), 0.0F, 0.0F);
        MobSpawnType reason = w[0].equals("naturalspawn") ? MobSpawnType.NATURAL : MobSpawnType.COMMAND;
        if (entity instanceof Mob mob) {
            MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, level, reason);
            if (reason == MobSpawnType.NATURAL) post(check);
            if (check.getResult() == Event.Result.DENY) {
                print("natural spawn of " + w[1] + " denied");
                return;
            }
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(entity.m_20183_()), reason, null, null);
        }
        level.m_7967_(entity);
        print("spawned " + w[1] + " " + entity.m_20148_());
    }

    private void snapshot() {
        seen.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) seen.put(player, new int[] {player.chat.size(), player.actionBar.size()});
    }

    private void collectMessages() {
        List<Component> console = server.consoleMessages;
        for (; consoleSeen < console.size(); consoleSeen++) print("[console] " + console.get(consoleSeen).getString());
        List<Player> players = new ArrayList<>(seen.keySet());
        for (ServerPlayer player : server.m_6846_().m_11314_()) if (!seen.containsKey(player)) players.add(player);
        for (Player player : players) {
            int[] from = seen.getOrDefault(player, new int[2]);
            for (int i = from[0]; i < player.chat.size(); i++) print("[" + name(player) + "] " + player.chat.get(i).getString());
            for (int i = from[1]; i < player.actionBar.size(); i++) print("[" + name(player) + "] (action bar) " + player.actionBar.get(i).getString());
        }
        snapshot();
    }

    private void saveLevelData(JsonObject[] generators) throws IOException {
        Path file = server.m_129843_(LevelResource.f_78182_).resolve("level.dat");
        CompoundTag data = Files.isRegularFile(file) ? NbtIo.m_128937_(file.toFile()).m_128469_("Data") : new CompoundTag();
        if (generators != null) {
            data.m_128356_("seed", server.seed());
            CompoundTag dims = new CompoundTag();
            for (int i = 0; i < 3; i++) {
                LevelStem stem = stems.get(ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation(DIMENSIONS[i])));
                String encoded = encodeGenerator(stem.f_63976_());
                if (encoded != null) dims.m_128359_("minecraft:" + DIMENSIONS[i], encoded);
            }
            data.m_128365_("dimensions", dims);
        }
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        data.m_128405_("SpawnX", spawn.m_123341_());
        data.m_128405_("SpawnY", spawn.m_123342_());
        data.m_128405_("SpawnZ", spawn.m_123343_());
        data.m_128347_("SpawnAngle", overworld.m_220361_());
        CompoundTag levels = new CompoundTag();
        for (ServerLevel level : server.m_129785_()) {
            CompoundTag times = new CompoundTag();
            times.m_128356_("Time", level.m_46467_());
            times.m_128356_("DayTime", level.m_46468_());
            levels.m_128365_(level.m_46472_().m_135782_().m_135815_(), times);
        }
        data.m_128365_("levels", levels);
        data.m_128359_("LevelName", properties.getProperty("level-name", "world"));
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        NbtIo.m_128944_(root, file.toFile());
    }

    @SuppressWarnings("unchecked")
    String encodeGenerator(ChunkGenerator generator) {
        ResourceLocation type = generatorTypes.get(generator.getClass());
        ForgeRegistry<Codec<? extends ChunkGenerator>> registry = RegistryManager.get(Registries.f_256783_.m_135782_());
        if (type == null || registry == null) return null;
        DataResult<JsonElement> encoded = ((Codec<ChunkGenerator>) registry.getValue(type)).encodeStart(JsonOps.INSTANCE, generator);
        JsonObject json = new JsonObject();
        json.addProperty("type", type.toString());
        encoded.result().ifPresent(value -> json.add("value", value));
        return json.toString();
    }

    private ChunkGenerator decode(JsonObject generator) {
        ResourceLocation type = new ResourceLocation(generator.get("type").getAsString());
        ForgeRegistry<Codec<? extends ChunkGenerator>> registry = RegistryManager.get(Registries.f_256783_.m_135782_());
        Codec<? extends ChunkGenerator> codec = registry == null ? null : registry.getValue(type);
        if (codec == null) return null;
        // As the host's dispatch reads a codec that is not a map codec (no generator codec here is one), the
        // generator's own data is under "value"; registry entries come from the built-in registries.
        ChunkGenerator decoded = codec.parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), generator.get("value"))
                .getOrThrow(false, message -> { });
        generatorTypes.put(decoded.getClass(), type);
        return decoded;
    }

    /**
     * The defaults differ from a dedicated server's: level-type ompworld:one_piece and
     * view-distance 3, against minecraft:normal and 10. The file is written only when it is
     * missing, and then holds only these keys plus the overrides. The game rewrites a full
     * server.properties on each start.
     */
    private static Properties serverProperties(Path gameDir, Properties overrides) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("level-seed", "");
        properties.setProperty("level-type", "ompworld:one_piece");
        properties.setProperty("generator-settings", "{}");
        properties.setProperty("level-name", "world");
        properties.setProperty("fakeplayer-plugin", "false");
        properties.setProperty("view-distance", "3");
        Path file = gameDir.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        properties.putAll(overrides);
        if (!Files.isRegularFile(file)) {
            StringBuilder text = new StringBuilder("# Stand-in game server settings\n");
            for (String key : properties.stringPropertyNames().stream().sorted().toList()) text.append(key).append('=').append(properties.getProperty(key)).append('\n');
            Files.writeString(file, text);
        }
        return properties;
    }

    private static long parseSeed(String text) {
        if (text.isBlank()) return new Random().nextLong();
        try {
            return Long.parseLong(text.strip());
        } catch (NumberFormatException e) {
            return text.strip().hashCode();
        }
    }

    private static JsonObject preset(String levelType) throws IOException {
        ResourceLocation id = new ResourceLocation(levelType);
        String path = "data/" + id.m_135827_() + "/worldgen/world_preset/" + id.m_135815_() + ".json";
        URL url = ModLoader.loader().getResource(path);
        if (url == null) throw new IllegalStateException("level-type " + id + ": no world preset " + path + " on the classpath");
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name));
    }

    private ServerLevel level(String name) {
        String id = switch (name) {
            case "nether" -> "the_nether";
            case "end" -> "the_end";
            default -> name;
        };
        ServerLevel level = server.m_129880_(dimension(id));
        if (level == null) throw new IllegalArgumentException("unknown dimension " + name);
        return level;
    }

    private ServerPlayer onlinePlayer(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Entity entity(String target) {
        ServerPlayer player = player(target);
        if (player != null) return player;
        try {
            UUID id = UUID.fromString(target);
            for (ServerLevel level : server.m_129785_()) if (level.m_8791_(id) != null) return level.m_8791_(id);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("no player or entity " + target);
        }
        throw new IllegalArgumentException("no entity " + target);
    }

    private LivingEntity living(String target) {
        if (entity(target) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(target + " is not a living entity");
    }

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        return item;
    }

    private static String[] need(String[] words, int count) {
        if (words.length < count) throw new IllegalArgumentException(USAGE);
        return words;
    }

    private static double num(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos((int) Math.floor(num(words[from])), (int) Math.floor(num(words[from + 1])), (int) Math.floor(num(words[from + 2])));
    }

    private static String blockId(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id == null ? state.toString() : id.toString();
    }

    private static String name(Player player) {
        return player.m_36316_().getName();
    }

    private static String describe(ServerPlayer player) {
        return String.format("%s in %s at %.1f %.1f %.1f, health %.1f%s", name(player), player.m_284548_().m_46472_().m_135782_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_21223_(), player.m_21224_() ? " (dead)" : "");
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private void print(String text) {
        if (!text.isEmpty()) out.append(text).append('\n');
    }

    // The biomes of the dimensions the mods do not generate: one, everywhere.
    private static final class PlainBiomes extends BiomeSource {
        private final Holder<Biome> biome = Holder.m_205709_(new Biome());

        @Override
        protected Codec<? extends BiomeSource> m_5820_() {
            return Codec.PASSTHROUGH.xmap(dynamic -> new PlainBiomes(), source -> new Dynamic<>(JsonOps.INSTANCE, new JsonObject()));
        }

        @Override
        protected Stream<Holder<Biome>> m_274359_() {
            return Stream.of(biome);
        }

        @Override
        public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
            return biome;
        }
    }

    // The dimensions the mods do not generate: a bedrock floor at y 0.
    private static final class PlainGenerator extends ChunkGenerator {
        private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();

        PlainGenerator() {
            super(new PlainBiomes());
        }

        @Override
        protected Codec<? extends ChunkGenerator> m_6909_() {
            return Codec.PASSTHROUGH.xmap(dynamic -> new PlainGenerator(), generator -> new Dynamic<>(JsonOps.INSTANCE, new JsonObject()));
        }

        @Override
        public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) chunk.m_6978_(new BlockPos(chunk.m_7697_().m_45604_() + x, 0, chunk.m_7697_().m_45605_() + z), BEDROCK, false);
            }
            return CompletableFuture.completedFuture(chunk);
        }

        @Override
        public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
        }

        @Override
        public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk,
                GenerationStep.Carving step) {
        }

        @Override
        public void m_6929_(WorldGenRegion region) {
        }

        @Override
        public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
            return type.m_64299_().test(BEDROCK) ? 1 : 0;
        }

        @Override
        public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
            return new NoiseColumn(0, new BlockState[] {BEDROCK});
        }

        @Override
        public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        }

        @Override
        public int m_6337_() {
            return 32;
        }

        @Override
        public int m_142062_() {
            return 0;
        }

        @Override
        public int m_6331_() {
            return 256;
        }
    }
}
