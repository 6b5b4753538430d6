// Stand-in for Minecraft's MinecraftServer: the levels, players, commands, world folder and tick counter of one game.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Path gameDirectory;
    private final Path worldFolder;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final MinecraftSessionService sessionService = new MinecraftSessionService() {
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread;
    private final Commands commands = new Commands();
    private final LootDataManager lootData = new LootDataManager();
    public final List<Component> consoleMessages = new ArrayList<>();
    private LayeredRegistryAccess<RegistryLayer> registries;
    private int tickCount;
    private boolean running = true;
    private boolean stopped;

    /**
     * dedicated is ignored; in Minecraft, dedicated and integrated servers are separate
     * subclasses.
     */
    public MinecraftServer(Path gameDirectory, Path worldFolder, long seed, boolean dedicated) {
        this.gameDirectory = gameDirectory;
        this.worldFolder = worldFolder;
        this.seed = seed;
        this.serverThread = Thread.currentThread();
        this.profileCache = new GameProfileCache(gameDirectory.resolve("usercache.json"));
        this.playerList = new PlayerList(this);
    }

    public long seed() {
        return seed;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Path levelFolder(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.f_46428_)) return worldFolder;
        if (dimension.equals(Level.f_46429_)) return worldFolder.resolve("DIM-1");
        if (dimension.equals(Level.f_46430_)) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }

    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public File m_6237_() {
        return gameDirectory.toFile();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        Vec3 pos = overworld == null ? Vec3.f_82478_ : Vec3.m_82539_(overworld.m_220360_());
        // Output lands in consoleMessages; Minecraft's server writes such messages to its log.
        return new CommandSourceStack(this::consoleMessage, pos, overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    public void consoleMessage(Component message) {
        consoleMessages.add(message);
    }

    public LayeredRegistryAccess<RegistryLayer> m_247573_() {
        return registries;
    }

    public void setRegistries(LayeredRegistryAccess<RegistryLayer> registries) {
        this.registries = registries;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public MinecraftSessionService m_129925_() {
        return sessionService;
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public void execute(Runnable task) {
        // A stopped server here still queues tasks from other threads, unlike Minecraft, which
        // runs them at once on any thread once stopped.
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    /**
     * Only counts the tick and drains the queue; Minecraft's tick also advances levels, players
     * and connections, and it runs queued tasks while waiting for the next tick.
     */
    public void tick() {
        tickCount++;
        runQueuedTasks();
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean m_130010_() {
        return running;
    }

    public boolean m_129918_() {
        return stopped;
    }

    public void markStopped() {
        running = false;
        stopped = true;
    }
}
