// Stand-in for Minecraft's RegistryAccess (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The registries a server or client works with, by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        return this.<T>lookup(registry).orElseThrow(() -> new IllegalStateException("Missing registry: " + registry.identifier()));
    }

    /** Registries that no longer change. */
    interface Frozen extends RegistryAccess {
    }

    /** A frozen view of the given registries. */
    static Frozen of(List<? extends Registry<?>> registries) {
        Map<Identifier, Registry<?>> byKey = registries.stream()
                .collect(Collectors.toUnmodifiableMap(registry -> registry.key().identifier(), Function.identity()));
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
                return Optional.ofNullable((Registry<T>) byKey.get(registry.identifier()));
            }
        };
    }
}
