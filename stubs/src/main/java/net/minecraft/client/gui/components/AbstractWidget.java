// Stand-in for Minecraft's AbstractWidget: a positioned GUI control with a message, tooltip and active/visible flags.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean hovered;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        // Hover here requires the widget to be active, because it reuses isMouseOver, so an
        // inactive widget never shows its tooltip; Minecraft sets hover from the bounds alone and
        // still shows tooltips on inactive widgets.
        hovered = isMouseOver(mouseX, mouseY);
        graphics.recordString("[" + message.getString() + "]" + (f_93623_ ? "" : " (inactive)"), x, y, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        if (hovered && tooltip != null) {
            graphics.m_280666_(null, java.util.List.of(tooltip.message()), mouseX, mouseY);
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOver(mouseX, mouseY)) {
            // No click sound plays here, unlike Minecraft, which plays the button-down sound
            // before onClick.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public boolean click() {
        if (!f_93623_ || !f_93624_) {
            return false;
        }
        onClick(x + width / 2.0, y + height / 2.0);
        return true;
    }

    public Component message() {
        return message;
    }

    public Tooltip tooltip() {
        return tooltip;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message.getString() + " at " + x + "," + y + " " + width + "x" + height
                + (f_93623_ ? "" : ", inactive") + (f_93624_ ? "" : ", hidden") + "]";
    }
}
