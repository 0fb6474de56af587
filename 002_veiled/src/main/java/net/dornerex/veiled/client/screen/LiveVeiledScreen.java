package net.dornerex.veiled.client.screen;

/// Veiled screen that can rebuild its widgets from the latest synced view.
public interface LiveVeiledScreen {
    /**
     * Implementations rebuild their widgets from the current view. By default, rejections are
     * ignored.
     */
    void refreshFromView();

    /// Called when the server rejects a local action.
    default void actionRejected(String action) {
    }
}
