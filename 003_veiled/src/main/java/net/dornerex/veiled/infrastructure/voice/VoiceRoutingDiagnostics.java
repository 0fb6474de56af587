/*
 * Flattens per-server routing snapshots into a list of endpoints and the speaker-listener pairs
 * that proximity allows, each tagged with its server id.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Endpoints and allowed proximity pairs captured from the routing snapshots. */
public record VoiceRoutingDiagnostics(List<VoiceRoutingDiagnostics.Endpoint> endpoints,
        List<VoiceRoutingDiagnostics.Pair> pairs) {
    public record Endpoint(UUID server, SpatialVoiceSnapshot.Endpoint member) {
    }

    public record Pair(Endpoint speaker, Endpoint listener) {
    }

    public VoiceRoutingDiagnostics {
        endpoints = List.copyOf(endpoints);
        pairs = List.copyOf(pairs);
    }

    /**
     * Each connection becomes one endpoint and is then tested against every connection of the same
     * snapshot, including itself. A server with n connections therefore costs n² proximity checks,
     * and no pair spans two servers.
     */
    public static VoiceRoutingDiagnostics capture(Map<UUID, SpatialVoiceSnapshot> servers) {
        var endpoints = new ArrayList<Endpoint>();
        var pairs = new ArrayList<Pair>();
        servers.forEach((id, snapshot) -> snapshot.connections().forEach((source, speaker) -> {
            var sourceEndpoint = new Endpoint(id, speaker);
            endpoints.add(sourceEndpoint);
            snapshot.connections().forEach((target, listener) -> {
                if (snapshot.proximity(source, target) == SpatialVoiceSnapshot.Decision.ALLOW) {
                    pairs.add(new Pair(sourceEndpoint, new Endpoint(id, listener)));
                }
            });
        }));
        return new VoiceRoutingDiagnostics(endpoints, pairs);
    }
}
