package net.dornerex.veiled.game.knowledge.memory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Values stored under typed keys. A key matches only when both its id and its type match.
 */
public final class RuntimeMemory {
    private final Map<MemoryKey<?>, Object> values = new LinkedHashMap<>();

    public <T> Optional<T> get(MemoryKey<T> key) {
        return Optional.ofNullable(key.type().cast(values.get(key)));
    }

    /** The fallback may be null. */
    public <T> T getOrDefault(MemoryKey<T> key, T fallback) {
        return get(key).orElse(fallback);
    }

    /** Setting null removes the key. */
    public <T> void set(MemoryKey<T> key, T value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public void remove(MemoryKey<?> key) {
        values.remove(key);
    }

    /** Replaces this memory's contents with the other's. */
    public void copyFrom(RuntimeMemory other) {
        values.clear();
        values.putAll(other.values);
    }
}
