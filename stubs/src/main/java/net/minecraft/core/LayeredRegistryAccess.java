// Stand-in for Minecraft's LayeredRegistryAccess: the server's registries, seen as one composite access.
package net.minecraft.core;

public class LayeredRegistryAccess<T> {
    private final RegistryAccess.Frozen composite;

    public LayeredRegistryAccess(RegistryAccess.Frozen composite) {
        this.composite = composite;
    }

    public RegistryAccess.Frozen m_247579_() {
        return composite;
    }
}
