/*
 * Runs one prepared lobby scene and keeps its occupants as exact player instances keyed by UUID.
 * Each tick drops occupants who are no longer present and sends those still online either out of a
 * runtime dimension or back to the lobby. It then pulls back anyone outside the bounds and drives
 * acoustics, navigation, cartography and destination publication for the rest. For the
 * PUBLIC_LOBBY kind, movement is confined to the map volume and boundary collision decides who is
 * inside. Other kinds move unrestricted and are checked against the map's play area and vertical
 * bounds. Players must already stand in the lobby level to be admitted, and forgetting them clears
 * every delivery.
 */
package net.dornerex.veiled.server.lobby;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedSpatialRuntime;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.spatial.LiveCartographyDelivery;
import net.dornerex.veiled.server.spatial.LobbyDestinationDelivery;
import net.dornerex.veiled.server.spatial.PlayerMovementPlan;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.dornerex.veiled.server.spatial.SpatialNavigationDelivery;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Prepared lobby scene with its occupancy, boundaries and map-service delivery. */
public final class PublicLobbyRuntime {

    private final PreparedSpatialRuntime prepared;
    private final LobbyRelease release;
    /**
     * Lookups compare instances, so a new player object under the same UUID does not count as the
     * recorded occupant.
     */
    private final Map<UUID, ServerPlayer> occupants = new HashMap<>();
    private final SpatialNavigationDelivery navigation;
    private final LiveCartographyDelivery cartography;
    private final LobbyDestinationDelivery destinations;
    private final SpatialContextView context;
    private final PlayerMovementPlan movement;

    public PublicLobbyRuntime(PreparedSpatialRuntime prepared, LobbyRelease release, SpatialContextKind kind) {
        this.prepared = prepared;
        this.release = release;
        var map = release.definition();
        MinecraftServer server = prepared.world().level().getServer();
        var contexts = ServerRuntime.get(server).spatialContexts();
        this.context = new SpatialContextView(prepared.acoustics().contextId(), kind,
            prepared.world().level().dimension().identifier().toString(), map.id(),
            map.revision(), map.artifactRevision());
        // A public lobby gets a boundary snapshot holding the single map volume; other kinds are
        // unrestricted.
        this.movement = kind == SpatialContextKind.PUBLIC_LOBBY
            ? new PlayerMovementPlan(new BoundarySnapshot(java.util.List.of(PlayerMovementPlan.mapVolume(map))),
                null, 0L)
            : PlayerMovementPlan.UNRESTRICTED;
        this.navigation = new SpatialNavigationDelivery(server, contexts, context, prepared.navigation());
        this.cartography = new LiveCartographyDelivery(server, contexts, context, map.cartography());
        // Only a public lobby publishes named locations; other kinds get an empty list.
        this.destinations = new LobbyDestinationDelivery(contexts, context,
            kind == SpatialContextKind.PUBLIC_LOBBY ? map.spatial().locations() : java.util.List.of());
    }

    public SpatialBoundaryService.Projection boundary(ServerPlayer player) {
        // Only contained occupants get a projection; everyone else gets null.
        return contains(player) ? new SpatialBoundaryService.Projection(context, prepared.world().level(), movement)
            : null;
    }

    public PreparedSpatialRuntime prepared() {
        return prepared;
    }

    public LobbyRelease release() {
        return release;
    }

    public WorldLocation destination() {
        // Points at the map's day spawn inside this scene's level.
        return new WorldLocation(prepared.world().level(), release.definition().daySpawn());
    }

    public List<ServerPlayer> occupants() {
        // The copy keeps callers from seeing or causing changes to the live map.
        return List.copyOf(occupants.values());
    }

    /** Whether the supplied object is the exact player instance recorded as an occupant. */
    public boolean ownsOccupant(ServerPlayer player) {
        return occupants.get(player.getUUID()) == player;
    }

    public boolean contains(ServerPlayer player) {
        ServerLevel level = prepared.world().level();
        // A player counts as contained only if it is the recorded instance, is in this level, is
        // the instance the player list holds for that UUID and has not been removed.
        return ownsOccupant(player) && player.level() == level
            && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
            && !player.isRemoved();
    }

    /** Records the player as an occupant; the player must already be in the lobby level. */
    public void admit(ServerPlayer player) {
        if (player.level() != prepared.world().level()) {
            throw new IllegalArgumentException("Lobby admission requires physical presence");
        }
        // This replaces any earlier instance under the same UUID; boundaries are refreshed only
        // for the public lobby kind.
        occupants.put(player.getUUID(), player);
        if (context.kind() == SpatialContextKind.PUBLIC_LOBBY) {
            ServerRuntime.get(player.level().getServer()).boundaries().refresh(player);
        }
    }

    public void forget(ServerPlayer player) {
        // The entry is removed only when it holds this exact instance, so forgetting a stale
        // object leaves a newer one in place, while the delivery services are always cleared.
        if (ownsOccupant(player)) {
            occupants.remove(player.getUUID());
        }
        navigation.forget(player);
        cartography.forget(player);
        destinations.forget(player);
    }

    public void requestCartography(ServerPlayer player, UUID nonce, long generation, String digest) {
        cartography.request(player, nonce, generation, digest);
    }

    public void requestNavigation(ServerPlayer player, UUID nonce, long graph, String digest) {
        navigation.request(player, nonce, graph, digest);
    }

    /** Starts guidance towards a named lobby location for an occupant. */
    public void selectLocation(ServerPlayer player, String locationId) {
        if (!contains(player)) {
            throw new IllegalArgumentException("Not a lobby occupant");
        }
        // Takes the first location whose id matches and throws for an unknown id.
        var location = release.definition().spatial().locations().stream()
            .filter(value -> value.id().equals(locationId)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown lobby location: " + locationId));
        ServerRuntime.get(prepared.world().level().getServer()).spatialContexts()
            .guidance(player, location.id(), location.target().target());
    }

    public void tick() {
        ServerLevel level = prepared.world().level();
        var scenes = ServerRuntime.get(level.getServer()).scenes();
        var boundaries = ServerRuntime.get(level.getServer()).boundaries();
        var map = release.definition();
        // The loop runs over a copy because forget removes entries during iteration.
        for (ServerPlayer player : List.copyOf(occupants.values())) {
            if (!contains(player)) {
                forget(player);
                // Only players still online as this instance and not removed are redirected;
                // others are just forgotten.
                if (level.getServer().getPlayerList().getPlayer(player.getUUID()) == player && !player.isRemoved()) {
                    if (RuntimeDimensionIds.isRuntime(player.level())) {
                        scenes.leave(player);
                    } else {
                        scenes.requestLobby(player);
                    }
                }
                continue;
            }
            // Public lobby occupants are checked by collision against their boundary plan; other
            // kinds by horizontal play area and vertical bounds.
            boolean inside = context.kind() == SpatialContextKind.PUBLIC_LOBBY
                ? ServerBoundaryCollision.acceptsPose(boundaries.collisionPlan(player), player)
                : map.playArea().contains(player.getX(), player.getZ())
                    && map.verticalBounds().contains(player.getY());
            if (!inside) {
                scenes.requestLobby(player);
            }
        }
        prepared.acoustics().tick(occupants.values(), AcousticMode.DAY);
        // Every occupant gets the same fixed access snapshot.
        navigation.tick(occupants.values(), player -> new NavigationAccessSnapshot(0L, true, Set.of()));
        cartography.tick(occupants.values());
        // Destinations are published after the other services have ticked.
        occupants.values().forEach(destinations::publish);
    }
}
