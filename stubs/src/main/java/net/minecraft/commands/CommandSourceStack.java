// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or entity), where, with which permission, and the feedback it got.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public record Feedback(Component message, boolean failure) {
        @Override
        public String toString() {
            return (failure ? "[failure] " : "") + message.getString();
        }
    }

    private final Consumer<Component> output;
    private final List<Feedback> feedback;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(output, new ArrayList<>(), position, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(Consumer<Component> output, List<Feedback> feedback, Vec3 position, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity,
            boolean silent) {
        this.output = output;
        this.feedback = feedback;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player) {
        int permission = 0;
        while (permission < 4 && player.m_20310_(permission + 1)) {
            permission++;
        }
        String name = player.m_36316_().getName();
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(), permission, name,
                Component.m_237113_(name), player.f_8924_, player);
    }

    public CommandSourceStack m_81325_(int permissionLevel) {
        return permissionLevel == this.permissionLevel ? this : new CommandSourceStack(output, feedback, position,
                level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack m_81324_() {
        return silent ? this : new CommandSourceStack(output, feedback, position, level, permissionLevel, textName,
                displayName, server, entity, true);
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    public Entity m_81373_() {
        return entity;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /**
     * The broadcast flag is ignored, so no one else hears of the success; Minecraft also relays
     * the message to other operators when the flag is set.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            send(new Feedback(message.get(), false));
        }
    }

    /**
     * The message is sent as given, without the red styling Minecraft adds to failures.
     */
    public void m_81352_(Component message) {
        if (!silent) {
            send(new Feedback(message, true));
        }
    }

    private void send(Feedback entry) {
        feedback.add(entry);
        if (output != null) {
            output.accept(entry.message());
        }
    }

    public List<Feedback> feedback() {
        return feedback;
    }

    public Component displayName() {
        return displayName;
    }

    @Override
    public Collection<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                names.add(player.m_36316_().getName());
            }
        }
        return names;
    }
}
