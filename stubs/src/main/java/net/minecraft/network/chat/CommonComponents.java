// Stand-in for Minecraft's CommonComponents: shared texts (empty text, the "Done" button label).
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_237098_ = Component.m_237113_("");
    public static final Component f_130655_ = Component.m_237115_("gui.done");
}
