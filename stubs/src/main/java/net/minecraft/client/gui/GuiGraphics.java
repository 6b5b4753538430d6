// Stand-in for Minecraft's GuiGraphics: records what a screen draws (strings, tooltips, items) instead of rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return "(" + x + "," + y + ") " + text;
        }
    }

    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    public final List<DrawnString> strings = new ArrayList<>();
    public final List<List<String>> tooltips = new ArrayList<>();
    public final List<DrawnItem> items = new ArrayList<>();
    public int fills;
    private final int width;
    private final int height;
    private int scissorDepth;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_280182_() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Nothing is drawn here; coordinates and color are ignored and only fills is raised.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fills++;
    }

    /**
     * Only the depth is counted; the rectangle is not kept, so nothing is ever clipped.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissorDepth++;
    }

    public void m_280618_() {
        if (scissorDepth == 0) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorDepth--;
    }

    public int recordString(String text, int x, int y, int color) {
        strings.add(new DrawnString(text, x, y, color));
        return x + text.length() * Font.CHAR_WIDTH;
    }

    /**
     * dropShadow is ignored here, and the returned x adds six per character rather than the game's
     * measured glyph widths.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return recordString(text, x, y, color);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return recordString(text.getString(), x, y, color);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return recordString(Font.text(text), x, y, color);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        items.add(new DrawnItem(stack, x, y));
    }

    public void m_280666_(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        List<String> text = new ArrayList<>();
        for (Component line : lines) {
            text.add(line.getString());
        }
        tooltips.add(text);
    }

    public void recordTooltip(List<FormattedCharSequence> lines) {
        List<String> text = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            text.add(Font.text(line));
        }
        tooltips.add(text);
    }

    public List<String> lines() {
        List<String> result = new ArrayList<>();
        for (DrawnString string : strings) {
            result.add(string.toString());
        }
        for (List<String> tooltip : tooltips) {
            result.add("tooltip: " + String.join(" | ", tooltip));
        }
        return result;
    }
}
