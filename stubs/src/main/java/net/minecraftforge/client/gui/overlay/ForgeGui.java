// Stand-in for Forge's ForgeGui: the in-game HUD handed to overlays while they draw.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
    public ForgeGui() {
    }
}
