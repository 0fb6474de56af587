package net.dornerex.veiled.game.history.output;

import java.io.IOException;

@FunctionalInterface
public interface DetachedHistoryWork {
    /**
     * Persistence step that may fail with IOException, which the caller must handle.
     */
    void save() throws IOException;
}
