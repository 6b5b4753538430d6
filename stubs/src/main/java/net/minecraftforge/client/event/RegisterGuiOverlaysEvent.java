// Stand-in for Forge's RegisterGuiOverlaysEvent: mod-bus event collecting HUD overlays in drawing order.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keyed by the bare id, whereas Forge prefixes it with the active mod's namespace.
 */
public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public RegisterGuiOverlaysEvent() {
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        if (overlays.containsKey(id)) {
            throw new IllegalStateException("Overlay already registered: " + id);
        }
        overlays.put(id, overlay);
    }

    public Map<String, IGuiOverlay> getOverlays() {
        return overlays;
    }
}
