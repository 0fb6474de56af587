// Stand-in for Fabric Loader's mod version (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
