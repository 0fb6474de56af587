// Stand-in for Fabric Loader's mod metadata (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json declares: id, version, provided aliases and custom values. */
public interface ModMetadata {
    String getId();

    Version getVersion();

    Collection<String> getProvides();

    boolean containsCustomValue(String key);

    CustomValue getCustomValue(String key);
}
