// Stand-in for Minecraft's ServerLevel: blocks, entities and saved data of one dimension on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;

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
        sharedSpawnPos = pos.m_7949_();
        sharedSpawnAngle = angle;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean overrideLimiter, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        if (player.m_284548_() != this) return false;
        double dx = player.m_20185_() - x, dy = player.m_20186_() - y, dz = player.m_20189_() - z;
        double maxDistance = overrideLimiter ? 512.0D : 32.0D;
        if (dx * dx + dy * dy + dz * dz >= maxDistance * maxDistance) return false;
        player.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(particle, overrideLimiter, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
        return true;
    }
}
