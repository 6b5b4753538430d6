// Stand-in for Forge's SimpleChannel: messages registered by class, encoded, decoded and handled in process between the server and the one local client.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Message<M>(NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        // The index is ignored here, whereas Forge's channel writes it as the discriminator byte
        // that tells the receiver which message follows.
        if (messages.putIfAbsent(type, new Message<>(direction.orElse(null), encoder, decoder, handler)) != null) {
            throw new IllegalArgumentException(type.getName() + " is already registered on " + name);
        }
    }

    // The local client's player on the running server sends it; with no client in the world nothing is sent.
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        LocalPlayer local = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_().f_91074_ : null;
        ServerPlayer sender = server == null || local == null ? null : server.m_6846_().m_11259_(local.m_20148_());
        if (sender != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    // Only the one local client receives; messages to other players have no connection to go to.
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        LocalPlayer local = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_().f_91074_ : null;
        if (local != null && local.m_20148_().equals(target.player().m_20148_())) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null || registered.direction() != null && registered.direction() != direction) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not registered on " + name + " for " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            registered.encoder().accept(message, buffer);
            M decoded = registered.decoder().apply(buffer);
            if (buffer.readableBytes() != 0) throw new IllegalStateException(buffer.readableBytes() + " bytes left unread by " + message.getClass().getName());
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            // The handler runs at once on the sending thread, with encoding and decoding in the
            // same call, whereas Forge decodes and handles the message on the receiving side's
            // network thread.
            registered.handler().accept(decoded, () -> context);
            if (!context.handled()) throw new IllegalStateException(message.getClass().getName() + " was not handled on " + name);
        } finally {
            buffer.release();
        }
    }
}
