// Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @s/@p/@r/@a selector, resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String playerName;
    private final UUID uuid;
    private final char selector;

    private EntitySelector(String playerName, UUID uuid, char selector) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.selector = selector;
    }

    public static EntitySelector named(String name) {
        return new EntitySelector(name, null, '\0');
    }

    public static EntitySelector byUuid(UUID uuid) {
        return new EntitySelector(null, uuid, '\0');
    }

    public static EntitySelector selector(char kind) {
        return new EntitySelector(null, null, kind);
    }

    public boolean includesMany() {
        return selector == 'a' || selector == 'e';
    }

    /**
     * No permission check runs before resolving, unlike Minecraft, where resolving an @ selector
     * from a source below permission level 2 throws.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.m_81377_() == null ? List.of() : source.m_81377_().m_6846_().m_11314_();
        if (playerName != null) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (uuid != null) {
            ServerPlayer player = source.m_81377_().m_6846_().m_11259_(uuid);
            return player == null ? List.of() : List.of(player);
        }
        switch (selector) {
            case 's':
                return source.m_81373_() instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p': {
                Vec3 from = source.m_81371_();
                return online.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(from)))
                        .map(List::of).orElse(List.of());
            }
            case 'r':
                return online.isEmpty() ? List.of()
                        : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            default:
                return new ArrayList<>(online);
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) {
            throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        }
        if (players.size() > 1) {
            throw new CommandSyntaxException(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
        }
        return players.get(0);
    }

    @Override
    public String toString() {
        return playerName != null ? playerName : uuid != null ? uuid.toString() : "@" + selector;
    }
}
