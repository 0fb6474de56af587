// Stand-in for the Simple Voice Chat API's config reader (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

/** Reads the voice server's settings by key. */
public interface ConfigAccessor {
    int getInt(String key, int defaultValue);
}
