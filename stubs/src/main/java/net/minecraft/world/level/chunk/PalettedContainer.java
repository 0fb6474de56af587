// Stand-in for Minecraft's PalettedContainer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

/** The values of a 16x16x16 cube, kept in a map; unset cells hold the default value. */
public class PalettedContainer<T> {
    private final T defaultValue;
    private final Map<Integer, T> values;

    public PalettedContainer(T defaultValue) {
        this(defaultValue, new HashMap<>());
    }

    private PalettedContainer(T defaultValue, Map<Integer, T> values) {
        this.defaultValue = defaultValue;
        this.values = values;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    public synchronized T get(int x, int y, int z) {
        return values.getOrDefault(index(x, y, z), defaultValue);
    }

    /** Sets a cell and returns what it held. */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        T previous = value.equals(defaultValue) ? values.remove(index(x, y, z)) : values.put(index(x, y, z), value);
        return previous == null ? defaultValue : previous;
    }

    /** Whether any cell may hold a value passing the test (the default counts when some cell is unset). */
    public synchronized boolean maybeHas(java.util.function.Predicate<T> test) {
        if (values.size() < 4096 && test.test(defaultValue)) return true;
        for (T value : values.values()) if (test.test(value)) return true;
        return false;
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized PalettedContainer<T> copy() {
        return new PalettedContainer<>(defaultValue, new HashMap<>(values));
    }
}
