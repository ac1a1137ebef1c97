// Stand-in for Minecraft's net.minecraft.core.Registry: entries by location and by value, and their tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A second registration under the same location replaces the first here, unlike the game,
     * whose registry throws on a duplicate key.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        var holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Replaces the tag's entries with these. */
    public void bindTag(TagKey<T> tag, List<? extends Holder<T>> values) {
        for (var old : tags.getOrDefault(tag, List.of())) ((Holder.Reference<T>) old).tags.remove(tag);
        tags.put(tag, new ArrayList<>(values));
        for (var holder : values) ((Holder.Reference<T>) holder).tags.add(tag);
    }

    public Stream<Holder.Reference<T>> holders() { return byLocation.values().stream(); }
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return List.copyOf(tags.getOrDefault(tag, List.of())); }
    public ResourceLocation getKey(T value) {
        var holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }
    public Optional<T> getOptional(ResourceLocation id) { return getHolder(id).map(Holder.Reference::value); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    /**
     * An unregistered value gives null here, whereas the game wraps it as a direct holder.
     */
    public Holder.Reference<T> wrapAsHolder(T value) { return byValue.get(value); }
    public HolderLookup.RegistryLookup<T> asLookup() { return k -> getHolder(k.location()); }
}
