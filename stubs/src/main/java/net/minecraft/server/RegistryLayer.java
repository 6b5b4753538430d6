// Stand-in for Minecraft's RegistryLayer: the layers a server's registries are built in.
package net.minecraft.server;

public enum RegistryLayer {
    DIMENSIONS
}
