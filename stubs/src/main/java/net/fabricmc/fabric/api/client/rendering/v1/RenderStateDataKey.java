// Stand-in for Fabric API's render state data key (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

/** Names one extra value a render state can carry; keys compare by identity. */
public final class RenderStateDataKey<T> {
    private final Supplier<String> name;

    private RenderStateDataKey(Supplier<String> name) {
        this.name = name;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> name) {
        return new RenderStateDataKey<>(name);
    }

    @Override
    public String toString() {
        return "RenderStateDataKey[" + name.get() + "]";
    }
}
