// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source, its generator and chunk tickets.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    public final ServerLevel f_8329_;
    private final ChunkGenerator generator;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<ChunkPos, List<Ticket<?>>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.f_8329_ = level;
        this.generator = generator;
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public LevelChunk m_7131_(int x, int z) {
        return f_8329_.loadedChunk(x, z);
    }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future = new CompletableFuture<>();
        f_8329_.m_7654_().execute(() -> {
            try {
                // The status argument is ignored, and the answer is a full chunk or the failure;
                // Minecraft answers once the chunk reaches the asked status.
                ChunkAccess chunk = load ? f_8329_.m_6325_(x, z) : m_7131_(x, z);
                future.complete(chunk == null ? Either.right(ChunkHolder.f_139996_) : Either.left(chunk));
            } catch (RuntimeException exception) {
                future.completeExceptionally(exception);
            }
        });
        return future;
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        // Only records the ticket; in Minecraft it also keeps the chunks within its distance
        // loaded.
        tickets.computeIfAbsent(pos, p -> new ArrayList<>()).add(new Ticket<>(type, distance, key));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        List<Ticket<?>> list = tickets.get(pos);
        if (list == null) return;
        list.remove(new Ticket<>(type, distance, key));
        if (list.isEmpty()) tickets.remove(pos);
    }

    public List<Ticket<?>> tickets(ChunkPos pos) {
        return List.copyOf(tickets.getOrDefault(pos, List.of()));
    }

    public void m_8450_(BlockPos pos) {
        // No client renders chunks here, so no one is told about the change.
    }

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    public record Ticket<T>(TicketType<T> type, int distance, T key) {
    }
}
