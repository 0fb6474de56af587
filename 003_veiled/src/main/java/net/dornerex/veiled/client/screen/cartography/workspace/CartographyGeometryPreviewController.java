/*
 * Runs page-geometry changes (window edits and resizes) in two steps. First, a background job
 * applies the action to a snapshot of the cartography and builds a summary of painted pixels,
 * labels and hotspots. Then a non-pausing confirmation screen passes an accepted action to the
 * inspector form binding. A captured context of session, draft revision, cartography revision and
 * page is checked when the job finishes and again on confirmation, so results from a changed
 * editor state are dropped or reported as a conflict. The resizeAnalysis flag blocks new requests
 * while a job runs. An accepted window edit is held as pending until the draft revision advances,
 * and applyPendingPageWindow then returns it.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.support.CartographyEditorJobs;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.persistence.MapStorageException;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.network.ActionFailureProjector;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Orchestrates geometry-changing page-area previews and confirmations.
 */
final class CartographyGeometryPreviewController {
    /**
     * Job keys passed to jobs.submit and jobs.cancel, one per kind of analysis, so cancel can stop
     * both by name.
     */
    private static final String TASK_RESIZE = "resize";

    private static final String TASK_PAGE_WINDOW = "page_window";

    private final CartographyEditorJobs jobs;

    private final Screen screen;

    /**
     * Supplies the page currently shown; read when a request starts and again when a pending
     * window is applied.
     */
    private final Supplier<MapPage> source;

    private final Consumer<String> setError;

    /**
     * Run only after the user declines a page-window confirmation; a declined resize does not call
     * it.
     */
    private final Runnable rebuild;

    private final Minecraft minecraft = Minecraft.getInstance();

    /**
     * True from submit until finishAnalysis runs; while true, both confirm methods return without
     * doing anything.
     */
    private boolean resizeAnalysis;

    /**
     * Once set, confirmation callbacks return at once, without restoring the editor screen or
     * reporting anything.
     */
    private boolean disposed;

    /**
     * Accepted window edit waiting for the draft revision to advance; cleared by dispose, by a
     * session change, or when consumed.
     */
    private PendingPageWindow pendingPageWindow;

    CartographyGeometryPreviewController(
        CartographyEditorJobs jobs,
        Screen screen,
        Supplier<MapPage> source,
        Consumer<String> setError,
        Runnable rebuild
    ) {
        this.jobs = jobs;
        this.screen = screen;
        this.source = source;
        this.setError = setError;
        this.rebuild = rebuild;
    }

    /**
     * Reads the current view without a null check, so an editor view must exist when this is
     * called.
     */
    static EditorWorkContext captureContext(String pageId) {
        MapEditorView view = ClientMapEditorState.view();
        return new EditorWorkContext(view.sessionId(), view.draftRevision(), view.cartography().revision(), pageId);
    }

    /**
     * A null pageId skips the page check. Example: a context captured at draft revision 7 stops
     * matching once the view reaches revision 8.
     */
    static boolean stillCurrent(EditorWorkContext expected) {
        MapEditorView view = ClientMapEditorState.view();
        return view != null
            && view.sessionId().equals(expected.sessionId())
            && view.draftRevision() == expected.draftRevision()
            && view.cartography().revision() == expected.cartographyRevision()
            && (expected.pageId() == null || Objects.equals(ClientMapEditorState.cartographyPage(), expected.pageId()));
    }

    /**
     * Reports whether geometry analysis is running.
     */
    boolean resizeAnalysis() {
        return resizeAnalysis;
    }

    /**
     * Cancels current analysis.
     */
    void cancel() {
        // Leaves pendingPageWindow untouched; only dispose or applyPendingPageWindow clears it.
        jobs.cancel(TASK_RESIZE);
        jobs.cancel(TASK_PAGE_WINDOW);
        resizeAnalysis = false;
    }

    /**
     * Cancels analysis and drops pending preview state; later confirmation callbacks are ignored.
     */
    void dispose() {
        disposed = true;
        cancel();
        pendingPageWindow = null;
    }

    /**
     * Returns a confirmed window once the matching remote result and projection synchronize.
     */
    MapPageWindow applyPendingPageWindow() {
        MapEditorView view = ClientMapEditorState.view();
        // A pending window from an earlier session can never match, so it is discarded here.
        if (pendingPageWindow != null && !view.sessionId().equals(pendingPageWindow.session())) {
            pendingPageWindow = null;
        }
        // Waits until the draft revision passes the captured one. Example: with 5 captured, a view
        // at 5 gives null and a view at 6 proceeds, unless CartographyEditClient still reports
        // pending work.
        if (pendingPageWindow == null
            || view.draftRevision() <= pendingPageWindow.revision()
            || CartographyEditClient.pending()) {
            return null;
        }
        PendingPageWindow pending = pendingPageWindow;
        // Cleared before the checks below, so a mismatch discards the pending window rather than
        // retrying it on the next call.
        pendingPageWindow = null;
        MapPage page = ClientMapEditorState.cartography().page(pending.pageId());
        MapPage currentPage = source.get();
        // The window is returned only if the page now has the window's size and the projection
        // computed at confirmation, and the shown page is still the same page.
        return page != null
            && page.width() == pending.width()
            && page.height() == pending.height()
            && page.projection().equals(pending.projection())
            && currentPage != null
            && page.id().equals(currentPage.id())
            ? pending.window()
            : null;
    }

    /**
     * Prompts before geometry mutation and synchronizes accepted results only after authority changes.
     */
    void confirmPageWindow(MapPageWindow window, boolean discardOutside, CartographyInspectorFields.Binding form) {
        if (resizeAnalysis) {
            return;
        }
        // The page and cartography are read here on the calling thread; the job works only on
        // these captured values.
        MapPage page = source.get();
        MapEditorAction.EditPageWindow action = new MapEditorAction.EditPageWindow(page.id(), window, discardOutside);
        CartographyDefinition book = ClientMapEditorState.cartography();
        EditorWorkContext context = captureContext(page.id());
        // Set before submitting, so a repeated request made before the callback runs is ignored.
        resizeAnalysis = true;
        jobs.submit(TASK_PAGE_WINDOW, () -> {
            CartographyDefinition changed = CartographyEdits.editWindow(book, action);
            MapPage next = changed.page(page.id());
            // Clamped so the summary never shows a negative pixel count. Example: 1200 painted
            // cells before and 900 after give 300.
            long removedPixels = Math.max(
                0L,
                paintedCells(page.drawing().pixels()) - paintedCells(next.drawing().pixels())
            );
            int removedLabels = page.drawing().elements().size() - next.drawing().elements().size();
            int removedHotspots = page.hotspots().size() - next.hotspots().size();
            return Component.translatable(
                "screen.veiled.cartography.page_area_summary",
                page.width(),
                page.height(),
                next.width(),
                next.height(),
                removedPixels,
                removedLabels,
                removedHotspots
            );
        }, (summary, failure) -> {
            // Stale results, or results arriving after the user left this screen, are dropped
            // without a message.
            if (!finishAnalysis(context)) {
                return;
            }
            if (failure != null) {
                // Failure types are checked in order: a rejected submission, a storage error, a
                // compilation error (its first issue is shown), an IllegalArgumentException with a
                // message (shown as is), and otherwise a generic analysis failure.
                setError.accept(
                    failure instanceof RejectedExecutionException
                        ? Component.translatable("screen.veiled.cartography.worker_busy").getString()
                        : failure instanceof MapStorageException storage ? storageMessage(storage)
                        : failure instanceof MapCompilationException compilation
                        ? Component.translatable(
                            compilation.issues().getFirst().translationKey(),
                            compilation.issues().getFirst().arguments().toArray()
                        ).getString()
                        : failure instanceof IllegalArgumentException && failure.getMessage() != null
                        ? failure.getMessage()
                        : Component.translatable("screen.veiled.cartography.resize_analysis_failed").getString()
                );
                return;
            }
            showPageWindowConfirmation(action, summary, context, form);
        });
    }

    private boolean finishAnalysis(EditorWorkContext context) {
        // Cleared before the currency check, so a discarded result still unblocks the next
        // request.
        resizeAnalysis = false;
        return stillCurrent(context) && minecraft.gui.screen() == screen;
    }

    private void showPageWindowConfirmation(
        MapEditorAction.EditPageWindow action,
        Component summary,
        EditorWorkContext context,
        CartographyInspectorFields.Binding form
    ) {
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (disposed) {
                return;
            }
            // The context is checked again because the editor state can change while the prompt is
            // open.
            if (confirmed && stillCurrent(context)) {
                MapPage oldPage = ClientMapEditorState.cartography().page(action.pageId());
                MapProjection old = oldPage.projection();
                MapPageWindow window = action.window();
                // The window's left and top edges shift the offsets; everything else is kept.
                // Example: offsetX 10 with window left 4 gives 6.
                MapProjection expected = new MapProjection(
                    old.originX(),
                    old.originZ(),
                    old.offsetX() - window.left(),
                    old.offsetY() - window.top(),
                    old.scaleX(),
                    old.scaleY(),
                    old.shearX(),
                    old.shearY()
                );
                // The pending window is recorded only when the form reports that the action was
                // applied.
                if (form.apply(action, () -> {
                })) {
                    pendingPageWindow = new PendingPageWindow(
                        context.sessionId(),
                        context.draftRevision(),
                        action.pageId(),
                        window,
                        window.width(),
                        window.height(),
                        expected
                    );
                }
            } else if (confirmed) {
                // Confirmed against changed editor state: nothing is applied and a conflict
                // message is shown instead.
                setError.accept(Component.translatable("screen.veiled.cartography.page_area_conflict").getString());
            }
            // Restores the editor screen on every path that gets past the disposed check.
            minecraft.gui.setScreen(screen);
            if (!confirmed) {
                rebuild.run();
            }
        }, Component.translatable("screen.veiled.cartography.edit_page_area"), summary) {
            @Override
            public boolean isPauseScreen() {
                // Returning false keeps the game running while the prompt is shown.
                return false;
            }
        });
    }

    /**
     * Prompts with an exact summary before committing a resize mutation.
     */
    void confirmResize(MapEditorAction.SetPageDimensions.Mode mode, CartographyInspectorFields.Binding form) {
        if (resizeAnalysis) {
            return;
        }
        // Width and height come from the form's page-size fields at request time, not from the
        // page itself.
        MapPage page = source.get();
        MapEditorAction.SetPageDimensions action = new MapEditorAction.SetPageDimensions(
            page.id(),
            form.number("screen.veiled.cartography.page_width"),
            form.number("screen.veiled.cartography.page_height"),
            mode
        );
        CartographyDefinition book = ClientMapEditorState.cartography();
        EditorWorkContext context = captureContext(page.id());
        resizeAnalysis = true;
        jobs.submit(TASK_RESIZE, () -> {
            MapPage resized = CartographyEdits.resize(book, action).page(page.id());
            // Unlike the window summary, this lists each count before and after rather than the
            // amount removed.
            return Component.translatable(
                "screen.veiled.cartography.resize_summary",
                page.width(),
                page.height(),
                resized.width(),
                resized.height(),
                paintedCells(page.drawing().pixels()),
                paintedCells(resized.drawing().pixels()),
                page.drawing().elements().size(),
                resized.drawing().elements().size(),
                page.hotspots().size(),
                resized.hotspots().size()
            );
        }, (summary, failure) -> {
            if (!finishAnalysis(context)) {
                return;
            }
            if (failure != null) {
                // Resize maps fewer failure types than the window path: storage and compilation
                // errors fall through to the generic message.
                setError.accept(
                    failure instanceof RejectedExecutionException
                        ? Component.translatable("screen.veiled.cartography.worker_busy").getString()
                        : failure instanceof IllegalArgumentException cause && cause.getMessage() != null
                        ? cause.getMessage()
                        : Component.translatable("screen.veiled.cartography.resize_analysis_failed").getString()
                );
                return;
            }
            // An accepted resize is not tracked afterwards; its result is picked up through the
            // normal editor state.
            minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
                if (disposed) {
                    return;
                }
                if (confirmed && stillCurrent(context)) {
                    form.apply(action, () -> {
                    });
                } else if (confirmed) {
                    setError.accept(Component.translatable("screen.veiled.cartography.page_area_conflict").getString());
                }
                minecraft.gui.setScreen(screen);
            }, Component.translatable(mode == MapEditorAction.SetPageDimensions.Mode.CROP
                ? "screen.veiled.cartography.crop" : "screen.veiled.cartography.resample"), summary) {
                @Override
                public boolean isPauseScreen() {
                    return false;
                }
            });
        });
    }

    /**
     * Counts the non-zero decoded values across all tiles. Example: a tile decoding to [0, 5, 0,
     * 7] adds 2.
     */
    private static long paintedCells(PixelLayer pixels) {
        return pixels.tiles().stream()
            .mapToLong(tile -> java.util.Arrays.stream(tile.decode()).filter(color -> color != 0).count())
            .sum();
    }

    /**
     * Turns a storage failure into a localized message key and arguments through
     * ActionFailureProjector.
     */
    private static String storageMessage(MapStorageException failure) {
        ActionFailureProjector.View view = ActionFailureProjector.project(failure);
        return Component.translatable(view.messageKey(), view.arguments().toArray()).getString();
    }

    /**
     * Snapshot used to decide whether a finished job or a confirmation still applies to the
     * current editor state.
     */
    record EditorWorkContext(java.util.UUID sessionId, long draftRevision, long cartographyRevision, String pageId) {
    }

    /**
     * The revision is the draft revision captured before analysis; the width, height and
     * projection are the values the page must have before the window is returned.
     */
    private record PendingPageWindow(
        java.util.UUID session,
        long revision,
        String pageId,
        MapPageWindow window,
        int width,
        int height,
        MapProjection projection
    ) {
    }
}
