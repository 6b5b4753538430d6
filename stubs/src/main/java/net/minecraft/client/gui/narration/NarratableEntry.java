// Stand-in for Minecraft's NarratableEntry: a GUI element the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
