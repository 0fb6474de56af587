// Stand-in for Fabric API's render state extension (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Extra values a render state carries between extraction and drawing. A render state class
 * implements this interface; the values of each instance are held here.
 */
public interface FabricRenderState {
    @SuppressWarnings("unchecked")
    default <T> T getData(RenderStateDataKey<T> key) {
        synchronized (Data.VALUES) {
            Map<RenderStateDataKey<?>, Object> values = Data.VALUES.get(this);
            return values == null ? null : (T) values.get(key);
        }
    }

    default <T> void setData(RenderStateDataKey<T> key, T value) {
        synchronized (Data.VALUES) {
            Data.VALUES.computeIfAbsent(this, ignored -> new HashMap<>()).put(key, value);
        }
    }

    final class Data {
        private static final Map<FabricRenderState, Map<RenderStateDataKey<?>, Object>> VALUES = new WeakHashMap<>();

        private Data() {
        }
    }
}
