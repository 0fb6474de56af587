// Stand-in for Fabric API's resource reload registry (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/** The reload listeners of one pack type (client resources or server data). */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        for (SimpleSynchronousResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener "
                        + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    /** Called by the host when it (re)loads resources of this type. */
    public void reload(ResourceManager manager) {
        List<SimpleSynchronousResourceReloadListener> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        for (SimpleSynchronousResourceReloadListener listener : current) {
            listener.onResourceManagerReload(manager);
        }
    }
}
