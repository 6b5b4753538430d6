// Stand-in for Minecraft's CreateWorldScreen: the create-world page that owns the creation settings.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationUiState uiState) {
        super(Component.m_237115_("selectWorld.create"));
        this.uiState = uiState;
    }

    public WorldCreationUiState m_267748_() {
        return uiState;
    }
}
