/*
 * Registers one SimpleChannel with three messages: client actions and destination picks go to the
 * server, and snapshots come back. Client code calls the static senders; on the server each
 * handler runs on the main thread through onServer and, apart from a throttled refresh, ends by
 * sending a fresh snapshot, which onClient hands to LogPoseClient to open or refresh the screen.
 * register must run on both sides before any send, since channel stays null until then.
 */
package br.com.zalrerix.ompworld.logpose;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.client.LogPoseClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The Log Pose channel. The screen's actions reach the server handlers, and every answer carries a
 * fresh snapshot back to the client's screen and survey guide.
 */
public final class LogPoseNetwork {
    /**
     * Client and server each accept only an exact match of this string, so changing it shuts out
     * peers still using the old one.
     */
    private static final String PROTOCOL = "1";
    /**
     * Refresh requests closer than this many server ticks are dropped, because building a snapshot
     * scans every island. Keyed by player, cleared by forget.
     */
    private static final int REFRESH_TICKS = 10;
    /**
     * Touched only inside act, which runs as enqueued work on the server thread.
     */
    private static final Map<UUID, Integer> LAST_REFRESH = new HashMap<>();
    private static SimpleChannel channel;

    private LogPoseNetwork() {
    }

    /**
     * Discriminators 0, 1 and 2 and their message classes must be registered the same way on
     * client and server.
     */
    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(OmpWorld.id("log_pose"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
        channel.registerMessage(0, Action.class, Action::encode, Action::decode,
                (message, context) -> onServer(context, player -> act(player, message)),
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(1, LogPoseDestinationRequest.class, LogPoseDestinationRequest::encode,
                LogPoseDestinationRequest::decode, (message, context) -> onServer(context, player -> {
                    // The navigation target is synced only when a Log Pose is held and the
                    // selection succeeds; the snapshot below goes out either way, so a refused
                    // pick still refreshes the screen.
                    if (LogPoseInventory.isHeld(player) && LogPoseData.get(player.m_284548_())
                            .selectDestination(player, message.islandId()).isPresent()) {
                        LogPoseInventory.syncNavigationTarget(player);
                    }
                    send(player, false);
                }), Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(2, Snapshot.class, Snapshot::encode, Snapshot::decode, LogPoseNetwork::onClient,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void requestRefresh() {
        channel.sendToServer(new Action(Kind.REFRESH, ""));
    }

    public static void travel(String islandId) {
        channel.sendToServer(new Action(Kind.TRAVEL, islandId));
    }

    public static void trackQuest(String questId) {
        channel.sendToServer(new Action(Kind.TRACK, questId));
    }

    public static void selectDestination(String islandId) {
        channel.sendToServer(new LogPoseDestinationRequest(islandId));
    }

    public static void claimQuest(String questId) {
        channel.sendToServer(new Action(Kind.CLAIM, questId));
    }

    public static void cancelTravel() {
        channel.sendToServer(new Action(Kind.CANCEL, ""));
    }

    public static void open(ServerPlayer player) {
        // The open flag tells the client to open the screen rather than only refresh one already
        // shown.
        send(player, true);
    }

    /**
     * The screen opens on the chart tab already, so the map is the same as opening the Log Pose.
     */
    public static void openMap(ServerPlayer player) {
        open(player);
    }

    public static void forget(UUID playerId) {
        // Without this the throttle map keeps one entry for each player who ever refreshed.
        LAST_REFRESH.remove(playerId);
    }

    private static void act(ServerPlayer player, Action action) {
        switch (action.kind()) {
            case REFRESH -> {
                int tick = player.f_8924_.m_129921_();
                Integer last = LAST_REFRESH.get(player.m_20148_());
                // Worked case: with last at 100, tick 105 gives 5 < 10 and the request is dropped,
                // while tick 110 passes and is stored. A tick below the stored one also passes.
                // The return skips the send at the end, so a dropped refresh gets no answer.
                if (last != null && tick >= last && tick - last < REFRESH_TICKS) return;
                LAST_REFRESH.put(player.m_20148_(), tick);
            }
            case TRAVEL -> LogPoseTravelService.requestTravel(player, action.id());
            // Tracking selects the quest's island, so the item's compass follows it.
            case TRACK -> LogPoseQuestsData.get(player.m_284548_()).track(player, action.id())
                    .ifPresent(island -> LogPoseInventory.syncNavigationTarget(player));
            case CLAIM -> LogPoseQuestsData.get(player.m_284548_()).claim(player, action.id());
            case CANCEL -> LogPoseTravelService.cancelTravel(player);
        }
        // Every other path reaches this, so an action that changes nothing still returns the
        // current state.
        send(player, false);
    }

    private static void send(ServerPlayer player, boolean open) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Snapshot(open, LogPoseSnapshot.create(player)));
    }

    private static void onServer(Supplier<NetworkEvent.Context> context, Consumer<ServerPlayer> work) {
        ServerPlayer player = context.get().getSender();
        // A null sender means there is no player to act for, so the work is skipped, but the
        // packet is still marked handled. enqueueWork moves the work off the network thread.
        if (player != null) context.get().enqueueWork(() -> work.accept(player));
        context.get().setPacketHandled(true);
    }

    // Client classes are reached only on the client, so a dedicated server never loads them.
    private static void onClient(Snapshot message, Supplier<NetworkEvent.Context> context) {
        // Runs on the client's main thread through enqueueWork, then picks open or refresh from
        // the snapshot's flag.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (message.open()) LogPoseClient.open(message.snapshot());
            else LogPoseClient.refresh(message.snapshot());
        }));
        context.get().setPacketHandled(true);
    }

    /**
     * The ordinal travels as one byte, so reordering or inserting constants changes what the other
     * side decodes.
     */
    private enum Kind { REFRESH, TRAVEL, TRACK, CLAIM, CANCEL }

    /**
     * A client action with its island or quest id, blank for refresh and cancel. 128 characters
     * is the island id limit; quest ids are shorter.
     */
    private record Action(Kind kind, String id) {
        void encode(FriendlyByteBuf buffer) {
            buffer.writeByte(kind.ordinal());
            buffer.m_130072_(id, 128);
        }

        static Action decode(FriendlyByteBuf buffer) {
            // Reads in the order encode wrote: the kind byte, then the id with the same 128 limit.
            return new Action(Kind.values()[buffer.readByte()], buffer.m_130136_(128));
        }
    }

    private record Snapshot(boolean open, LogPoseSnapshot snapshot) {
        void encode(FriendlyByteBuf buffer) {
            buffer.writeBoolean(open);
            snapshot.encode(buffer);
        }

        static Snapshot decode(FriendlyByteBuf buffer) {
            return new Snapshot(buffer.readBoolean(), LogPoseSnapshot.decode(buffer));
        }
    }
}
