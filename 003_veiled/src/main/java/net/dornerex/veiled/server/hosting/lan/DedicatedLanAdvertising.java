/*
 * Runs LAN advertising for dedicated servers, one instance per server identity, driven by start, a
 * per-tick call and stop, all under the class lock. Opening the advertisers reads a config file
 * and inspects network interfaces, so tick hands that work to a single daemon worker and polls the
 * future on later ticks. Once that future resolves, each tick pushes the current game listing to
 * the rich publisher and the MOTD and port to the vanilla advertiser. A failed open is retried
 * after ten seconds, and a config that disables advertising ends further attempts for that
 * instance.
 */
package net.dornerex.veiled.server.hosting.lan;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.hosting.lan.RichLanPublisher;
import net.dornerex.veiled.hosting.lan.VanillaLanAdvertiser;
import net.dornerex.veiled.hosting.lan.VanillaLanAnnouncementCodec;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.MinecraftServer;

public final class DedicatedLanAdvertising {
    private static final Map<MinecraftServer,DedicatedLanAdvertising> OWNERS = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final String bindAddress;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        Thread.ofPlatform().daemon().name("Veiled-Dedicated-LAN").factory());

    private CompletableFuture<Publishers> pending;
    private Publishers publishers;
    private VanillaLanAdvertiser advertiser;
    private long retryAt;
    private boolean disabled;

    private DedicatedLanAdvertising(MinecraftServer server) {
        this.server = server;
        // Captured once here; an explicit listener address later pins the advertising interface
        // inside open.
        this.bindAddress = server.getLocalIp();
    }

    public static synchronized void start(MinecraftServer server) {
        // Integrated servers are ignored, and a second start for the same server does nothing.
        if (server.isDedicatedServer() && !OWNERS.containsKey(server)) {
            DedicatedLanAdvertising owner = new DedicatedLanAdvertising(server);
            OWNERS.put(server, owner);
            owner.tick();
        }
    }

    public static synchronized void tick(MinecraftServer server) {
        DedicatedLanAdvertising owner = OWNERS.get(server);
        if (owner != null)
            owner.tick();
    }

    private void tick() {
        // join rethrows the worker's wrapped IOException as a RuntimeException, which the catch
        // below turns into a ten-second backoff.
        if (pending != null && pending.isDone()) {
            try {
                publishers = pending.join();
                advertiser = publishers == null ? null : publishers.vanilla();
                // A null result means LAN advertising is turned off in the config
                disabled = publishers == null;
            } catch (RuntimeException failure) {
                // retryAt stays zero until the first failure, so the first attempt is never
                // delayed.
                retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                ServerRuntime.recordFailure(server, PerformanceStage.SERVER_MATCH_STARTUP, failure, null);
                Veiled.LOGGER.warn("Dedicated LAN advertising will retry", failure);
            }
            pending = null;
        }
        GameManager manager = ServerRuntime.find(server);
        LanListing listing = manager == null ? null : manager.lanListing();
        // A new open starts only when none is running or active, a listing exists and the backoff
        // has passed; a missing manager or listing postpones it to a later tick.
        if (!disabled && advertiser == null && pending == null && listing != null && System.nanoTime() >= retryAt) {
            int port = server.getPort();
            // The port is read on the tick thread before the handoff, and IOException is wrapped
            // so that the future completes exceptionally.
            pending = CompletableFuture.supplyAsync(() -> {
                try {
                    return open(bindAddress, listing, port);
                } catch (IOException failure) {
                    throw new CompletionException(failure);
                }
            }, worker);
        }
        // The listing passed here can be null when no manager or listing is currently available.
        if (publishers != null)
            publishers.rich().snapshot(listing);
        // The vanilla announcement is refreshed on every tick, and its last argument is true only
        // when the port is positive.
        if (advertiser != null)
            advertiser.update(
                VanillaLanAnnouncementCodec.Kind.DEDICATED_SERVER,
                server.getMotd(),
                server.getPort(),
                server.getPort() > 0);
    }

    private static Publishers open(String bind, LanListing listing, int port) throws IOException {
        Properties properties = new Properties();
        Path config = FabricLoader.getInstance().getConfigDir().resolve("veiled-lan.properties");
        if (Files.exists(config)) {
            try (InputStream input = Files.newInputStream(config)) {
                properties.load(input);
            }
        }
        String vanilla = properties.getProperty("enabled", "true");
        // Only the exact strings true or false are accepted, so any other value fails the open and
        // leads to a retry rather than a guess.
        if (!vanilla.equals("true") && !vanilla.equals("false"))
            throw new IOException("Invalid LAN enabled value");
        if (!Boolean.parseBoolean(vanilla))
            return null;
        String requested = properties.getProperty("interface", "").trim();
        // A specific listener address pins advertising to its interface
        if (bind != null && !bind.isBlank() && !bind.equals("0.0.0.0")) {
            InetAddress address = InetAddress.getByName(bind);
            if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isAnyLocalAddress())
                throw new IOException("LAN advertising requires a non-loopback IPv4 listener");
            // The listener must belong to a known interface, and a configured interface name, if
            // given, must match it; the matched name then replaces the configured one.
            NetworkInterface configured = NetworkInterface.getByInetAddress(address);
            if (configured == null || !requested.isEmpty() && !requested.equals(configured.getName()))
                throw new IOException("LAN interface does not match the game listener");
            requested = configured.getName();
        }
        VanillaLanAdvertiser broadcaster = new VanillaLanAdvertiser(requested);
        try {
            return new Publishers(broadcaster, new RichLanPublisher(listing, port, requested));
        } catch (IOException | RuntimeException failure) {
            broadcaster.close();
            throw failure;
        }
    }

    public static synchronized void stop(MinecraftServer server) {
        DedicatedLanAdvertising owner = OWNERS.remove(server);
        if (owner == null)
            return;
        // An open still in flight has no path into publishers after removal, so its result is
        // closed whenever it completes.
        if (owner.publishers != null)
            owner.publishers.close();
        if (owner.pending != null) {
            owner.pending.whenComplete((opened, failure) -> {
                if (opened != null)
                    opened.close();
            });
        }
        // shutdown lets a running open finish rather than interrupting it, which keeps the close
        // above reachable.
        owner.worker.shutdown();
    }

    /**
     * Closes the vanilla advertiser before the rich publisher.
     */
    private record Publishers(VanillaLanAdvertiser vanilla, RichLanPublisher rich) implements AutoCloseable {
        @Override
        public void close() {
            vanilla.close();
            rich.close();
        }
    }
}
