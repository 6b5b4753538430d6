// Stand-in for Minecraft's SharedSuggestionProvider: a source that knows online players, plus the helpers that fill suggestion builders.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> onlinePlayerNames();

    static boolean m_82949_(String input, String candidate) {
        int from = 0;
        while (!candidate.startsWith(input, from)) {
            int separator = candidate.indexOf('_', from);
            if (separator < 0) {
                return false;
            }
            from = separator + 1;
        }
        return true;
    }

    static CompletableFuture<Suggestions> m_82981_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (m_82949_(remaining, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82981_((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82981_(Stream.of(candidates), builder);
    }
}
