/*
 * Keeps at most one pending island arrival per player, keyed by UUID, and advances each on every
 * server tick. A request ends when a spot is found, the search runs out, a check fails or it times
 * out. request validates the caller and registers a Request, whose IslandLandingSearch starts at
 * once. tick drops stale or expired requests and calls advance, which polls the search and hands a
 * found spot to the caller's onReady. Every path that removes a request closes its search,
 * releasing its chunk tickets. The map is a plain HashMap, and request rejects calls made off the
 * server thread.
 */
package br.com.zalrerix.ompworld.spawn;

import br.com.zalrerix.ompworld.OmpMessages;
import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.claim.IslandAccess;
import br.com.zalrerix.ompworld.logpose.LogPoseTravelService;
import br.com.zalrerix.ompworld.worldgen.IslandDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Generic island arrival that waits until a safe landing is found. */
public final class IslandTeleportService {
    private static final int TIMEOUT_TICKS = 6_000;
    private static final Map<UUID, Request> pending = new HashMap<>();

    private IslandTeleportService() {
    }

    /**
     * Returns false without changing any state when the server checks fail, the overworld is not
     * the One Piece world, or allowed rejects the player. Otherwise any earlier arrival for the
     * player is closed and replaced.
     */
    public static boolean request(ServerPlayer player, IslandDefinition island, Predicate<ServerPlayer> allowed,
            BiConsumer<ServerPlayer, BlockPos> onReady) {
        var server = player.f_8924_;
        if (!server.m_18695_()) {
            throw new IllegalStateException("Island teleport requests require the server thread");
        }
        var target = server.m_129783_();
        if (!server.m_130010_() || server.m_129918_() || !IslandAccess.isOnePieceWorld(target) || !allowed.test(player)) {
            return false;
        }
        // An island arrival supersedes a previous island arrival and a Log Pose travel.
        LogPoseTravelService.cancelSilently(player.m_20148_());
        cancel(player.m_20148_());
        Request request = new Request(player, target, island, allowed, onReady);
        pending.put(player.m_20148_(), request);
        player.m_213846_(OmpMessages.component(player,
                "Carregando a ilha de destino. Aguarde o teleporte.",
                "Loading your destination island. Please wait for the teleport."));
        return true;
    }

    public static boolean isPending(UUID playerId) {
        return pending.containsKey(playerId);
    }

    public static boolean isPendingFor(UUID playerId, String islandId) {
        Request request = pending.get(playerId);
        return request != null && request.islandId.equals(islandId);
    }

    public static void cancel(UUID playerId) {
        Request request = pending.remove(playerId);
        if (request != null) {
            request.search.close();
        }
    }

    /**
     * Iterates a copy because cancel and advance remove entries. A request is skipped if it
     * belongs to another server or has been replaced in the map.
     */
    public static void tick(MinecraftServer server) {
        if (pending.isEmpty()) {
            return;
        }
        for (Request request : new ArrayList<>(pending.values())) {
            if (request.server != server || pending.get(request.player.m_20148_()) != request) {
                continue;
            }
            // Timeout compares server tick counts, e.g. a request started at tick 1000 expires at
            // tick 7000.
            if (!validPlayer(request) || server.m_129921_() - request.startTick >= TIMEOUT_TICKS) {
                cancel(request.player.m_20148_());
                // The timeout message goes only to a player who still passes validPlayer.
                if (validPlayer(request)) {
                    request.player.m_213846_(OmpMessages.component(request.player,
                            "O carregamento da ilha expirou. Repita o comando; para spawn inicial, use /island tp "
                                    + request.islandId + " ou peca ajuda a um operador.",
                            "Island loading timed out. Repeat your command; for initial spawn, use /island tp "
                                    + request.islandId + " or ask an operator for help."));
                }
                continue;
            }
            advance(request);
        }
    }

    public static void stop(MinecraftServer server) {
        for (Request request : new ArrayList<>(pending.values())) {
            if (request.server == server) {
                cancel(request.player.m_20148_());
            }
        }
    }

    /**
     * Any outcome except "still searching" ends the request: changed requirements, a found spot,
     * an exhausted search, or a RuntimeException from the search or onReady, which is logged and
     * reported.
     */
    private static void advance(Request request) {
        try {
            if (!IslandAccess.isOnePieceWorld(request.target) || !request.allowed.test(request.player)) {
                request.player.m_213846_(OmpMessages.component(request.player,
                        "O teleporte foi cancelado porque os requisitos mudaram.",
                        "Teleport cancelled because its requirements changed."));
                cancel(request.player.m_20148_());
                return;
            }
            BlockPos safe = request.search.poll(request.player);
            if (safe == null && !request.search.exhausted()) {
                return;
            }
            if (safe == null) {
                request.player.m_213846_(OmpMessages.component(request.player,
                        "Nao foi encontrada uma chegada seca e segura nessa ilha. O teleporte foi cancelado.",
                        "No dry, safe arrival was found on this island. Teleport cancelled."));
            } else {
                request.onReady.accept(request.player, safe);
            }
        } catch (RuntimeException exception) {
            OmpWorld.LOGGER.warn("Island teleport failed for {} to {}", request.player.m_20148_(), request.islandId, exception);
            request.player.m_213846_(OmpMessages.component(request.player,
                    "Nao foi possivel concluir o teleporte. Tente novamente.",
                    "Teleport could not complete. Please try again."));
        }
        // Removes only this exact request, so if onReady registered a new request for the same
        // player, that one survives.
        if (pending.remove(request.player.m_20148_(), request)) {
            request.search.close();
        }
    }

    /**
     * The target level must still be registered under its key. The same player object must still
     * be listed by the server, pass three further player checks, and be in the level it was in at
     * request time.
     */
    private static boolean validPlayer(Request request) {
        return request.server.m_130010_() && !request.server.m_129918_()
                && request.server.m_129880_(request.target.m_46472_()) == request.target
                && request.server.m_6846_().m_11259_(request.player.m_20148_()) == request.player
                && !request.player.m_9232_() && !request.player.m_213877_() && request.player.m_6084_()
                && request.player.m_284548_() == request.source;
    }

    /**
     * Captures the player's level and the start tick at creation; the search resolves its base at
     * once in its constructor.
     */
    private static final class Request {
        private final MinecraftServer server;
        private final ServerPlayer player;
        private final ServerLevel source, target;
        private final String islandId;
        private final IslandLandingSearch search;
        private final int startTick;
        private final Predicate<ServerPlayer> allowed;
        private final BiConsumer<ServerPlayer, BlockPos> onReady;

        private Request(ServerPlayer player, ServerLevel target, IslandDefinition island,
                Predicate<ServerPlayer> allowed, BiConsumer<ServerPlayer, BlockPos> onReady) {
            this.server = player.f_8924_;
            this.player = player;
            this.source = player.m_284548_();
            this.target = target;
            this.islandId = island.id();
            this.search = new IslandLandingSearch(target, island);
            this.startTick = server.m_129921_();
            this.allowed = allowed;
            this.onReady = onReady;
        }
    }
}
