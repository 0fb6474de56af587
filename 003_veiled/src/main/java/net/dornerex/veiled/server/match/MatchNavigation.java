/*
 * Each tick, collects the session's players who are online and standing in the match's runtime
 * level, computes one navigation access snapshot for all of them, and hands both to a
 * SpatialNavigationDelivery built in the constructor from the server's spatial contexts, the
 * host's context and the transfer data. It then sets or clears per-player position guidance in the
 * server's PlayerSpatialContexts. Transfer requests and player removal go straight to the same
 * delivery object, which holds the per-player transfer state.
 */
package net.dornerex.veiled.server.match;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationGuidancePolicy;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationTransferData;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.server.spatial.SpatialNavigationDelivery;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Sends navigation graphs, access snapshots and position guidance to match players. */
public final class MatchNavigation {
    private final MinecraftMatchHost host;
    private final GameSession session;
    /**
     * May be null, in which case tick sends an empty access snapshot instead of projecting a
     * graph.
     */
    private final NavigationTransferData data;
    private final NavigationAccessProjector projector;
    private final SpatialNavigationDelivery delivery;
    public MatchNavigation(MinecraftMatchHost host, GameSession session,
                           NavigationTransferData data) {
        this.host = host;
        this.session = session;
        this.data = data;
        MinecraftServer server = host.runtimeLevel().getServer();
        delivery = new SpatialNavigationDelivery(server,
            ServerRuntime.get(server).spatialContexts(), host.spatialContext(), data);
        // The projector's night-lock check reads host.runtimeLevel() on every call instead of
        // capturing the level once here.
        projector = new NavigationAccessProjector(
            position -> MatchPortalStateController.isNightLocked(host.runtimeLevel(), position));
    }
    public void tick() {
        // Players the host cannot resolve (null) or who are in another level are dropped, so
        // delivery and guidance only reach players present in the match world.
        List<ServerPlayer> players = session.players().stream()
            .map(player -> host.player(player.id()))
            .filter(Objects::nonNull)
            .filter(player -> player.level() == host.runtimeLevel())
            .toList();
        // With no graph data or no one to deliver to, an empty snapshot (zero, false, empty set)
        // is used and the projector is not run.
        NavigationAccessSnapshot access = data == null || players.isEmpty()
            ? new NavigationAccessSnapshot(0L, false, Set.of())
            : projector.forMembers(session, data.graph());
        // Every player gets the same snapshot object; the per-player function ignores its
        // argument.
        delivery.tick(players, ignored -> access);
        PlayerSpatialContexts contexts = ServerRuntime.get(host.runtimeLevel()
            .getServer()).spatialContexts();
        for (ServerPlayer player : players) {
            PositionAssignment assignment = session.positionFor(player.getUUID());
            // Guidance is on only when the player has an assignment, has not reached it yet, and
            // the policy allows that assignment kind in the current phase.
            boolean guide = assignment != null
                && !session.positionController().atAssignment(player.getUUID())
                && NavigationGuidancePolicy.active(
                assignment.kind(), session.phase());
            // The guidance key is the phase name and assignment kind joined by a dot, so phase
            // FREE_DAY with kind K gives "FREE_DAY.K"; with guidance off an empty key and a null
            // target are passed.
            contexts.guidance(player, guide
                ? session.phase().name() + "." + assignment.kind().name()
                : "", guide ? assignment.target().target() : null);
        }
    }
    public void request(ServerPlayer player, UUID transfer,
                        long graphRevision, String contextId) {
        delivery.request(player, transfer, graphRevision, contextId);
    }
    public void forget(UUID player) { delivery.forget(player); }
}
