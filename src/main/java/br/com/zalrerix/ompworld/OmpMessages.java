/*
 * Chooses Portuguese or English text for a player from per-player keys in
 * config/ompworld/player-preferences.properties, which is reread whenever its modification time
 * changes. language() makes the choice that component() and text() apply, and Portuguese is the
 * default at every step.
 */
package br.com.zalrerix.ompworld;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class OmpMessages {
    private static final Path PREFERENCES =
            Path.of("config", "ompworld", "player-preferences.properties");
    private static final Properties PROPERTIES = new Properties();
    /**
     * Long.MIN_VALUE also marks a missing file, so while the file is absent nothing is loaded or
     * reloaded.
     */
    private static long loadedAt = Long.MIN_VALUE;

    private OmpMessages() {
    }

    public enum Language {
        PT_BR,
        EN_US
    }

    public static Component component(ServerPlayer player, String pt, String en) {
        return Component.m_237113_(text(player, pt, en));
    }

    public static String text(ServerPlayer player, String pt, String en) {
        return language(player) == Language.EN_US ? en : pt;
    }

    /**
     * A null player gets Portuguese. Otherwise a players.<uuid>.language value of en_US or pt_BR,
     * in any case, wins. Failing that, a non-blank client language starting with "en" gives
     * English and any other gives Portuguese. Only without a client language is
     * players.<uuid>.effective used; any other stored value, such as "auto", falls through.
     */
    public static Language language(ServerPlayer player) {
        if (player == null) {
            return Language.PT_BR;
        }
        loadIfNeeded();
        String prefix = "players." + player.m_20148_().toString().toLowerCase(Locale.ROOT) + ".";
        String preference = PROPERTIES.getProperty(prefix + "language", "auto");
        if (preference.equalsIgnoreCase("en_US")) {
            return Language.EN_US;
        }
        if (preference.equalsIgnoreCase("pt_BR")) {
            return Language.PT_BR;
        }
        String clientLanguage = player.getLanguage();
        if (clientLanguage != null && !clientLanguage.isBlank()) {
            return clientLanguage.toLowerCase(Locale.ROOT).startsWith("en")
                    ? Language.EN_US
                    : Language.PT_BR;
        }
        String effective = PROPERTIES.getProperty(prefix + "effective", "pt_BR");
        return effective.toLowerCase(Locale.ROOT).startsWith("en")
                ? Language.EN_US
                : Language.PT_BR;
    }

    // Reloads the preferences file only when its modification time changes.
    private static synchronized void loadIfNeeded() {
        try {
            long modifiedAt = Files.isRegularFile(PREFERENCES)
                    ? Files.getLastModifiedTime(PREFERENCES).toMillis()
                    : Long.MIN_VALUE;
            if (modifiedAt == loadedAt) {
                return;
            }
            // Clearing first means a deleted file drops every preference; loadedAt is set before
            // reading, so a failed read is not retried until the modification time changes again.
            PROPERTIES.clear();
            loadedAt = modifiedAt;
            if (modifiedAt == Long.MIN_VALUE) {
                return;
            }
            try (InputStream input = Files.newInputStream(PREFERENCES)) {
                PROPERTIES.load(input);
            }
        } catch (IOException ex) {
            OmpWorld.LOGGER.warn("Could not load player language preferences from {}", PREFERENCES, ex);
        }
    }
}
