/*
 * Tells whether a server player is a fake player and whether a name is on the fixed One Piece
 * roster, handing the One Piece fake-player test to OnePieceFakePlayerCommands. A fake player is
 * either a Forge FakePlayer or a player carrying a Bukkit metadata key read through reflection.
 */
package br.com.zalrerix.ompworld;

import br.com.zalrerix.ompworld.command.OnePieceFakePlayerCommands;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

public final class FakePlayerGuard {
    /**
     * Stored in lower case with no spaces; callers' names are lowercased before lookup, so case is
     * ignored but spelling must match exactly.
     */
    private static final Set<String> ONE_PIECE_FAKE_PLAYER_NAMES = Set.of(
            "monkeydluffy",
            "roronoazoro",
            "nami",
            "usopp",
            "sanji",
            "tonychopper",
            "nicorobin",
            "franky",
            "brook",
            "jinbe",
            "portgasace",
            "trafalgarlaw",
            "eustasskid",
            "boahancock",
            "shanks",
            "mihawk",
            "crocodile",
            "doflamingo",
            "kaido",
            "bigmom"
    );

    private FakePlayerGuard() {
    }

    /**
     * Either test is enough; the metadata key can only be found where the player object has a
     * getBukkitEntity method.
     */
    public static boolean isFakePlayer(ServerPlayer player) {
        return player instanceof FakePlayer || hasBukkitMetadata(player, "fakeplayer:spawned_at");
    }

    public static boolean isOnePieceFakePlayer(ServerPlayer player) {
        return OnePieceFakePlayerCommands.isOnePieceFakePlayer(player);
    }

    public static boolean isOnePieceFakePlayerName(String name) {
        // Null gives false; Locale.ROOT keeps lowercasing the same under any server default
        // locale.
        return name != null && ONE_PIECE_FAKE_PLAYER_NAMES.contains(name.toLowerCase(Locale.ROOT));
    }

    // Checks Bukkit entity metadata via reflection, for hybrid servers that expose it.
    private static boolean hasBukkitMetadata(ServerPlayer player, String key) {
        if (player == null) {
            return false;
        }
        // Missing methods, access errors and exceptions thrown by the invoked methods all give
        // false instead of propagating.
        try {
            Method getBukkitEntity = player.getClass().getMethod("getBukkitEntity");
            Object bukkitEntity = getBukkitEntity.invoke(player);
            if (bukkitEntity == null) {
                return false;
            }
            Method hasMetadata = bukkitEntity.getClass().getMethod("hasMetadata", String.class);
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(hasMetadata.invoke(bukkitEntity, key));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
