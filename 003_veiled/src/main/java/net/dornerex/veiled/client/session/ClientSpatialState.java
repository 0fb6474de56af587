/*
 * Tracks the spatial context and guidance target sent by the server, the sequence of the last
 * accepted context, and a counter of disconnects. A context update the cursor reports as CHANGED
 * closes the previous cleanup scope, opens a new one when a context is present, and clears
 * guidance, boundary, lobby destination, tutorial, cartography and voice state tied to the old
 * context. Guidance and boundary updates are applied against the current context cursor.
 * disconnected tears all of this down and increments connectionEpoch so readers can tell state
 * captured before a reconnect.
 */
package net.dornerex.veiled.client.session;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.boundary.ClientBoundaryState;
import net.dornerex.veiled.client.cartography.ClientLiveCartographyState;
import net.dornerex.veiled.client.navigation.ClientNavigationService;
import net.dornerex.veiled.client.navigation.NavigationGraphReceiver;
import net.dornerex.veiled.client.navigation.NavigationPathRenderer;
import net.dornerex.veiled.client.voice.VeiledSpatialVoice;
import net.dornerex.veiled.spatial.BoundaryUpdate;
import net.dornerex.veiled.spatial.GuidanceCursor;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.GuidanceUpdate;
import net.dornerex.veiled.spatial.SpatialContextCursor;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.dornerex.veiled.spatial.SpatialContextView;

public final class ClientSpatialState {
    private static final SpatialContextCursor context = new SpatialContextCursor();
    private static final GuidanceCursor guidance = new GuidanceCursor();
    /**
     * Context sequence of the last CHANGED update; reset to 0 on disconnect.
     */
    private static long sequence;
    private static long connectionEpoch;
    /**
     * Null whenever no context is present; cleanups it owns run when the context changes or the
     * connection drops.
     */
    private static ClientCleanupScope scope;

    private ClientSpatialState() {
    }

    public static SpatialContextView context() {
        return context.context().orElse(null);
    }

    public static GuidanceTarget target() {
        return guidance.target().orElse(null);
    }

    public static long sequence() {
        return sequence;
    }

    public static long connectionEpoch() {
        return connectionEpoch;
    }

    static ClientCleanupScope scope() {
        return scope;
    }

    /**
     * Delegates to the cursor; SpatialWorkOwner.current uses this to check that its captured
     * context is still the live one.
     */
    public static boolean matches(SpatialContextId id, long expectedSequence) {
        return context.matches(id, expectedSequence);
    }

    public static void receive(SpatialContextUpdate next) {
        SpatialContextCursor.Acceptance result = context.accept(next);
        // A conflicting update is logged and then not applied, since CONFLICT also fails the
        // CHANGED check below.
        if (result == SpatialContextCursor.Acceptance.CONFLICT) {
            Veiled.LOGGER.error("Conflicting spatial context sequence {}", next.contextSequence());
        }
        if (result != SpatialContextCursor.Acceptance.CHANGED) {
            return;
        }
        // The old scope is closed before a new one opens, so cleanups registered for the old
        // context, such as NavigationGraphReceiver::clear, run first.
        closeScope();
        if (context.context().isPresent()) {
            // A CHANGED update to no context leaves scope null, which makes
            // SpatialWorkOwner.capture return null.
            scope = ClientFeatureLifecycles.newScope();
            scope.own("NavigationGraphReceiver", NavigationGraphReceiver::clear);
        }
        sequence = next.contextSequence();
        guidance.clear();
        ClientBoundaryState.clear();
        ClientLobbyDestinationState.clear();
        ClientLobbyTutorialState.clear();
        ClientLiveCartographyState.clear();
        VeiledSpatialVoice.reset();
    }

    public static void receive(GuidanceUpdate next) {
        // Guidance is accepted relative to the current context, and the drawn path is cleared only
        // when the target really changed.
        SpatialContextCursor.Acceptance result = guidance.accept(context, next);
        if (result == SpatialContextCursor.Acceptance.CHANGED) {
            NavigationPathRenderer.clear();
        }
        if (result == SpatialContextCursor.Acceptance.CONFLICT) {
            Veiled.LOGGER.error("Conflicting guidance revision {}", next.targetRevision());
        }
    }

    public static void receive(BoundaryUpdate next) {
        // Comparing generations before and after tells whether the boundary actually changed, so
        // navigation is notified only then.
        long before = ClientBoundaryState.generation();
        ClientBoundaryState.receive(context, next);
        if (before != ClientBoundaryState.generation()) {
            ClientNavigationService.boundaryChanged();
        }
    }

    public static void disconnected() {
        // The scope is closed before the epoch moves and the cursor is reset.
        closeScope();
        connectionEpoch++;
        sequence = 0;
        context.disconnected();
        guidance.clear();
        ClientLobbyDestinationState.clear();
        ClientLobbyTutorialState.clear();
        ClientLiveCartographyState.disconnected();
        ClientBoundaryState.clear();
    }

    private static void closeScope() {
        ClientCleanupScope previous = scope;
        // The field is nulled before close runs, so any scope() call made during close returns
        // null.
        scope = null;
        if (previous != null) {
            previous.close();
        }
    }
}
