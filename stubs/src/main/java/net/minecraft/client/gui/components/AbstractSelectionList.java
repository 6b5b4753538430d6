// Stand-in for Minecraft's AbstractSelectionList: a scrollable column of entries with focus, selection and row layout.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        implements GuiEventListener, Renderable, NarratableEntry {
    protected final int itemHeight;
    protected int width;
    protected int y0;
    protected int y1;
    protected int x0;
    protected int x1;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private E focused;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.width = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
    }

    public void m_93507_(int left) {
        this.x0 = left;
        this.x1 = left + width;
    }

    /**
     * This flag and the two below are ignored here, unlike the game's list, which stores them for
     * rendering.
     */
    public void m_93488_(boolean renderBackground) {
    }

    public void m_93496_(boolean renderTopAndBottom) {
    }

    public void m_93471_(boolean renderSelection) {
    }

    public List<E> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        // Placed at x1 - 6 here, whereas the game puts the scrollbar at half the width plus 124.
        return x1 - 6;
    }

    public int m_5747_() {
        return x0 + (width - m_5759_()) / 2;
    }

    public int rowTop(int index) {
        // No top padding or header height is added here, unlike the game, which adds 4 pixels plus
        // the header.
        return y0 - (int) scrollAmount + index * itemHeight;
    }

    public int maxScroll() {
        return Math.max(0, children.size() * itemHeight - (y1 - y0));
    }

    public void m_93410_(double scroll) {
        this.scrollAmount = Math.max(0.0, Math.min(scroll, maxScroll()));
    }

    public double m_93517_() {
        return scrollAmount;
    }

    public E m_93511_() {
        return focused;
    }

    public void m_6987_(E entry) {
        this.selected = entry;
    }

    public E selected() {
        return selected;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY <= y1 && mouseX >= x0 && mouseX <= x1;
    }

    public E entryAt(double mouseX, double mouseY) {
        int left = m_5747_();
        if (mouseX < left || mouseX >= left + m_5759_() || mouseY < y0 || mouseY > y1) {
            return null;
        }
        int index = (int) Math.floor((mouseY - y0 + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = m_5747_();
        int rowWidth = m_5759_();
        for (int index = 0; index < children.size(); index++) {
            int top = rowTop(index);
            if (top + itemHeight < y0 || top > y1) {
                continue;
            }
            E entry = children.get(index);
            boolean hovered = isMouseOver(mouseX, mouseY) && entryAt(mouseX, mouseY) == entry;
            entry.m_6311_(graphics, index, top, left, rowWidth, itemHeight, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            focused = entry;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean clickEntry(int index) {
        if (index < 0 || index >= children.size()) {
            return false;
        }
        E entry = children.get(index);
        int top = rowTop(index);
        if (entry.m_6375_(m_5747_() + 1, top + 1, 0)) {
            focused = entry;
            return true;
        }
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics graphics, int index, int y, int x, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
