// Stand-in for a hybrid server's fakeplayer plugin (/fakeplayer spawn|kill; its players carry the fakeplayer:spawned_at metadata) and vanilla's /tp <player> <x> <y> <z>.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FakePlayerPlugin {
    private FakePlayerPlugin() {
    }

    static void register(MinecraftServer server, boolean plugin) {
        var dispatcher = server.m_129892_().m_82094_();
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString()).executes(context -> {
                    String[] a = args(context);
                    ServerPlayer player = server.m_6846_().m_11255_(a[0]);
                    if (player == null || a.length != 4) return fail(context, "usage: tp <online player> <x> <y> <z>");
                    // Coordinates must be plain numbers and the target a single player name here,
                    // whereas vanilla /tp also takes relative ~ and local ^ coordinates and entity
                    // selectors.
                    player.m_8999_(player.m_284548_(), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player.m_146908_(), player.m_146909_());
                    return 1;
                })));
        if (!plugin) return;
        dispatcher.register(Commands.m_82127_("fakeplayer").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString()).executes(context -> {
                    String[] a = args(context);
                    ServerPlayer named = a.length > 1 ? server.m_6846_().m_11255_(a[1]) : null;
                    if (a[0].equals("kill") && named instanceof FakePlayer) {
                        server.m_6846_().m_11286_(named);
                        return 1;
                    }
                    ServerLevel level = a.length == 6 ? server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(a[2]))) : null;
                    if (!a[0].equals("spawn") || named != null || level == null) return fail(context, "usage: fakeplayer spawn <new name> <dimension> <x> <y> <z> | fakeplayer kill <fake player>");
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8));
                    FakePlayer player = new FakePlayer(server, level, new GameProfile(id, a[1]));
                    server.m_6846_().placeNewPlayer(player);
                    player.m_8999_(level, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]), 0.0F, 0.0F);
                    return 1;
                })));
    }

    private static String[] args(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "args").trim().split("\\s+");
    }

    private static int fail(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().m_81352_(Component.m_237113_(message));
        return 0;
    }

    public static final class FakePlayer extends ServerPlayer {
        /**
         * The metadata is fixed when the player is made, whereas Bukkit lets plugins add and
         * remove metadata at any time.
         */
        private final BukkitPlayer bukkit = new BukkitPlayer(Set.of("fakeplayer:spawned_at"));

        FakePlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
        }

        public BukkitPlayer getBukkitEntity() {
            return bukkit;
        }
    }

    public record BukkitPlayer(Set<String> metadata) {
        public boolean hasMetadata(String key) {
            return metadata.contains(key);
        }
    }
}
