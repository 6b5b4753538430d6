/*
 * Queues chunks loaded into a ServerLevel whose m_46472_() equals Level.f_46428_ and whose chunk
 * generator is a OnePieceChunkGenerator. At the END phase of each tick of that level, it drains up
 * to two of them. For each column outside ExtractedIslandChunkIndex that OnePieceGeography marks
 * as canonical ocean, it replaces the Blocks.f_49990_ run from Y 64 upward with the default state
 * of Blocks.f_50016_. The per-level queue is shared by the handlers: chunk load adds to it, the
 * tick handler consumes it, and chunk unload, level unload and server stop drop entries. After any
 * change the chunk's heightmaps are rebuilt and the chunk is flagged through m_8092_(true).
 */
package br.com.zalrerix.ompworld.worldgen;

import br.com.zalrerix.ompworld.OmpWorld;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Clears loaded ocean water columns that sit above the canonical sea level
 * (Y 63) in canonical ocean columns outside the extracted islands.
 * <p>
 * Normalizations are queued on chunk-load events and drained a few chunks
 * per level tick, never synchronously in the event.
 */
public final class CanonicalOceanChunkNormalizer {

    /** Chunks normalized per level tick. */
    private static final int MAX_CHUNKS_PER_TICK = 2;

    /**
     * Per-level queues keyed by level identity. Each LinkedHashMap keeps load order and is keyed
     * by chunk position, so a reload at the same position replaces the stored chunk object but
     * keeps the original slot in the order.
     */
    private final Map<ServerLevel, LinkedHashMap<ChunkPos, LevelChunk>> pending = new IdentityHashMap<>();
    /**
     * Counts chunks that had at least one block changed during the lifetime of this instance. It
     * is only used to throttle logging in normalize.
     */
    private final AtomicLong normalizedChunks = new AtomicLong();

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        OmpWorld.LOGGER.info("Deferred canonical ocean normalization enabled (chunk-load fix).");
    }

    /**
     * Runs at lowest priority and only records the chunk; every block edit waits for the tick
     * handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !Level.f_46428_.equals(level.m_46472_())
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        if (!(level.m_7726_().m_8481_() instanceof OnePieceChunkGenerator)) {
            return;
        }
        pending.computeIfAbsent(level, key -> new LinkedHashMap<>()).put(chunk.m_7697_(), chunk);
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            LinkedHashMap<ChunkPos, LevelChunk> queue = pending.get(level);
            if (queue != null) {
                // The two-argument remove drops the entry only if it still maps to this chunk. A
                // newer chunk object queued at the same position therefore stays queued.
                queue.remove(chunk.m_7697_(), chunk);
            }
        }
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work happens once per tick, in the END phase, and only for server levels that have a
        // non-empty queue.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        LinkedHashMap<ChunkPos, LevelChunk> queue = pending.get(level);
        if (queue == null || queue.isEmpty()) {
            return;
        }
        // The budget is fixed before the loop. With 5 chunks queued, 2 are taken this tick; with 1
        // queued, only 1.
        int budget = Math.min(MAX_CHUNKS_PER_TICK, queue.size());
        for (int n = 0; n < budget && !queue.isEmpty(); n++) {
            // Remove before processing so re-queued (not-ready) chunks land
            // at the tail and cannot be retried within the same budget.
            Iterator<LevelChunk> iterator = queue.values().iterator();
            LevelChunk expected = iterator.next();
            iterator.remove();
            ChunkPos pos = expected.m_7697_();
            LevelChunk ready = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            // A null lookup re-queues the chunk at the tail. A different chunk object at the
            // position means the queued one is stale, so it is dropped without work. A chunk
            // inside an extracted island, or any chunk while the index reports unavailable, is
            // also dropped and never retried.
            if (ready == null) {
                queue.putIfAbsent(pos, expected); // not loaded yet; revisit later
            } else if (ready == expected
                    && ExtractedIslandChunkIndex.available()
                    && !ExtractedIslandChunkIndex.contains(pos)) {
                normalize(level, ready);
            }
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            pending.remove(level);
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        pending.keySet().removeIf(level -> level.m_7654_() == event.getServer());
    }

    /**
     * Scans all 16 by 16 columns of the chunk. A column is cleared only when Y 63 and Y 64 both
     * hold Blocks.f_49990_ and OnePieceGeography classifies (seed, x, z) as canonical ocean.
     */
    private void normalize(ServerLevel level, LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int changedBlocks = 0;
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        long seed = level.m_7328_();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = minX + localX;
                int z = minZ + localZ;
                pos.m_122178_(x, 63, z);
                // The block test runs first, so the geography test is paid only for columns with
                // Blocks.f_49990_ at Y 63.
                if (!chunk.m_8055_(pos).m_60713_(Blocks.f_49990_)) {
                    continue;
                }
                if (!OnePieceGeography.isCanonicalOceanColumn(seed, x, z)) {
                    continue;
                }
                pos.m_122178_(x, 64, z);
                if (!chunk.m_8055_(pos).m_60713_(Blocks.f_49990_)) {
                    continue; // Already collapsed to the canonical surface.
                }
                // If exposedWaterTop returns 63 because the column is capped, the loop below runs
                // zero times and the column is left unchanged.
                int top = exposedWaterTop(chunk, pos, x, z);
                for (int y = 64; y <= top; y++) {
                    pos.m_122178_(x, y, z);
                    chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
                    level.m_7726_().m_7827_().m_7174_(pos);
                    level.m_7726_().m_8450_(pos);
                    changedBlocks++;
                }
            }
        }
        // Chunks with no cleared blocks skip the heightmap rebuild, the m_8092_ flag and logging.
        if (changedBlocks == 0) {
            return;
        }
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        long count = normalizedChunks.incrementAndGet();
        // Logs the first three normalized chunks, then every thousandth one (1000, 2000, and so
        // on).
        if (count <= 3 || count % 1000 == 0) {
            OmpWorld.LOGGER.info(
                    "Normalized {} high-ocean blocks in chunk {} ({} chunks this run).",
                    changedBlocks, chunk.m_7697_(), count
            );
        }
    }

    /**
     * Topmost water Y from 64 upward when the column opens to air; 63 when the
     * water is capped by a non-air block.
     */
    static int exposedWaterTop(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        // Overwrites the caller's mutable pos; normalize sets pos again before every later read.
        // Example: Blocks.f_49990_ at 64 to 70 with a state passing m_60795_ at 71 returns 70. The
        // same run under any other state at 71 returns 63. A run reaching m_151558_() returns
        // m_151558_() minus one.
        for (int y = 64; y < chunk.m_151558_(); y++) {
            BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
            if (state.m_60713_(Blocks.f_49990_)) {
                continue;
            }
            return state.m_60795_() ? y - 1 : 63;
        }
        return chunk.m_151558_() - 1;
    }
}
