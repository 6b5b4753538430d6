// Stand-in for Minecraft's ContainerObjectSelectionList: a selection list whose entries hold their own widgets.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        private GuiEventListener focused;

        public abstract List<? extends GuiEventListener> m_6702_();

        public abstract List<? extends NarratableEntry> m_142437_();

        /**
         * Focuses the first accepting child; Minecraft's container handler also starts dragging
         * for button 0, which this stub never does.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            for (GuiEventListener child : m_6702_()) {
                if (child.m_6375_(mouseX, mouseY, button)) {
                    focused = child;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
        }
    }
}
