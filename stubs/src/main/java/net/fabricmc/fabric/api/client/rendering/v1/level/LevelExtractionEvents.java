// Stand-in for Fabric API's level extraction events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Fired when the level renderer has extracted this frame's state. */
public final class LevelExtractionEvents {
    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class,
            callbacks -> context -> {
                for (var callback : callbacks) {
                    callback.endExtraction(context);
                }
            });

    private LevelExtractionEvents() {
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelExtractionContext context);
    }
}
