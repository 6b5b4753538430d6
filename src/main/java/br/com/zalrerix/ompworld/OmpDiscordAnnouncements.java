/*
 * Appends announcement lines to config/ompworld/discord-announcements.queue, one message per line.
 * Plain messages are flattened to one line. Embeds are written as EMBED|color|title|description
 * with both text fields Base64-encoded. Write failures are logged, not thrown.
 */
package br.com.zalrerix.ompworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

public final class OmpDiscordAnnouncements {
    private static final Path QUEUE = Path.of("config", "ompworld", "discord-announcements.queue");
    private static final String EMBED_PREFIX = "EMBED|";

    private OmpDiscordAnnouncements() {
    }

    public static void queue(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        writeLine(message.replace('\r', ' ').replace('\n', ' ').trim());
    }

    public static void queueEmbed(int color, String title, String description) {
        // An embed is written when either the title or the description has text.
        if ((title == null || title.isBlank()) && (description == null || description.isBlank())) {
            return;
        }
        // Clamps to a 24-bit RGB value: -1 becomes 0 and 0x1000000 becomes 0xFFFFFF.
        int safeColor = Math.max(0, Math.min(0xFFFFFF, color));
        writeLine(EMBED_PREFIX + safeColor + "|" + encode(title) + "|" + encode(description));
    }

    /**
     * URL-safe Base64 without padding has no '|' or line breaks, so field text cannot break the
     * line format; null becomes an empty string.
     */
    private static String encode(String value) {
        String safeValue = value == null ? "" : value;
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(safeValue.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeLine(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        try {
            // Creates config/ompworld on first use, and APPEND with CREATE keeps lines already
            // queued.
            Files.createDirectories(QUEUE.getParent());
            String line = message.trim() + System.lineSeparator();
            Files.writeString(QUEUE, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            OmpWorld.LOGGER.warn("Could not queue Discord announcement at {}", QUEUE, ex);
        }
    }
}
