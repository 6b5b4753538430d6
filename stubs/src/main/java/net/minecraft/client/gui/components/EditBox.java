// Stand-in for Minecraft's EditBox: a one-line text field that holds its value and tells its responder of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94144_(String value) {
        // Stores the value as given, with no filter and no length cap; Minecraft skips text its
        // filter rejects and cuts the value to the box's maximum length (32 by default).
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) graphics.recordString("[" + value + "_]", x(), y(), 0xE0E0E0);
    }

    @Override
    public String toString() {
        return "EditBox[" + message().getString() + " = " + value + " at " + x() + "," + y() + " " + width + "x" + height + "]";
    }
}
