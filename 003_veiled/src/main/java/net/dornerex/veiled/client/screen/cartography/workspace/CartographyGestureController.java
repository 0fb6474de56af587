/*
 * Stops every in-progress canvas interaction in one call: geometry analysis jobs, the active
 * tool's work, input capture and the region gesture, and then it empties the pending stroke. The
 * input adapter is fetched through its supplier at cancel time, so the adapter present then is the
 * one released.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorJobs;

/**
 * Cancels every transient map gesture that owns UI, tool, selection, or worker state.
 */
final class CartographyGestureController {
    private final CartographyGeometryPreviewController preview;

    private final MapCanvasToolController tools;

    private final CartographyEditorJobs jobs;

    private final Supplier<CartographyInputAdapter> input;

    private final CartographyRegionInspector regions;

    CartographyGestureController(
        CartographyGeometryPreviewController preview,
        MapCanvasToolController tools,
        CartographyEditorJobs jobs,
        Supplier<CartographyInputAdapter> input,
        CartographyRegionInspector regions
    ) {
        this.preview = preview;
        this.tools = tools;
        this.jobs = jobs;
        this.input = input;
        this.regions = regions;
    }

    /**
     * Clears every transient gesture and the pending stroke.
     */
    void cancel() {
        preview.cancel();
        tools.cancel(jobs);
        input.get().cancelCapture();
        regions.cancelGesture();
        // Replaces the shared pending stroke with an empty list so no partial stroke stays in the
        // editor state.
        ClientMapEditorState.pendingStroke(List.of());
    }
}
