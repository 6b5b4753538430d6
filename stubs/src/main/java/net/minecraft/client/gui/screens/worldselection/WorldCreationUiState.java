// Stand-in for Minecraft's WorldCreationUiState: the settings edited on the create-world screen.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private WorldCreationContext settings;
    private boolean generateStructures;

    public WorldCreationUiState(WorldCreationContext settings, boolean generateStructures) {
        this.settings = settings;
        this.generateStructures = generateStructures;
    }

    public WorldCreationContext m_267573_() {
        return settings;
    }

    /**
     * Nothing is told of the change here; Minecraft's state runs its change listeners after each
     * update.
     */
    public void m_267717_(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater.apply(settings.registries(), settings.f_243796_()));
    }

    public boolean m_267615_() {
        return generateStructures;
    }

    public void m_267770_(boolean generateStructures) {
        this.generateStructures = generateStructures;
    }
}
