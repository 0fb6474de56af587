package net.dornerex.veiled.server.lobby;

import java.util.List;

import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.validation.MapWorldValidator;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.server.spatial.PlayerMovementPlan;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Projection that confines recovering players to the installed lobby map's volume in the
 * overworld.
 */
public final class LobbyRecoveryScene {
	private final SpatialBoundaryService.Projection projection;
	private final CompiledMovementPlan compiled;

	private LobbyRecoveryScene(
		SpatialBoundaryService.Projection projection,
		CompiledMovementPlan compiled) {
		this.projection = projection;
		this.compiled = compiled;
	}

	public static LobbyRecoveryScene create(InstalledLobby installed, WorldLocation destination) {
		MapDefinition map = installed.release().definition();
		ServerLevel level = destination.level();
		// Accepted only for a lobby map whose destination is its day spawn in the server's own
		// overworld. The vertical bounds must already lie inside the level's height range, so
		// clamping them changes nothing.
		if (map.kind() != MapKind.LOBBY || !Level.OVERWORLD.equals(level.dimension())
			|| level != level.getServer().overworld()
			|| !map.daySpawn().equals(destination.position())
			|| !map.verticalBounds().equals(
				map.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()))) {
			throw new IllegalArgumentException("Recovery requires the installed lobby's primary destination");
		}
		// The destination must allow safe standing before any context is built.
		MapWorldValidator.requireSafeStanding(level, destination.position());
		// Every create call gets a fresh context id, so two recovery scenes never share one.
		SpatialContextView context = new SpatialContextView(
			SpatialContextId.create(),
			SpatialContextKind.LOBBY_RECOVERY,
			level.dimension().identifier().toString(),
			map.id(),
			map.revision(),
			map.artifactRevision());
		PlayerMovementPlan movement = new PlayerMovementPlan(
			new BoundarySnapshot(List.of(PlayerMovementPlan.mapVolume(map))), null, 0L);
		return new LobbyRecoveryScene(
			new SpatialBoundaryService.Projection(context, level, movement),
			new BoundaryCompiler().compile(movement.snapshot().volumes()));
	}

	public SpatialBoundaryService.Projection projection() {
		return projection;
	}

	/**
	 * Requires the very same level instance as the projection, and a pose the compiled map
	 * boundary accepts.
	 */
	public boolean accepts(ServerPlayer player) {
		return player.level() == projection.level() && ServerBoundaryCollision.acceptsPose(compiled, player);
	}
}
