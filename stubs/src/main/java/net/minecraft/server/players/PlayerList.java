// Stand-in for Minecraft's PlayerList: the online players, their saved data in playerdata/ and operator levels.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Gives a read-only view, while Minecraft's getPlayers hands out the live list.
     */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void op(UUID id, int level) {
        if (level <= 0) operators.remove(id);
        else operators.put(id, level);
    }

    public int permissionLevel(UUID id) {
        return operators.getOrDefault(id, 0);
    }

    public Path playerDataFile(UUID id) {
        return server.m_129843_(PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    public CompoundTag load(ServerPlayer player) {
        Path file = playerDataFile(player.m_20148_());
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag tag = NbtIo.m_128937_(file.toFile());
            player.m_20258_(tag);
            return tag;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void placeNewPlayer(ServerPlayer player) {
        // A second join with an id already online throws here, while Minecraft deals with
        // duplicate logins earlier by disconnecting the player already online.
        if (playersByUUID.containsKey(player.m_20148_())) throw new IllegalStateException("Player already online: " + player.m_20148_());
        server.m_129927_().add(player.m_36316_());
        load(player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().m_7967_(player);
        m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_5446_()), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_6765_(player);
        player.disconnect();
        player.m_284548_().removeEntity(player);
        players.remove(player);
        playersByUUID.remove(player.m_20148_());
        m_240416_(Component.m_237110_("multiplayer.player.left", player.m_5446_()), false);
    }

    public ServerPlayer respawn(ServerPlayer player, boolean keepAll) {
        players.remove(player);
        player.m_284548_().removeEntity(player);
        // The stored respawn position is used without checking for a bed or anchor there, which
        // Minecraft checks before it falls back to world spawn.
        ServerLevel level = server.m_129880_(player.m_8963_());
        BlockPos pos = player.m_8961_();
        float angle = player.m_8962_();
        if (level == null || pos == null) {
            level = server.m_129783_();
            pos = level.m_220360_();
            angle = level.m_220361_();
        }
        CompoundTag data = player.m_20240_(new CompoundTag());
        // Of the player's own data, only its PlayerPersisted part is handed on, after death or not.
        data.m_128473_("ForgeData");
        if (!keepAll) {
            for (String key : List.of("Health", "AbsorptionAmount", "MaxHealthBase", "MotionX", "MotionY", "MotionZ", "FallDistance", "Fire", "Air", "ForgeCaps", "Tags")) data.m_128473_(key);
            if (!level.m_46469_().m_46207_(GameRules.f_46133_)) {
                for (String key : List.of("Inventory", "XpLevel", "XpTotal", "XpP")) data.m_128473_(key);
            }
        }
        ServerPlayer fresh = new ServerPlayer(server, level, player.m_36316_());
        fresh.m_20258_(data);
        if (player.getPersistentData().m_128441_(Player.PERSISTED_NBT_TAG))
            fresh.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, player.getPersistentData().m_128423_(Player.PERSISTED_NBT_TAG).m_6426_());
        fresh.m_284535_(level);
        fresh.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, angle, 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAll));
        players.add(fresh);
        playersByUUID.put(fresh.m_20148_(), fresh);
        level.m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAll));
        return fresh;
    }

    protected void m_6765_(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        Path file = playerDataFile(player.m_20148_());
        try {
            Files.createDirectories(file.getParent());
            // Writes through a temp file, as Minecraft's player data storage does, but keeps no
            // .dat_old backup.
            Path temp = Files.createTempFile(file.getParent(), player.m_20148_() + "-", ".dat");
            NbtIo.m_128944_(tag, temp.toFile());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void m_240416_(Component message, boolean overlay) {
        server.consoleMessage(message);
        for (ServerPlayer player : players) player.m_5661_(message, overlay);
    }
}
