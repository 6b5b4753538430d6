// Stand-in for Minecraft's ChatFormatting: the chat colours and text formats.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA('3', 0x00AAAA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', -1),
    RESET('r', -1);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    public boolean m_126664_() {
        return color >= 0;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
