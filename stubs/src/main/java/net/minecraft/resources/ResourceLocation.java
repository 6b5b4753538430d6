// Stand-in for Minecraft's ResourceLocation: a validated namespace:path id.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A null or empty namespace becomes minecraft here, while Minecraft's two-part constructor
        // keeps an empty one as given.
        this.namespace = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
        this.path = path;
        if (!validNamespace(this.namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
        }
        if (path == null || !validPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
        }
    }

    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new String[]{DEFAULT_NAMESPACE, id} : new String[]{id.substring(0, colon), id.substring(colon + 1)};
    }

    public static ResourceLocation m_135820_(String id) {
        // A null id gives null here; in Minecraft the same call throws a NullPointerException.
        if (id == null) return null;
        String[] parts = split(id);
        String namespace = parts[0].isEmpty() ? DEFAULT_NAMESPACE : parts[0];
        return validNamespace(namespace) && validPath(parts[1]) ? new ResourceLocation(namespace, parts[1]) : null;
    }

    private static boolean validNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean validPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
