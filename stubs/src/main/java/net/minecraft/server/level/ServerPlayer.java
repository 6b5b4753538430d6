// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode, respawn point and language.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private String language = "en_us";
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.f_8941_ = new ServerPlayerGameMode(this);
        f_8941_.m_9290_().m_46398_(m_150110_());
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    @Override
    public boolean m_20310_(int permissionLevel) {
        return f_8924_.m_6846_().permissionLevel(m_20148_()) >= permissionLevel;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public float m_8962_() {
        return respawnAngle;
    }

    // No physics here: a player put right on top of a solid block stands on it.
    @Override
    public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        m_6853_(m_9236_() instanceof ServerLevel level && level.m_8055_(BlockPos.m_274446_(new Vec3(x, y - 1.0E-3, z))).m_280555_());
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_264318_(level, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        ServerLevel origin = m_284548_();
        if (level != origin && MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return false;
        if (level != origin) changeLevel(origin, level);
        // The relative set is ignored, so the move is always absolute; Minecraft treats the
        // flagged axes as offsets from the current position.
        m_7678_(x, y, z, yRot, xRot);
        // Listeners of the change see the player already placed in the new level, and may move it.
        if (level != origin) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, origin.m_46472_(), level.m_46472_()));
        return true;
    }

    private void changeLevel(ServerLevel origin, ServerLevel destination) {
        origin.removeEntity(this);
        m_284535_(destination);
        destination.m_7967_(this);
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128359_("Dimension", m_284548_().m_46472_().m_135782_().toString());
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        if (f_8941_.m_9293_() != null) tag.m_128405_("previousPlayerGameType", f_8941_.m_9293_().m_46392_());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128347_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
        // Minecraft does not save the language; it comes again from the client's settings.
        tag.m_128359_("language", language);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        if (tag.m_128441_("Dimension")) {
            ServerLevel saved = f_8924_.m_129880_(dimension(tag.m_128461_("Dimension")));
            if (saved != null) m_284535_(saved);
        }
        if (tag.m_128441_("playerGameType")) {
            f_8941_.setGameModes(GameType.m_46393_(tag.m_128451_("playerGameType")),
                    tag.m_128441_("previousPlayerGameType") ? GameType.m_46393_(tag.m_128451_("previousPlayerGameType")) : null);
        }
        if (tag.m_128441_("SpawnX")) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced");
            respawnAngle = (float) tag.m_128459_("SpawnAngle");
            // An invalid id throws ResourceLocationException here; Minecraft logs it and falls
            // back to the overworld.
            respawnDimension = tag.m_128441_("SpawnDimension") ? dimension(tag.m_128461_("SpawnDimension")) : Level.f_46428_;
        }
        if (tag.m_128441_("language")) language = tag.m_128461_("language");
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
    }
}
