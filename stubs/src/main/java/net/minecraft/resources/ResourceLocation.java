// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id, parsed and printed.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) implements Comparable<ResourceLocation> {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Parses "namespace:path"; an id without a colon is in the "minecraft" namespace. */
    public static ResourceLocation parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, i), id.substring(i + 1));
    }

    /** Like {@link #parse} but gives null for an id with characters a ResourceLocation can't hold. */
    public static ResourceLocation tryParse(String id) {
        if (id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        return parse(id);
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }

    /** An id in the "minecraft" namespace. */
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }
}
