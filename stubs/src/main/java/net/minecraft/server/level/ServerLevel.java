// Stand-in for Minecraft's ServerLevel: blocks, entities and saved data of one dimension on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;
    private final RandomState randomState = new RandomState();
    private final BiomeManager biomeManager = new BiomeManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.levelFolder(dimension).resolve("data").toFile());
    }

    @Override
    protected ChunkGenerator chunkGenerator() {
        return chunkSource.m_8481_();
    }

    /**
     * The host's order: fill from noise, build surface, carvers, then the original mobs, each on the chunk still
     * being generated; the finished chunk then takes its blocks and block entities, and its entities join the level.
     */
    @Override
    protected LevelChunk makeChunk(ChunkPos pos) {
        ChunkGenerator generator = chunkSource.m_8481_();
        ProtoChunk proto = new ProtoChunk(pos, this);
        StructureManager structures = new StructureManager();
        generator.m_213974_(Runnable::run, Blender.m_190153_(), randomState, structures, proto).join();
        WorldGenRegion region = new WorldGenRegion(this, proto);
        generator.m_214194_(region, structures, randomState, proto);
        generator.m_213679_(region, m_7328_(), randomState, biomeManager, structures, proto, GenerationStep.Carving.AIR);
        // No structure, biome or feature step runs; Minecraft places features after the carvers
        // and before the mobs.
        generator.m_6929_(region);
        LevelChunk chunk = new LevelChunk(this, proto);
        proto.entities().forEach(this::m_7967_);
        return chunk;
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public long m_7328_() {
        return server.seed();
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public Entity m_8791_(UUID id) {
        return getEntity(id);
    }

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public float m_220361_() {
        return sharedSpawnAngle;
    }

    public void m_8733_(BlockPos pos, float angle) {
        // Only stores the point; Minecraft also moves the spawn chunk ticket and tells every
        // player.
        sharedSpawnPos = pos.m_7949_();
        sharedSpawnAngle = angle;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean overrideLimiter, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        if (player.m_284548_() != this) return false;
        // Distance is taken from the player's exact position, not from its block's centre as in
        // Minecraft. With the player at x=0.9 and the particle at x=-31.2, other axes equal, the
        // distance is 32.1 and out of range here, but 31.7 and in range there.
        double dx = player.m_20185_() - x, dy = player.m_20186_() - y, dz = player.m_20189_() - z;
        double maxDistance = overrideLimiter ? 512.0D : 32.0D;
        if (dx * dx + dy * dy + dz * dz >= maxDistance * maxDistance) return false;
        player.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(particle, overrideLimiter, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
        return true;
    }
}
