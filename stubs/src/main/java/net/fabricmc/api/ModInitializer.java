// Stand-in for Fabric Loader's common entrypoint (no registry serves it); written from this mod's callers.
package net.fabricmc.api;

/** A "main" entrypoint: run once at start on both client and server. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
