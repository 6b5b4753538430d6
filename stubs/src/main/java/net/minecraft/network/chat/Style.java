// Stand-in for Minecraft's Style: colour and bold/italic/underline/strikethrough/obfuscated flags of text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

/**
 * Keeps only colour and flags; Minecraft's Style also holds click and hover events, insertion text
 * and font.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format.m_126664_()) return new Style(format, formats);
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        next.add(format);
        return new Style(color, next);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && style.color == color && style.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return 31 * (color == null ? 0 : color.hashCode()) + formats.hashCode();
    }

    @Override
    public String toString() {
        return "{color=" + (color == null ? "none" : color.name().toLowerCase()) + ", formats=" + formats.stream().map(f -> f.name().toLowerCase()).toList() + "}";
    }
}
