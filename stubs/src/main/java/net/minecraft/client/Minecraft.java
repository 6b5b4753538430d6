// Stand-in for the game client: the one local client's open screen, player, level, options and font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public int guiWidth = 854;
    public int guiHeight = 480;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        // Creates a client when none exists, unlike the game, where this only returns the client
        // made at startup.
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.removed();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    public void tick() {
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }
}
