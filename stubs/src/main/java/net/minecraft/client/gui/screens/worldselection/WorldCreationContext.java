// Stand-in for Minecraft's WorldCreationContext: the dimensions chosen for a world being created and the registries they use.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldCreationContext {
    private final WorldDimensions selectedDimensions;
    private final RegistryAccess.Frozen registries;

    public WorldCreationContext(WorldDimensions selectedDimensions, RegistryAccess.Frozen registries) {
        this.selectedDimensions = selectedDimensions;
        this.registries = registries;
    }

    public WorldDimensions f_243796_() {
        return selectedDimensions;
    }

    public RegistryAccess.Frozen registries() {
        return registries;
    }

    public WorldCreationContext withDimensions(WorldDimensions dimensions) {
        return new WorldCreationContext(dimensions, registries);
    }

    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }
}
