// Stand-in for Minecraft's PresetEditor: makes the screen that edits a world preset's options.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
