// Stand-in for Simple Voice Chat's config entry (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.config;

/** One client setting with its current value. */
public final class ConfigEntry<T> {
    private volatile T value;

    public ConfigEntry(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
