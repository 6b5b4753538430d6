// Stand-in for Minecraft's FormattedCharSink: receives the styled code points of a FormattedCharSequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
