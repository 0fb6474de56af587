/*
 * Routes client requests for navigation graphs and cartography to whichever component owns the
 * player's current spatial context. A request must first name the context and revision the player
 * is actually in. It is then offered to map previews, then to the ready public lobby if its
 * acoustics context matches, then to the running match host if the player belongs to the session.
 * Requests no owner claims are dropped without a reply. Upcoming-match cartography skips this
 * chain and goes straight to the lobby cartography service.
 */
package net.dornerex.veiled.server;

import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.server.level.ServerPlayer;

public final class SpatialAssetRequests {
    private final PlayerSpatialContexts spatialContexts;
    private final MapPreviewCoordinator previews;
    private final PublicLobbyCoordinator publicLobby;
    private final Supplier<GameSession> session;
    private final UpcomingMatchCartography lobbyCartography;

    SpatialAssetRequests(
            PlayerSpatialContexts spatialContexts,
            MapPreviewCoordinator previews,
            PublicLobbyCoordinator publicLobby,
            Supplier<GameSession> session,
            UpcomingMatchCartography lobbyCartography) {
        this.spatialContexts = spatialContexts;
        this.previews = previews;
        this.publicLobby = publicLobby;
        this.session = session;
        this.lobbyCartography = lobbyCartography;
    }

    public void requestNavigationGraph(ServerPlayer player, UUID context, long revision, String hash) {
        // Ignores context ids or revisions that do not match the player's current spatial context.
        if (!spatialContexts.matches(player, new SpatialContextId(context), revision)) return;
        // A true result means the preview owned this context and has handled the request.
        if (previews.requestNavigation(player, context, revision, hash)) return;
        PublicLobbyRuntime ready = publicLobby.readyLobby().orElse(null);
        if (ready != null && ready.prepared().acoustics().contextId().value().equals(context)) {
            ready.requestNavigation(player, context, revision, hash);
            return;
        }
        GameSession currentSession = session.get();
        // Forwards only for players registered in the session, and only when the session's host is
        // a MinecraftMatchHost.
        if (currentSession != null
                && currentSession.findPlayer(player.getUUID()) != null
                && currentSession.host() instanceof MinecraftMatchHost host) {
            host.requestNavigationGraph(player, context, revision, hash);
        }
    }

    /**
     * No spatial context check here; the cartography service checks the map id, hash and retry
     * timing itself.
     */
    public void requestCartography(java.util.UUID player, java.util.UUID mapId, String revision) {
        lobbyCartography.request(player, mapId, revision);
    }

    /**
     * Uses the same routing order as requestNavigationGraph, applied to live cartography.
     */
    public void requestLiveCartography(ServerPlayer player, UUID context, long revision, String hash) {
        if (!spatialContexts.matches(player, new SpatialContextId(context), revision)) return;
        if (previews.requestCartography(player, context, revision, hash)) return;
        PublicLobbyRuntime ready = publicLobby.readyLobby().orElse(null);
        if (ready != null && ready.prepared().acoustics().contextId().value().equals(context)) {
            ready.requestCartography(player, context, revision, hash);
            return;
        }
        if (session.get() != null
                && session.get().findPlayer(player.getUUID()) != null
                && session.get().host() instanceof MinecraftMatchHost host) {
            host.requestCartography(player, context, revision, hash);
        }
    }
}
