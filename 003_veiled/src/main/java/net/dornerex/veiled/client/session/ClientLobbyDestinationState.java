/*
 * Stores the lobby destination list last accepted for the current spatial context and sends
 * selection requests to the server. receive accepts a payload only if its context id and sequence
 * match ClientSpatialState, and the context is a public lobby with the same map id and metadata
 * revision. selected is derived from ClientSpatialState's guidance target rather than stored here.
 */
package net.dornerex.veiled.client.session;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.network.payload.spatial.LobbyDestinationsPayload;
import net.dornerex.veiled.network.payload.spatial.SelectLobbyDestinationPayload;
import net.dornerex.veiled.network.view.LobbyDestinationView;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;

/// Validated destination projection plus the sender-side send-if-different gate.
public final class ClientLobbyDestinationState {
    private static LobbyDestinationsPayload projection;

    private ClientLobbyDestinationState() {}

    public static List<LobbyDestinationView> destinations() {
        // An empty list when nothing has been accepted.
        return projection == null ? List.of() : projection.destinations();
    }

    /// Only a guidance target inside the current projection's context and
    /// destinations counts as selected.
    public static String selected() {
        net.dornerex.veiled.spatial.GuidanceTarget target = ClientSpatialState.target();
        // For example, a target in another context id yields null even if its targetId appears in
        // the list.
        if (projection == null || target == null || !target.contextId().value().equals(projection.contextId())) return null;
        return destinations().stream().anyMatch(row -> row.id().equals(target.targetId())) ? target.targetId() : null;
    }

    public static void receive(LobbyDestinationsPayload next) {
        if (!ClientSpatialState.matches(new SpatialContextId(next.contextId()), next.contextSequence())) return;
        // After matches succeeds, the context is read without a null check.
        SpatialContextView context = ClientSpatialState.context();
        // A payload that fails these checks leaves the earlier projection in place.
        if (context.kind() == SpatialContextKind.PUBLIC_LOBBY && context.mapId().equals(next.mapId())
                && context.metadataRevision() == next.metadataRevision()) projection = next;
    }

    public static void select(String id) {
        // For example, with "A" selected, select("A") sends nothing, and neither does an id absent
        // from the projection.
        if (id.equals(selected()) || projection == null || destinations().stream().noneMatch(row -> row.id().equals(id))) return;
        // When the channel cannot send, the request is dropped; the sent payload carries the
        // projection's context, sequence and revision.
        if (ClientPlayNetworking.canSend(SelectLobbyDestinationPayload.TYPE)) ClientPlayNetworking.send(new SelectLobbyDestinationPayload(
                projection.contextId(), projection.contextSequence(), projection.metadataRevision(), id));
    }

    /**
     * Package-private.
     */
    static void clear() {
        projection = null;
    }
}
