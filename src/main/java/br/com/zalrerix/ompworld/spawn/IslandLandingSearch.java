/*
 * Spreads the landing search for one island over many server ticks. Each poll first waits until
 * the current ring of chunks around the base has loaded under a ticket, then checks the base once.
 * After that it tests a bounded batch of columns in widening rings through IslandLanding.inColumn.
 * When the block rings outgrow the loaded chunk square, poll requests the next chunk ring, up to
 * radius 3, and pauses. Past that the search is exhausted. close releases every ticket and cancels
 * pending loads, so the owner must call it when dropping the search.
 */
package br.com.zalrerix.ompworld.spawn;

import br.com.zalrerix.ompworld.worldgen.IslandDefinition;
import br.com.zalrerix.ompworld.worldgen.IslandLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

/** Bounded async destination-chunk owner processing a small dry-column batch per tick. */
public final class IslandLandingSearch implements AutoCloseable {
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("ompworld_island_landing", UUID::compareTo, 6_000);
    private static final int MAX_CHUNK_RADIUS = 3;
    /**
     * Each search keys its tickets by its own UUID, so searches sharing a chunk hold and release
     * separate tickets.
     */
    private final UUID ticket = UUID.randomUUID();
    private final ServerLevel level;
    private final IslandDefinition island;
    private final BlockPos base;
    private final ChunkPos center;
    private final List<ChunkPos> tickets = new ArrayList<>();
    private final List<CompletableFuture<Void>> batch = new ArrayList<>();
    /**
     * chunkRadius counts chunk rings requested (0 before the first request); radius and index
     * locate the next column within the current block ring.
     */
    private int chunkRadius, radius, index;
    /**
     * ready becomes true once every load in the batch is done and every ticketed chunk is
     * non-null; each new ring resets it.
     */
    private boolean checkedBase, ready, exhausted;
    private volatile boolean closed;

    public IslandLandingSearch(ServerLevel level, IslandDefinition island) {
        this.level = level;
        this.island = island;
        base = IslandLanding.base(level, island);
        center = new ChunkPos(base);
    }

    public boolean exhausted() {
        return exhausted;
    }

    /**
     * Returns null both while work is still pending and when nothing is left; callers tell the two
     * apart with exhausted.
     */
    public BlockPos poll(ServerPlayer player) {
        if (exhausted || closed) return null;
        if (chunkRadius == 0) loadNextRing();
        if (!ready) {
            for (var request : batch) {
                if (!request.isDone()) return null;
                // join rethrows a failed or cancelled load, so the failure reaches the caller as
                // an exception.
                request.join();
            }
            for (ChunkPos chunk : tickets)
                if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) return null;
            ready = true;
        }
        int margin = IslandLanding.preferredMargin(island);
        if (!checkedBase) {
            checkedBase = true;
            if (IslandLanding.safePosition(player, level, island, base, margin)) return base;
        }
        // Keeps columns far enough inside the loaded square for the margin-widened box and the
        // one-block chunk check in safePosition, e.g. width 0.6 and margin 2 give ceil(3.3) = 4.
        int rangeMargin = (int) Math.ceil(player.m_20205_() / 2.0 + margin + 1.0);
        // Sea-floor columns scan many heights each, so fewer columns are tried per tick.
        int budget = island.layer() == IslandLayer.SEA_FLOOR ? 12 : 96;
        while (budget-- > 0) {
            // With one chunk ring and a limit of 4 or less, block rings reach radius 12 before the
            // next chunk ring is requested.
            if (radius > Math.min(chunkRadius * 16 - rangeMargin, chunkRadius * 16 - 4)) {
                if (chunkRadius < MAX_CHUNK_RADIUS) {
                    loadNextRing();
                    return null;
                }
                exhausted = true;
                return null;
            }
            BlockPos candidate = nextColumn();
            BlockPos result = IslandLanding.inColumn(player, level, island, candidate, margin);
            if (result != null) return result;
        }
        return null;
    }

    /** Walks the square ring of the current radius: first row, alternating side cells, then last row. */
    private BlockPos nextColumn() {
        // For radius 1, n = 3 and top = 5. Indices 0-2 walk row z = -1, 3 and 4 give (-1,0) and
        // (1,0), and 5-7 walk row z = 1. After 8 cells the radius becomes 2. Radius 0 yields only
        // the base, then advances.
        int n = 2 * radius + 1, othersPerSide = n - 2;
        int top = n + 2 * othersPerSide, bottom = n, x, z;
        if (index < n) { x = index - radius; z = -radius; }
        else if (index < top) {
            int k = index - bottom;
            x = (k & 1) == 0 ? -radius : radius;
            z = k / 2 + 1 - radius;
        } else { x = index - top - radius; z = radius; }
        ++index;
        if (index >= Math.max(1, 8 * radius)) { ++radius; index = 0; }
        return base.m_7918_(x, 0, z);
    }

    /**
     * The first call requests the full 3 by 3 block; later calls request only the new outer ring,
     * e.g. 16 chunks for radius 2. A ticket is added before each asynchronous load.
     */
    private void loadNextRing() {
        chunkRadius++;
        ready = false;
        batch.clear();
        ServerChunkCache source = level.m_7726_();
        for (int z = -chunkRadius; z <= chunkRadius; ++z)
            for (int x = -chunkRadius; x <= chunkRadius; ++x) {
                if (chunkRadius > 1 && Math.max(Math.abs(x), Math.abs(z)) != chunkRadius) continue;
                ChunkPos chunk = new ChunkPos(center.f_45578_ + x, center.f_45579_ + z);
                tickets.add(chunk);
                source.m_8387_(TICKET, chunk, 0, ticket);
                batch.add(CompletableFuture.supplyAsync(() -> {
                    // A load still queued when close runs is abandoned.
                    if (closed) throw new CancellationException();
                    return source.m_8431_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true);
                }).thenCompose(future -> future).thenAccept(result -> {
                    // A result with no chunk on its left side fails the batch, and poll then
                    // throws from join.
                    if (result.left().isEmpty()) throw new IllegalStateException("Unavailable destination chunk " + chunk);
                }));
            }
    }

    @Override
    public void close() {
        // closed is volatile because the queued loads read it off the server thread.
        closed = true;
        for (ChunkPos chunk : tickets) level.m_7726_().m_8438_(TICKET, chunk, 0, ticket);
        for (var request : batch) if (!request.isDone()) request.cancel(false);
        tickets.clear();
        batch.clear();
    }
}
