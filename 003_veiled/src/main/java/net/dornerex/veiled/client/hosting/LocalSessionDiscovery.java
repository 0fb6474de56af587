/*
 * Keeps a short-lived view of rich LAN room announcements for the client. A RichLanDiscovery
 * backend, opened off-thread on PrivateHosting.network(), feeds snapshots that are merged on the
 * client thread into per-endpoint observations and the newest listing per room key. tick() must
 * run regularly: it expires sightings 6 seconds old, opens the backend or retries 2 seconds after
 * a failure, and every 2 seconds reopens if network interfaces changed. generation and
 * activeGeneration discard late callbacks from replaced or closed backends, and richTargets()
 * turns the state into sorted, compatible targets.
 */
package net.dornerex.veiled.client.hosting;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dornerex.veiled.hosting.lan.RichLanDiscovery;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.lan.LanKey;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

public final class LocalSessionDiscovery implements AutoCloseable {
    private static final long TTL = TimeUnit.SECONDS.toNanos(6);
    private static final long PROBE_INTERVAL = TimeUnit.SECONDS.toNanos(2);
    private RichLanDiscovery backend;
    /**
     * Newest observation per endpoint address, holding at most 64 entries.
     */
    private final Map<InetSocketAddress, RichLanDiscovery.Observation> observations = new HashMap<>();
    /**
     * Highest-revision listing seen per room key; keys with no remaining observation are removed.
     */
    private final Map<LanKey, LanListing> metadata = new HashMap<>();
    private boolean closed;
    private boolean opening;
    private boolean inspecting;
    /**
     * Number of the latest open or close; an open's result is kept only if it still matches.
     */
    private long generation;
    /**
     * Generation of the backend in use, 0 when there is none; snapshots and failures from other
     * backends are ignored.
     */
    private long activeGeneration;
    /**
     * Generation whose backend reported failure, possibly before its open finished, so its result
     * is closed instead of used.
     */
    private long failedGeneration;
    /**
     * nanoTime from which a new open may be tried; compared by subtraction so nanoTime wraparound
     * doesn't break the check.
     */
    private long retryAt;
    private long inspectAt;

    public LocalSessionDiscovery() { start(); }

    public void start() {
        // Reopen after close, clearing the retry delay left from before.
        if (closed) {
            closed = false;
            retryAt = 0L;
        }
    }

    public List<RichLanDiscovery.Target> richTargets() {
        expire(System.nanoTime());
        Compatibility compatibility = HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name());
        HashMap<LanKey, List<RichLanDiscovery.VerifiedEndpoint>> grouped = new HashMap<>();
        for (RichLanDiscovery.Observation observed : observations.values()) {
            LanListing listing = observed.listing(), latest = metadata.get(listing.key());
            // An endpoint counts only if its announcement has the room's latest revision, and that
            // listing is available and accepted by this client's version for a direct LAN join.
            if (latest == null || listing.revision() != latest.revision() || !latest.available()
                    || !compatibility.accepts(latest.compatibility(), JoinRoute.DIRECT_LAN)) continue;
            grouped.computeIfAbsent(listing.key(), ignored -> new ArrayList<>())
                    .add(new RichLanDiscovery.VerifiedEndpoint(observed.endpoint(), observed.receivedAt()));
        }
        return grouped.entrySet().stream().map(entry -> {
            // Newest sighting comes first, with ties broken by address text, so the first endpoint
            // is the freshest; targets are ordered by key text for a stable list.
            entry.getValue().sort(Comparator.comparingLong(RichLanDiscovery.VerifiedEndpoint::receivedAt)
                    .reversed().thenComparing(endpoint -> endpoint.address().toString()));
            return new RichLanDiscovery.Target(metadata.get(entry.getKey()), entry.getValue());
        }).sorted(Comparator.comparing(target -> target.listing().key().toString())).toList();
    }

    private void expire(long now) {
        // Drop sightings 6 seconds old or older, then forget listings of rooms no endpoint still
        // announces.
        observations.values().removeIf(value -> now - value.receivedAt() >= TTL);
        Set<LanKey> active = observations.values().stream()
                .map(value -> value.listing().key()).collect(Collectors.toSet());
        metadata.keySet().retainAll(active);
    }

    private void accept(List<RichLanDiscovery.Observation> snapshot) {
        long now = System.nanoTime();
        expire(now);
        for (RichLanDiscovery.Observation observed : snapshot) {
            if (now - observed.receivedAt() >= TTL) continue;
            LanKey key = observed.listing().key();
            LanListing known = metadata.get(key);
            // The same revision with different content conflicts with the kept listing, so it is
            // skipped.
            if (known != null && observed.listing().revision() == known.revision() && !observed.listing().equals(known)) continue;
            RichLanDiscovery.Observation previous = observations.get(observed.endpoint());
            // A known endpoint takes only a newer sighting, so a repeat with the same receivedAt
            // is ignored; new endpoints are added only while fewer than 64 are held.
            if (previous != null && observed.receivedAt() <= previous.receivedAt()
                    || previous == null && observations.size() >= 64) continue;
            observations.put(observed.endpoint(), observed);
            // A lower revision still refreshes the endpoint, but richTargets skips it until it
            // matches the kept revision.
            if (known == null || observed.listing().revision() > known.revision()) metadata.put(key, observed.listing());
        }
        // An endpoint that now announces another room may leave its old key unreferenced, so prune
        // it.
        Set<LanKey> active = observations.values().stream().map(value -> value.listing().key()).collect(Collectors.toSet());
        metadata.keySet().retainAll(active);
    }

    public void tick() {
        if (closed) return;
        long now = System.nanoTime();
        expire(now);
        // Open when no backend exists, none is opening and the retry delay has passed.
        if (backend == null && !opening && now - retryAt >= 0L) open();
        if (backend != null && !opening && !inspecting && now - inspectAt >= 0L) {
            // The next check is scheduled before starting, so an inspection begins at most every 2
            // seconds.
            inspectAt = now + PROBE_INTERVAL;
            inspectInterfaces();
        }
    }

    private void open() {
        if (closed || opening) return;
        opening = true;
        // Token for this attempt; a later open or close makes its result stale.
        long expected = ++generation;
        PrivateHosting.network().supply(() -> new RichLanDiscovery(snapshot -> Minecraft.getInstance().execute(() -> {
            // Snapshot and failure callbacks are moved to the client thread before touching any
            // state.
            if (!closed && activeGeneration == expected) accept(snapshot);
        }), failure -> Minecraft.getInstance().execute(() -> {
            // Recorded even when this backend isn't active yet, so one that fails while opening is
            // discarded in whenComplete.
            failedGeneration = expected;
            if (closed || activeGeneration != expected) return;
            if (backend != null) backend.close();
            backend = null;
            activeGeneration = 0L;
            retryAt = System.nanoTime() + PROBE_INTERVAL;
        }))).whenComplete((opened, failure) -> {
            try {
                Minecraft.getInstance().execute(() -> {
                    // When closed or superseded, the new backend is closed without touching state.
                    if (closed || expected != generation) {
                        if (opened != null) opened.close();
                        return;
                    }
                    opening = false;
                    if (failure != null || failedGeneration == expected) {
                        if (opened != null) opened.close();
                        retryAt = System.nanoTime() + PROBE_INTERVAL;
                        return;
                    }
                    RichLanDiscovery previous = backend;
                    backend = opened;
                    activeGeneration = expected;
                    // Swap before closing the old backend, so a reopen on interface change keeps
                    // one in use until the new one is ready.
                    if (previous != null) previous.close();
                });
            } catch (RejectedExecutionException stopped) {
                if (opened != null) opened.close();
            }
        });
    }

    private void inspectInterfaces() {
        inspecting = true;
        RichLanDiscovery expected = backend;
        PrivateHosting.network().supply(RichLanDiscovery::interfaces)
                .whenComplete((interfaces, failure) -> Minecraft.getInstance().execute(() -> {
                    inspecting = false;
                    // Ignore the result if closed, or if the backend was replaced in the meantime.
                    if (closed || backend != expected) return;
                    // Reopen when the interfaces can't be read, the backend reports partial, or
                    // the interfaces differ from its signature.
                    if (failure != null || expected.partial()
                            || !expected.interfaceSignature().equals(interfaces)) open();
                }));
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Makes any in-flight open stale, so its backend is closed when it completes.
        ++generation;
        activeGeneration = 0L;
        opening = false;
        inspecting = false;
        if (backend != null) backend.close();
        backend = null;
        observations.clear();
        metadata.clear();
    }
}
