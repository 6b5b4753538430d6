// Stand-in for Minecraft's EntityArgument: a player argument read as a name, UUID or selector.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector result;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "sprae".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Unknown selector type"), reader.getString(), start);
            }
            // Reads one letter with no bracketed options after it; Minecraft's selector parser
            // also accepts options in square brackets.
            result = EntitySelector.selector(reader.read());
            if (single && result.includesMany()) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage(
                        "Only one player is allowed, but the provided selector allows more than one"), reader.getString(), start);
            }
        } else {
            // Takes every character up to a space as the name, quotes and punctuation included;
            // Minecraft reads a brigadier string, which allows quoting and stops at characters not
            // allowed unquoted.
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
            }
            result = text.length() > 16 ? EntitySelector.byUuid(parseUuid(text, reader, start)) : EntitySelector.named(text);
        }
        return result;
    }

    private static UUID parseUuid(String text, StringReader reader, int start) throws CommandSyntaxException {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
        }
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>();
        if (context.getSource() instanceof SharedSuggestionProvider source) {
            candidates.addAll(source.onlinePlayerNames());
        }
        // These selectors are offered whatever the source's permission; Minecraft suggests
        // selectors only to sources allowed to use them.
        candidates.add("@s");
        candidates.add("@p");
        candidates.add("@r");
        return SharedSuggestionProvider.m_82981_(candidates, builder);
    }
}
