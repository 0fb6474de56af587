// Stand-in for Fabric Loader's entrypoint holder (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** One entrypoint object and the mod that declared it. */
public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();
}
