// Stand-in for Fabric API's synchronous reload listener (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reloads from the resource manager each time the host reloads resources. */
public interface SimpleSynchronousResourceReloadListener {
    Identifier getFabricId();

    void onResourceManagerReload(ResourceManager manager);
}
