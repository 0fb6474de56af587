// Stand-in for Fabric API's event (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

/**
 * Callbacks registered in phases; the invoker calls every callback, phase by phase in the
 * declared order, and in registration order within a phase.
 */
public abstract class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    public void register(Identifier phase, T listener) {
        register(listener);
    }

    public void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
    }
}
