// Stand-in for Minecraft's Registry: ids to values; get of an unknown id gives the default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Registry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

    /**
     * A duplicate id silently replaces the earlier value here, whereas Minecraft's MappedRegistry
     * throws on a duplicate key.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        T v = byId.get(id);
        return v != null ? v : byId.get(defaultKey);
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public ResourceLocation getKey(T value) {
        ResourceLocation k = byValue.get(value);
        return k != null ? k : defaultKey;
    }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }
}
