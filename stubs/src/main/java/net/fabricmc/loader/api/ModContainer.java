// Stand-in for Fabric Loader's loaded mod (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
