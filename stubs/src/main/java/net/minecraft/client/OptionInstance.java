// Stand-in for the Minecraft client's OptionInstance (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

/** One setting's current value. */
public final class OptionInstance<T> {
    private T value;

    OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
