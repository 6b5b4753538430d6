// Stand-in for Forge's RegisterPresetEditorsEvent: mod-bus event collecting the edit screens of world presets.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraftforge.eventbus.api.Event;

public class RegisterPresetEditorsEvent extends Event {
    private final Map<ResourceKey<WorldPreset>, PresetEditor> editors = new LinkedHashMap<>();

    public RegisterPresetEditorsEvent() {
    }

    public void register(ResourceKey<WorldPreset> key, PresetEditor editor) {
        if (editors.containsKey(key)) {
            throw new IllegalStateException("Preset editor already registered for " + key);
        }
        editors.put(key, editor);
    }

    public Map<ResourceKey<WorldPreset>, PresetEditor> getEditors() {
        return editors;
    }
}
