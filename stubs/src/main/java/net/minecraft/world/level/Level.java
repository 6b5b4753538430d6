// Stand-in for Minecraft's Level: the chunks (made on first access by the generator), block entities and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Object generationLock = new Object();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private Difficulty difficulty = Difficulty.EASY;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    protected ChunkGenerator chunkGenerator() {
        return null;
    }

    /** An empty chunk; a server level generates it. */
    protected LevelChunk makeChunk(ChunkPos pos) {
        return new LevelChunk(this, pos);
    }

    protected void onChunkLoaded(LevelChunk chunk) {
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public int m_141937_() {
        ChunkGenerator generator = chunkGenerator();
        return generator != null ? generator.m_142062_() : -64;
    }

    @Override
    public int m_151558_() {
        ChunkGenerator generator = chunkGenerator();
        return generator != null ? generator.m_142062_() + generator.m_6331_() : 320;
    }

    /**
     * Unlike Minecraft, chunks made here are kept for good; nothing ever unloads them.
     */
    public LevelChunk m_6325_(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        synchronized (generationLock) {
            chunk = chunks.get(key);
            if (chunk != null) return chunk;
            chunk = makeChunk(new ChunkPos(x, z));
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
            return chunk;
        }
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public LevelChunk m_46865_(BlockPos pos) {
        return m_46745_(pos);
    }

    public LevelChunk loadedChunk(int x, int z) {
        return chunks.get(ChunkPos.m_45589_(x, z));
    }

    public Collection<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    private boolean outsideHeight(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (outsideHeight(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (outsideHeight(pos)) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (outsideHeight(pos)) return false;
        return m_46745_(pos).m_6978_(pos, state, false) != null;
    }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1;
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        float[] moonBrightness = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
        // Chunk inhabited time is always passed as 0, where Minecraft reads it from the chunk at
        // pos, so only the difficulty, dayTime and moon phase vary the result.
        return new DifficultyInstance(difficulty, dayTime, 0L, moonBrightness[(int) (dayTime / 24000L % 8L + 8L) % 8]);
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Unlike Minecraft, dayTime advances on every call, whatever the daylight-cycle game rule
     * says.
     */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public synchronized boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    public synchronized Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public synchronized List<Entity> entities() {
        entities.values().removeIf(Entity::m_213877_);
        return List.copyOf(entities.values());
    }

    private static boolean overlaps(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_
                && a.f_82292_ > b.f_82289_ && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && overlaps(entity.m_20191_(), area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    /**
     * Only checks that each block cell the box reaches has an empty collision shape; unlike
     * Minecraft, shapes are not tested against the box itself, and other entities and the world
     * border are not checked.
     */
    public boolean m_45756_(Entity entity, AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    pos.m_122178_(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) return false;
                }
            }
        }
        return true;
    }
}
