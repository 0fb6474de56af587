/*
 * Gives server code one view of the ready public lobby and any compiled map previews. It answers
 * which level is a lobby, finds the runtime that governs a level, and routes location selection
 * into that runtime. Destination requests from clients go through a chain of checks that returns a
 * SelectionResult, so a stale or unusable request is rejected before any location is selected.
 */
package net.dornerex.veiled.server.runtime;

import net.dornerex.veiled.network.payload.spatial.SelectLobbyDestinationPayload;
import net.dornerex.veiled.server.MapPreviewCoordinator;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.lobby.LobbyInteractionPolicy;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LobbyRuntimeAccess {
	private final PublicLobbyCoordinator publicLobby;
	private final MapPreviewCoordinator previews;

	public enum SelectionResult {
		ACCEPTED,
		STALE_CONTEXT,
		UNAVAILABLE,
		UNKNOWN_LOCATION
	}

	public LobbyRuntimeAccess(
			PublicLobbyCoordinator publicLobby,
			MapPreviewCoordinator previews) {
		this.publicLobby = publicLobby;
		this.previews = previews;
	}

	public ResourceKey<Level> lobbyDimension() {
		return publicLobby.currentDestination().level().dimension();
	}

	public boolean isLobbyLevel(Level level) {
		// A level counts as a lobby if the public lobby owns it or a compiled preview runtime
		// exists for it.
		return publicLobby.owns(level) || previews.compiledRuntime(level) != null;
	}

	public PublicLobbyRuntime lobbyRuntime(Level level) {
		// Prefers the ready public lobby when its prepared world is this level; otherwise it falls
		// back to the preview lookup, which may give null.
		return publicLobby.readyLobby()
				.filter(lobby -> lobby.prepared().world().level() == level)
				.<PublicLobbyRuntime>map(runtime -> runtime)
				.orElseGet(() -> previews.compiledRuntime(level));
	}

	public void guideToLocation(ServerPlayer player, String location) {
		// Unlike selectDestination, this path checks no context or revision and also works inside
		// previews.
		PublicLobbyRuntime runtime = lobbyRuntime(player.level());
		if (runtime == null) {
			throw new IllegalStateException("No compiled lobby or preview is active here");
		}
		runtime.selectLocation(player, location);
	}

	public SelectionResult selectDestination(
			ServerPlayer player, SelectLobbyDestinationPayload request) {
		MinecraftServer server = player.level().getServer();
		if (!server.isSameThread()) {
			throw new IllegalStateException("Lobby selection requires server thread");
		}
		PlayerSpatialContexts contexts = ServerRuntime.get(server).spatialContexts();
		SpatialContextId id = new SpatialContextId(request.contextId());
		// The context sequence is checked first, so a request from an outdated spatial context is
		// reported as stale before lobby availability is looked at.
		if (!contexts.canPublishDependents(player, id, request.contextSequence())) {
			return SelectionResult.STALE_CONTEXT;
		}
		PublicLobbyRuntime runtime = publicLobby.readyLobby().orElse(null);
		// Only the ready public lobby is eligible here, so players in previews get UNAVAILABLE.
		if (runtime == null
				|| !runtime.contains(player)
				|| !runtime.prepared().acoustics().contextId().equals(id)) {
			return SelectionResult.UNAVAILABLE;
		}
		// orElseThrow raises if the player has no current context, even though the sequence check
		// passed.
		SpatialContextView context = contexts.current(player).context().orElseThrow();
		// The request's revision must match both the player's current context and the lobby
		// release definition; a mismatch with either one counts as stale.
		if (context.kind() != SpatialContextKind.PUBLIC_LOBBY
				|| context.metadataRevision() != request.metadataRevision()
				|| runtime.release().definition().revision() != request.metadataRevision()) {
			return SelectionResult.STALE_CONTEXT;
		}
		if (runtime.release().definition().spatial().locations().stream()
				.noneMatch(location -> location.id().equals(request.locationId()))) {
			return SelectionResult.UNKNOWN_LOCATION;
		}
		runtime.selectLocation(player, request.locationId());
		return SelectionResult.ACCEPTED;
	}

	public boolean permitsLobbyChange(ServerLevel level, BlockPos pos, BlockState next) {
		// lobbyRuntime may give null here, and the policy receives that null unchanged.
		return LobbyInteractionPolicy.permitsChange(lobbyRuntime(level), level, pos, next);
	}
}
