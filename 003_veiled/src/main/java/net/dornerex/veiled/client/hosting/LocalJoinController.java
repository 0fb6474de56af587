/*
 * Starts a join to a LAN room picked on the title screen, using the targets LocalSessionDiscovery
 * currently verifies. Managed rooms go through PrivateHosting.join with a session descriptor that
 * expires when the sighting does; other rooms connect directly to the endpoint. The generation
 * counter lets close() or a newer join cancel a pending managed join, while handedOff marks that
 * the connection has taken over and must not be cancelled.
 */
package net.dornerex.veiled.client.hosting;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.client.VeiledServerConnection;
import net.dornerex.veiled.hosting.lan.RichLanDiscovery;
import net.dornerex.veiled.hosting.protocol.lan.LanKey;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanRoute;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class LocalJoinController implements AutoCloseable {
    private final TitleScreen screen;
    private final LocalSessionDiscovery discovery;
    /**
     * Endpoint last used per listing, reused on later joins while discovery still reports it.
     */
    private final Map<LanKey, InetSocketAddress> selectedEndpoints = new HashMap<>();
    private long generation;
    private boolean handedOff;

    public LocalJoinController(TitleScreen screen, LocalSessionDiscovery discovery) {
        this.screen = screen;
        this.discovery = discovery;
    }

    public void join(LanKey key) {
        Minecraft client = Minecraft.getInstance();
        // Nothing starts while hosting is busy or multiplayer is not allowed.
        if (PrivateHosting.busy() || !client.allowsMultiplayer()) return;
        RichLanDiscovery.Target target = discovery.richTargets().stream()
                .filter(value -> value.listing().key().equals(key)).findFirst().orElse(null);
        if (target == null) return;
        long attempt = ++generation;
        LanListing listing = target.listing();
        InetSocketAddress endpoint = selectedEndpoints.get(key);
        if (endpoint == null || !target.endpoints().contains(endpoint))
            selectedEndpoints.put(key, endpoint = target.endpoints().getFirst());
        InetSocketAddress selectedEndpoint = endpoint;
        long receivedAt = target.verifiedEndpoints().stream()
                .filter(value -> value.address().equals(selectedEndpoint)).findFirst()
                .orElseThrow().receivedAt();
        // A sighting counts for 6 seconds, matching discovery's TTL: one heard 2 seconds ago
        // leaves 4 seconds, and one heard 6 or more seconds ago leaves 0, so the join is skipped.
        long remaining = Math.max(0, TimeUnit.SECONDS.toNanos(6L) - (System.nanoTime() - receivedAt));
        if (remaining == 0L) return;
        if (listing.route() instanceof LanRoute.Managed managed) {
            SessionDescriptor descriptor = new SessionDescriptor(managed.session(), listing.hostName(),
                    listing.compatibility(), listing.readiness(), listing.mapName().orElseThrow(),
                    managed.archiveSha256(), listing.acceptingNewConnections(),
                    Instant.now().plusNanos(remaining));
            PrivateHosting.join(screen, null, descriptor, endpoint,
                    () -> generation == attempt && client.gui.screen() == screen, () -> handedOff = true);
            return;
        }
        // Set before connecting so a close() during the handoff leaves the generation alone.
        handedOff = true;
        try {
            VeiledServerConnection.joinEndpoint(screen, listing.hostName(), endpoint);
        } catch (RuntimeException failure) {
            handedOff = false;
            // Bump the generation so this attempt counts as finished before the failure screen
            // appears.
            ++generation;
            client.gui.setScreen(new DisconnectedScreen(screen,
                    Component.translatable("connect.failed"), Component.translatable("hosting.veiled.join_failed")));
        }
    }

    @Override
    public void close() {
        // Cancels a pending managed join unless it has already handed off.
        if (!handedOff) ++generation;
    }
}
