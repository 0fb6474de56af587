package net.dornerex.veiled.client.screen;

import java.util.Set;

import net.dornerex.veiled.client.session.UiDomain;

/** Screen that can refresh itself from the current view. */
public interface LiveVeiledScreen {
    /**
     * The changed domains are ignored by default and the whole screen refreshes.
     */
    default void refreshFromView(Set<UiDomain> changes) {
        refreshFromView();
    }

    void refreshFromView();

    /**
     * Does nothing unless overridden.
     */
    default void actionRejected(String action) {
    }
}
