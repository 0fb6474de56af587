// Stand-in for Fabric Loader's client entrypoint (no registry serves it); written from this mod's callers.
package net.fabricmc.api;

/** A "client" entrypoint: run once at start when the game runs as a client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
