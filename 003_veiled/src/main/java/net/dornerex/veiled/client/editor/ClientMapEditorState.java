/*
 * Keeps the client's editor state for one map-editor session in static fields: the latest
 * MapEditorView, the selected target and pointing mode, the focused issue, save progress, overlay
 * toggles, cached screens and the loaded cartography. update takes each new view, and a change of
 * session id wipes cartography, validation, save progress, selection and the cached screens.
 * Cartography loads in steps. tickCartography sends snapshot requests, cartographySnapshot starts
 * a fragment assembler, cartographyFragment fills it and starts an asynchronous decode, and
 * cartographyDelta then applies single-revision increments. Each step checks the session id and
 * revision numbers, so a payload that is stale or out of order is dropped.
 */
package net.dornerex.veiled.client.editor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.cartography.ClientCartographyNetworking;
import net.dornerex.veiled.client.editor.cartography.CartographyFocus;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.client.editor.validation.EditorValidationWorklist;
import net.dornerex.veiled.client.screen.cartography.editor.MapEditorScreen;
import net.dornerex.veiled.client.screen.cartography.workspace.MapCanvasEditorScreen;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.CartographyDelta;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.codec.cartography.CartographyDeltaCodec;
import net.dornerex.veiled.network.codec.cartography.CartographyFragmentAssembler;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorDeltaPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorFragmentPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotRequestPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePagePayload;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

public final class ClientMapEditorState {
    private static final EditorValidationWorklist validation = new EditorValidationWorklist();

    public static EditorValidationWorklist validation() {
        return validation;
    }

    private static final CartographyFocus cartographyFocus = new CartographyFocus();
    private static CartographyDefinition cartography;

    public static CartographyFocus cartographyFocus() {
        return cartographyFocus;
    }

    /**
     * Revision of the loaded definition, where -1 means none is loaded; cartographyReady compares
     * it with the view's revision.
     */
    private static long cartographyRevision = -1;
    private static final CartographyWorkspaceState cartographyWorkspace = new CartographyWorkspaceState();

    /**
     * Header of the snapshot transfer in progress; the fragments are checked against its revision
     * and hash.
     */
    private static CartographyEditorSnapshotPayload cartographySnapshot;
    /**
     * Collects fragments until the snapshot is complete, then hands over to cartographyDecoding.
     */
    private static CartographyFragmentAssembler cartographyTransfer;
    /**
     * Assembler whose bytes are being decoded; while it is non-null, tickCartography sends no
     * requests.
     */
    private static CartographyFragmentAssembler cartographyDecoding;
    /**
     * System.nanoTime deadline before which no new snapshot request is sent; 0 means the next tick
     * may send one.
     */
    private static long cartographyRequestAt;
    private static int cartographyRetries;

    public static CartographyWorkspaceState cartographyWorkspace() {
        return cartographyWorkspace;
    }

    /**
     * View revision for which the retry counter was last reset; a different revision starts a
     * fresh cycle of three attempts.
     */
    private static long requestedRevision = -1;

    public enum CartographyStatus { UNAVAILABLE, LOADING, READY, FAILED }

    private static CartographyStatus cartographyStatus = CartographyStatus.UNAVAILABLE;
    private static String capturedRegionId;
    private static String capturedRegionPage;
    private static int capturedRegionPriority;

    /**
     * A definition that matches the view's revision counts as READY whatever the stored status
     * says.
     */
    public static CartographyStatus cartographyStatus() {
        return cartographyReady() ? CartographyStatus.READY : cartographyStatus;
    }

    /**
     * Drops any transfer or decode in flight and lets the next tick request at once with three
     * attempts again; the loaded definition and its revision are kept.
     */
    public static void retryCartography() {
        cartographyRetries = 0;
        cartographyRequestAt = 0L;
        cartographySnapshot = null;
        cartographyTransfer = null;
        cartographyDecoding = null;
        cartographyStatus = CartographyStatus.LOADING;
    }

    /// Forgets the loaded revision and starts loading the map again.
    public static void recoverCartography() {
        cartographyRevision = -1L;
        retryCartography();
    }

    private static String capturedRegionName = "";
    private static int cartographyRejections;

    public static String capturedRegionName() { return capturedRegionName; }
    public static void capturedRegionName(String name) { capturedRegionName = name; }
    public static int cartographyRejections() { return cartographyRejections; }
    /**
     * Counts the rejection, discards the unsent stroke and ends any region capture, which also
     * clears its corner and name.
     */
    public static void rejectCartographyEdit() {
        cartographyRejections++;
        pendingStroke = List.of();
        capturedRegion(null, null, 0);
    }

    public static String capturedRegionId() { return capturedRegionId; }
    public static String capturedRegionPage() { return capturedRegionPage; }
    public static int capturedRegionPriority() { return capturedRegionPriority; }
    public static BlockPos capturedRegionCorner() { return capturedRegionCorner; }
    public static void capturedRegionCorner(BlockPos corner) { capturedRegionCorner = corner; }

    /**
     * Only a null id also clears the corner and name; a non-null id leaves them as they were.
     */
    public static void capturedRegion(String id, String page, int priority) {
        capturedRegionId = id;
        capturedRegionPage = page;
        capturedRegionPriority = priority;
        if (id == null) {
            capturedRegionCorner = null;
            capturedRegionName = "";
        }
    }

    private static BlockPos capturedRegionCorner;

    private static List<MapPoint> pendingStroke = List.of();

    public static CartographyDefinition cartography() { return cartography; }
    /**
     * Example: the view says revision 7 but revision 6 is loaded, so this is false and ticks keep
     * requesting until 7 arrives.
     */
    public static boolean cartographyReady() {
        return view != null && view.cartography().configured() && cartography != null
                && cartographyRevision == view.cartography().revision();
    }

    public static String cartographyPage() { return cartographyWorkspace.page(); }
    public static void cartographyPage(String id) {
        // An id the loaded definition does not know falls back to its base page; with no
        // definition loaded the id is stored unchecked. The stroke is dropped because it was drawn
        // on the previous page.
        cartographyWorkspace.page(cartography != null && cartography.page(id) == null ? cartography.basePageId() : id);
        pendingStroke = List.of();
    }

    public static List<MapPoint> pendingStroke() { return pendingStroke; }
    /**
     * Copied, so later changes to the caller's list do not reach the stored stroke.
     */
    public static void pendingStroke(List<MapPoint> points) { pendingStroke = List.copyOf(points); }

    /**
     * Requests only while an editor screen is open, cartography is configured and the loaded
     * definition is behind the view.
     */
    public static void tickCartography() {
        CartographyEditClient.tick();
        Minecraft client = Minecraft.getInstance();
        if (view == null || !view.cartography().configured()
                || !MapCanvasEditorScreen.isCartographyEditor(client.gui.screen())
                || cartographyReady()) {
            return;
        }
        // The view moved to a new revision, so the previous failures no longer count.
        if (requestedRevision != view.cartography().revision()) {
            retryCartography();
            requestedRevision = view.cartography().revision();
        }
        if (cartographyDecoding != null) return;
        long now = System.nanoTime();
        if (now < cartographyRequestAt) return;
        // Three requests have gone unanswered with a usable result; FAILED holds until
        // retryCartography or a new revision resets the counter.
        if (cartographyRetries >= 3) {
            cartographyStatus = CartographyStatus.FAILED;
            return;
        }
        cartographyRetries++;
        // 20_000_000_000 ns is 20 seconds. Example: requests go out at t, t+20s and t+40s, and at
        // t+60s the status becomes FAILED if nothing is ready.
        cartographyRequestAt = now + 20_000_000_000L;
        ClientPlayNetworking.send(
                new CartographyEditorSnapshotRequestPayload(
                view.sessionId(), view.cartography().revision()));
    }

    /**
     * Replaces any older transfer and abandons a pending decode; its callback later sees that
     * cartographyDecoding has changed and discards the result.
     */
    public static void cartographySnapshot(CartographyEditorSnapshotPayload snapshot) {
        if (view == null || !snapshot.sessionId().equals(view.sessionId())
                || snapshot.revision() != view.cartography().revision()) return;
        cartographySnapshot = snapshot;
        cartographyDecoding = null;
        cartographyTransfer = new CartographyFragmentAssembler(
                snapshot.hash(), snapshot.length(), snapshot.fragments());
    }

    public static void cartographyFragment(CartographyEditorFragmentPayload fragment) {
        // A fragment must match the current session, the view revision, and the revision and hash
        // of the active snapshot.
        if (view == null || cartographySnapshot == null || cartographyTransfer == null
                || !fragment.sessionId().equals(view.sessionId())
                || fragment.revision() != view.cartography().revision()
                || fragment.revision() != cartographySnapshot.revision()
                || !fragment.hash().equals(cartographySnapshot.hash())) return;
        try {
            // Continues only when accept returns true, which the code takes to mean that the last
            // needed fragment arrived.
            if (!cartographyTransfer.accept(fragment.index(), fragment.bytes())) return;
            CartographyFragmentAssembler completed = cartographyTransfer;
            // Clearing the transfer makes late fragments fail the null check, and setting
            // cartographyDecoding pauses requests during the decode.
            cartographyTransfer = null;
            cartographyDecoding = completed;
            CartographyEditorSnapshotPayload snapshot = cartographySnapshot;
            ClientCartographyNetworking.decodeCompleted(completed, (book, failure) -> {
                // The result is used only if no newer snapshot, decode, session or revision has
                // replaced this one in the meantime.
                if (view == null || cartographySnapshot != snapshot || cartographyDecoding != completed
                        || !snapshot.sessionId().equals(view.sessionId())
                        || snapshot.revision() != view.cartography().revision()) return;
                cartographyDecoding = null;
                if (failure != null) {
                    // A failed decode lets the next tick request again at once, using up one of
                    // the three attempts.
                    cartographyRequestAt = 0L;
                    return;
                }
                cartography = book;
                cartographyRevision = snapshot.revision();
                cartographyStatus = CartographyStatus.READY;
                // Keeps the page the user had open if the new definition still has it; otherwise
                // switches to the base page.
                if (book.page(cartographyWorkspace.page()) == null) cartographyWorkspace.page(book.basePageId());
            });
        } catch (RuntimeException failure) {
            // An exception while accepting or starting the decode drops the transfer and lets the
            // next tick request again.
            cartographyTransfer = null;
            cartographyRequestAt = 0L;
        }
    }

    public static void cartographyDelta(CartographyEditorDeltaPayload delta) {
        // Deltas from another session, or for a revision already loaded, are ignored silently.
        if (view == null || !view.sessionId().equals(delta.sessionId())
                || delta.revision() <= cartographyRevision) return;
        // A delta must extend the loaded revision by exactly one. Example: with 5 loaded, a delta
        // from 5 to 6 applies, while one from 6 to 7 shows a gap and triggers a full snapshot
        // reload.
        if (cartography == null || cartographyRevision != delta.previousRevision()
                || delta.revision() != delta.previousRevision() + 1) {
            retryCartography();
            return;
        }
        try {
            CartographyDelta change = CartographyDeltaCodec.decode(delta.bytes());
            cartography = change.apply(cartography);
            cartographyRevision = delta.revision();
            // Any snapshot still in flight is older than the revision just applied.
            cartographySnapshot = null;
            cartographyTransfer = null;
            cartographyDecoding = null;
            cartographyStatus = CartographyStatus.READY;
            if (cartography.page(cartographyWorkspace.page()) == null) cartographyWorkspace.page(cartography.basePageId());
        } catch (RuntimeException failure) {
            // A bad delta leaves the definition untouched and falls back to a snapshot reload.
            retryCartography();
        }
    }

    /**
     * Returns cartography to its unloaded state and resets requestedRevision and the retry count,
     * so the next configured view starts a fresh request cycle.
     */
    private static void clearCartography() {
        cartographyFocus.clear();
        cartography = null;
        cartographyRevision = -1L;
        cartographyWorkspace.clear();
        cartographySnapshot = null;
        cartographyTransfer = null;
        cartographyDecoding = null;
        pendingStroke = List.of();
        requestedRevision = -1L;
        cartographyRetries = 0;
        cartographyStatus = CartographyStatus.UNAVAILABLE;
        capturedRegion(null, null, 0);
    }
    private static EditorSaveProgress saveProgress;

    public static EditorSaveProgress saveProgress() { return saveProgress; }

    /// Applies a progress notification bound to the current editor session and latest monotonic sequence.
    public static void acceptSaveProgress(UUID sessionId, EditorSaveProgress incoming) {
        if (view == null || !view.sessionId().equals(sessionId)) return;
        // The first notification is always accepted; after that only a strictly higher sequence
        // replaces it, so duplicates and late arrivals are ignored.
        if (saveProgress == null || incoming.sequence() > saveProgress.sequence()) {
            saveProgress = incoming;
        }
    }

    /**
     * Stores the fields that identify an issue, plus the positional generation of the view at the
     * time of focus, so the issue can be found again in later views.
     */
    private record IssueSelection(String code, String path, EditorTarget target,
                                  CartographyIssueTarget cartography,
                                  long positionalGeneration) {}

    private static EditorTarget selectedTarget;
    private static boolean pointing;
    private static IssueSelection focusedIssue;
    private static MapEditorScreen panel;
    private static MapCanvasEditorScreen cartographyPanel;

    public static void focusIssue(MapEditorIssueView issue) {
        // An issue that is not in the current view's list clears the focus.
        focusedIssue = view == null || !view.issues().contains(issue) ? null
                : new IssueSelection(issue.code(), issue.path(), issue.target(),
                issue.cartography(), view.evidence().positionalGeneration());
    }

    public static IssueLocation issueLocation() {
        if (view == null || focusedIssue == null) return null;
        EditorTarget target = focusedIssue.target();
        // Positions of houses, seats and executions can go stale, so no location is given if the
        // generation was negative at focus or has changed since.
        if (target != null
                && (target.kind() == EditorTargetKind.HOUSE
                || target.kind() == EditorTargetKind.SEAT
                || target.kind() == EditorTargetKind.EXECUTION)
                && (focusedIssue.positionalGeneration() < 0L
                || view.evidence().positionalGeneration()
                != focusedIssue.positionalGeneration())) return null;
        List<MapEditorIssueView> matches = view.issues().stream()
                .filter(issue -> issue.code().equals(focusedIssue.code())
                        && issue.path().equals(focusedIssue.path())
                        && Objects.equals(issue.target(), target)
                        && Objects.equals(issue.cartography(), focusedIssue.cartography()))
                .toList();
        // The location is given only when exactly one issue matches; zero or several matches give
        // null.
        return matches.size() == 1 ? matches.getFirst().location() : null;
    }
    public static MapCanvasEditorScreen cartographyPanel(Screen back) {
        // One canvas screen is reused. Its back screen is updated on every call, and an
        // interrupted region capture resumes.
        if (cartographyPanel == null) cartographyPanel = new MapCanvasEditorScreen(back);
        cartographyPanel.returnTo(back);
        if (capturedRegionId != null) cartographyPanel.resumeRegionCapture();
        return cartographyPanel;
    }

    private static void discardCartographyPanel() {
        MapCanvasEditorScreen previous = cartographyPanel;
        // Cleared first, so callers get a new screen. Disposal runs on the client thread, right
        // away if already there, or scheduled otherwise.
        cartographyPanel = null;
        if (previous == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) previous.dispose();
        else minecraft.execute(previous::dispose);
    }

    public static MapEditorScreen panel() {
        if (panel == null) panel = new MapEditorScreen();
        return panel;
    }

    public static boolean hasPendingMapEditorFields() {
        return panel != null && panel.hasPendingLocalChanges();
    }
    public static boolean hasMapEditorFieldConflicts() {
        return panel != null && panel.hasLocalConflicts();
    }
    /**
     * "order" and "pairing" start hidden, and any other name counts as shown until it is turned
     * off.
     */
    private static final Set<String> hiddenOverlays =
            new HashSet<>(Set.of("order", "pairing"));

    public static boolean overlay(String name) { return !hiddenOverlays.contains(name); }
    public static void overlay(String name, boolean enabled) {
        if (enabled) hiddenOverlays.remove(name); else hiddenOverlays.add(name);
    }
    private ClientMapEditorState() {}
    private static MapEditorView view;

    public static MapEditorView view() { return view; }
    public static EditorTarget selectedTarget() { return selectedTarget; }
    public static void select(EditorTarget target) { selectedTarget = target; }
    public static boolean pointing() { return pointing; }
    /**
     * Pointing can only turn on while a view and a selected target exist; otherwise it always ends
     * up off.
     */
    public static void togglePointing() { pointing = view != null && selectedTarget != null && !pointing; }
    public static void setPointing(boolean value) { pointing = value && view != null && selectedTarget != null; }

    public static void acceptIssuePage(MapEditorIssuePagePayload payload) {
        MapEditorView incoming = payload.view();
        // The page must answer the current validation request (query, severity, category,
        // translated codes and offset), or it is dropped as stale.
        if (!validation.query().equals(payload.query())
                || !validation.severityId().equals(payload.severity())
                || !validation.categoryId().equals(payload.category())
                || !validation.translatedCodes().equals(payload.translatedCodes())
                || validation.requestedOffset() != incoming.evidence().offset()) return;
        // It must also belong to the same session, view revision and report; an accepted page
        // replaces the whole view.
        if (view == null || !view.sessionId().equals(incoming.sessionId())
                || view.viewRevision() != incoming.viewRevision()
                || !view.evidence().reportId().equals(incoming.evidence().reportId())) return;
        view = incoming;
    }

    public static void update(MapEditorView incoming) {
        boolean newSession = view == null || !view.sessionId().equals(incoming.sessionId());
        // Views older than the current one in the same session are ignored; an equal revision is
        // still applied.
        if (!newSession && incoming.viewRevision() < view.viewRevision()) return;
        if (newSession) {
            clearCartography();
            validation.clear();
            saveProgress = null;
        } else {
            // The cartography revision moved on: the stroke and the transfer are dropped, and the
            // loaded definition stays until the next tick finds it not ready.
            if (incoming.cartography().revision() != view.cartography().revision()) {
                pendingStroke = List.of();
                cartographySnapshot = null;
                cartographyTransfer = null;
            }
        }
        // When cartography is not configured, everything is cleared, even within the same session.
        if (!incoming.cartography().configured()) clearCartography();
        view = incoming;
        // Progress carried in the view goes through the same session and sequence check as
        // standalone notifications.
        if (incoming.saveProgress() != null) acceptSaveProgress(incoming.sessionId(), incoming.saveProgress());
        cartographyWorkspace.accept(incoming);
        // While any filter is active, the first issue page is requested again for the new view.
        if (!validation.query().isEmpty() || validation.severity() != null || validation.category() != null) {
            validation.requestPage(incoming, 0);
        }
        // LOADING is not set again after a failure on this same revision, so FAILED stays visible
        // until the revision changes or the user retries.
        if (incoming.cartography().configured() && !cartographyReady()
                && (cartographyStatus != CartographyStatus.FAILED
                || requestedRevision != incoming.cartography().revision())) {
            cartographyStatus = CartographyStatus.LOADING;
        }
        if (newSession) focusedIssue = null;
        if (newSession) {
            panel = null;
            discardCartographyPanel();
            selectedTarget = null;
            pointing = false;
            return;
        }
        // A selection whose index no longer fits the new view is dropped, and pointing stops with
        // it.
        if (selectedTarget != null && !exists(incoming, selectedTarget)) {
            selectedTarget = null;
            pointing = false;
        }
    }

    private static boolean exists(MapEditorView view, EditorTarget target) {
        // Day spawn and meeting area always exist; indexed kinds are checked against list sizes.
        // Example: with 4 slots, HOUSE index 4 is gone.
        return switch (target.kind()) {
            case DAY_SPAWN, MEETING_AREA -> true;
            case HOUSE, SEAT -> target.index() < view.slots().size();
            case EXECUTION -> target.index() < view.executionPositions().size();
        };
    }

    public static void close(UUID sessionId) {
        // A close for a different or older session is ignored.
        if (view != null && view.sessionId().equals(sessionId)) resetAttachment();
    }

    private static void resetAttachment() {
        clearCartography();
        view = null;
        saveProgress = null;
        validation.clear();
        focusedIssue = null;
        panel = null;
        discardCartographyPanel();
        selectedTarget = null;
        pointing = false;
    }

    public static void clear() {
        // Besides detaching the session, this restores the default overlay visibility.
        resetAttachment();
        hiddenOverlays.clear();
        hiddenOverlays.addAll(Set.of("order", "pairing"));
    }
}
