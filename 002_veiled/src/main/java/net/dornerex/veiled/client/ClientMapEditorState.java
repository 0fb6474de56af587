/*
 * Holds the client's one copy of the map editor view, along with the UI state that depends on it:
 * the selected target, pointing mode, the focused issue, a lazily built panel and overlay
 * visibility. update accepts views from the server, drops stale revisions within a session, and
 * resets dependent state when the session changes or the selection or focused issue no longer
 * exists. close wipes that state only for the matching session, while clear wipes it
 * unconditionally and restores the default hidden overlays.
 */
package net.dornerex.veiled.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.screen.MapEditorScreen;
import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.dornerex.veiled.network.view.MapEditorView;

public final class ClientMapEditorState {
    private static MapEditorView view;
    private static EditorTarget selectedTarget;
    private static boolean pointing;
    private static MapEditorIssueView focusedIssue;
    private static MapEditorScreen panel;

    public static void focusIssue(MapEditorIssueView issue) {
        // An issue that is not in the current view, or any issue when there is no view, clears the
        // focus instead of setting it.
        focusedIssue = view != null && view.issues().contains(issue) ? issue : null;
    }

    public static IssueLocation issueLocation() {
        // Yields null unless there is a view and the focused issue is still among its issues.
        return view == null || focusedIssue == null
                || !view.issues().contains(focusedIssue)
                ? null : focusedIssue.location();
    }

    public static MapEditorScreen panel() {
        // Built on first use and reset to null on a new session, close or clear, so the next call
        // creates a fresh screen.
        if (panel == null) panel = new MapEditorScreen();
        return panel;
    }

    // Overlays are shown unless listed here; "order" and "pairing" start hidden.
    private static final Set<String> hiddenOverlays = new HashSet<>(
            Set.of("order", "pairing"));

    public static boolean overlay(String name) {
        return !hiddenOverlays.contains(name);
    }

    public static void overlay(String name, boolean enabled) {
        if (enabled) hiddenOverlays.remove(name);
        else hiddenOverlays.add(name);
    }

    private ClientMapEditorState() {
    }

    public static MapEditorView view() {
        return view;
    }

    public static EditorTarget selectedTarget() {
        return selectedTarget;
    }

    public static void select(EditorTarget target) {
        selectedTarget = target;
    }

    public static boolean pointing() {
        return pointing;
    }

    public static void togglePointing() {
        // Turning pointing on needs both a view and a selection; turning it off always succeeds.
        pointing = view != null && selectedTarget != null && !pointing;
    }

    public static void setPointing(boolean value) {
        pointing = value && view != null && selectedTarget != null;
    }

    public static void update(MapEditorView incoming) {
        boolean newSession = view == null
                || !view.sessionId().equals(incoming.sessionId());
        // Within one session an older revision is dropped and an equal one is accepted; e.g.
        // stored revision 5 ignores incoming 4 but takes another 5. The incoming view must not be
        // null, because its session id is read.
        if (!newSession && incoming.viewRevision() < view.viewRevision()) return;
        view = incoming;
        if (newSession || (focusedIssue != null
                && !incoming.issues().contains(focusedIssue))) {
            focusedIssue = null;
        }
        if (newSession) {
            // A new session starts from a clean slate
            panel = null;
            selectedTarget = null;
            pointing = false;
            return;
        }
        // The selection is dropped when its index falls outside the new view's lists.
        if (selectedTarget != null && !exists(incoming, selectedTarget)) {
            selectedTarget = null;
            pointing = false;
        }
    }

    private static boolean exists(MapEditorView view, EditorTarget target) {
        return switch (target.kind()) {
            // Only the upper bound is checked; e.g. index 3 with 3 slots counts as missing.
            case HOUSE, SEAT -> target.index() < view.slots().size();
            case EXECUTION -> target.index() < view.executionPositions().size();
            // These kinds carry no index here and are treated as always present.
            case DAY_SPAWN, MEETING_AREA -> true;
        };
    }

    public static void close(UUID sessionId) {
        // A close for any other session is ignored; overlay visibility survives a close.
        if (view != null && view.sessionId().equals(sessionId)) {
            view = null;
            focusedIssue = null;
            panel = null;
            selectedTarget = null;
            pointing = false;
        }
    }

    public static void clear() {
        view = null;
        focusedIssue = null;
        panel = null;
        selectedTarget = null;
        pointing = false;
        // Resets overlays to the same defaults the field starts with.
        hiddenOverlays.clear();
        hiddenOverlays.addAll(Set.of("order", "pairing"));
    }
}
