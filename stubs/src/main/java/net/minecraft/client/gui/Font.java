// Stand-in for Minecraft's Font: measures, cuts and wraps text with a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public static String text(FormattedCharSequence sequence) {
        StringBuilder text = new StringBuilder();
        sequence.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    public int m_92895_(String text) {
        // Formatting codes after § count as characters here, though the game's Font gives them no
        // width.
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        // Every line gets only this top-level style, so sibling styles are lost, unlike the game's
        // Font, which keeps each part's style.
        Style style = text.m_7383_();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > chars) {
                    if (line.length() > 0) {
                        lines.add(FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.forward(word.substring(0, chars), style));
                    word = word.substring(chars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
}
