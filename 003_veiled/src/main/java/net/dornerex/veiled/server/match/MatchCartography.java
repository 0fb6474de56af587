/*
 * Binds a LiveCartographyDelivery to one match. The delivery is created with a MATCH spatial
 * context built from the host's acoustic context id, runtime world and map revisions, and with the
 * map's cartography. Each tick passes it only the participants who are online and in the match's
 * runtime level. Requests and forgotten players are forwarded unchanged.
 */
package net.dornerex.veiled.server.match;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.spatial.LiveCartographyDelivery;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MatchCartography {

    private final MinecraftMatchHost host;
    private final GameSession session;
    private final LiveCartographyDelivery delivery;

    public MatchCartography(MinecraftMatchHost host, GameSession session) {
        this.host = host;
        this.session = session;
        // The server is reached through the runtime level, so that level must exist when the
        // cartography is constructed.
        MinecraftServer server = host.runtimeLevel().getServer();
        MapDefinition map = host.runtimeDefinition();
        this.delivery = new LiveCartographyDelivery(
                server,
                ServerRuntime.get(server).spatialContexts(),
                new SpatialContextView(
                        host.acoustics().contextId(),
                        SpatialContextKind.MATCH,
                        host.runtimeWorldId(),
                        map.id(),
                        map.revision(),
                        map.artifactRevision()),
                map.cartography());
    }

    public void tick() {
        // Participants who are offline or in another level are left out of this tick's delivery.
        delivery.tick(session.players().stream()
                .map(player -> host.player(player.id()))
                .filter(Objects::nonNull)
                .filter(player -> player.level() == host.runtimeLevel())
                .toList());
    }

    public void request(ServerPlayer player, UUID context, long sequence, String hash) {
        delivery.request(player, context, sequence, hash);
    }

    public void forget(UUID player) {
        delivery.forget(player);
    }
}
