// Stand-in for Minecraft's Screen: a titled GUI page holding its widgets, children and renderables, sized by the client.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component title() {
        return f_96539_;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    public void m_7522_(GuiEventListener listener) {
        this.focused = listener;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void removed() {
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Always fills one flat colour; Minecraft draws a gradient when a level is loaded and the dirt
     * texture otherwise.
     */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_257959_(List<FormattedCharSequence> tooltip) {
        this.deferredTooltip = tooltip;
    }

    public GuiGraphics draw(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(f_96543_, f_96544_);
        deferredTooltip = null;
        m_88315_(graphics, mouseX, mouseY, 0.0F);
        if (deferredTooltip != null) {
            graphics.recordTooltip(deferredTooltip);
            deferredTooltip = null;
        }
        return graphics;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape and the focused child get key presses; Minecraft's Screen also moves focus
        // with Tab and the arrow keys.
        if (keyCode == 256 && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + f_96539_.getString() + ", " + f_96543_ + "x" + f_96544_ + "]";
    }
}
