// Stand-in for Minecraft's MappedRegistry (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry backed by insertion-ordered maps; an id or a value may be registered once. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        // No frozen check is made, so entries can be added at any time, unlike Minecraft, whose
        // registries refuse new entries once frozen.
        if (byId.containsKey(entryKey.identifier())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        Holder.Reference<T> reference = new Holder.Reference<>(entryKey, value);
        byKey.put(entryKey, reference);
        byId.put(entryKey.identifier(), reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> view = new LinkedHashMap<>();
        byKey.forEach((k, reference) -> view.put(k, reference.value()));
        return Collections.unmodifiableSet(view.entrySet());
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public synchronized T getValue(ResourceKey<T> entryKey) {
        Holder.Reference<T> reference = byKey.get(entryKey);
        return reference == null ? null : reference.value();
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> reference = byId.get(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byKey.get(entryKey));
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return byKey.values().stream().collect(Collectors.toList()).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byKey.values().stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
