package net.dornerex.veiled.hosting.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanListingCodec;

/**
 * Counterpart of RichLanDiscovery: multicasts the current listing every two seconds and answers
 * queries for its key, from the probe port it announces. A null snapshot stops both until a
 * listing is set again.
 */
public final class RichLanPublisher implements AutoCloseable {
	private final DatagramSocket probes;
	private final MulticastSocket announcements;
	private final List<NetworkInterface> networks;
	private final AtomicReference<LanListing> snapshot;
	private final int gamePort;
	private final AtomicBoolean closed = new AtomicBoolean();
	private final ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor(
			Thread.ofPlatform().daemon().name("Veiled-Rich-LAN-Publisher").factory()
	);
	private final ExecutorService receiver = Executors.newVirtualThreadPerTaskExecutor();

	public RichLanPublisher(LanListing listing, int gamePort) throws IOException {
		this(listing, gamePort, null);
	}

	/**
	 * A null or blank interface name announces on every eligible IPv4 interface; a name limits
	 * announcements to that interface, which must be eligible.
	 */
	public RichLanPublisher(LanListing listing, int gamePort, String interfaceName) throws IOException {
		this.snapshot = new AtomicReference<>(listing);
		this.gamePort = gamePort;
		this.networks = VanillaLanAdvertiser.interfaces(interfaceName);
		this.probes = new DatagramSocket(0);
		try {
			announcements = new MulticastSocket();
			announcements.setTimeToLive(1);
		} catch (IOException failure) {
			probes.close();
			throw failure;
		}
		announcer.scheduleAtFixedRate(this::announce, 0L, 2L, TimeUnit.SECONDS);
		receiver.execute(this::receive);
	}

	public void snapshot(LanListing next) {
		snapshot.set(next);
	}

	private void announce() {
		var listing = snapshot.get();
		if (closed.get() || listing == null) return;
		try {
			var bytes = LanListingCodec.announcement(listing, gamePort, probes.getLocalPort());
			for (var network : networks) {
				try {
					announcements.setNetworkInterface(network);
					announcements.send(new DatagramPacket(bytes, bytes.length,
							InetAddress.getByName("239.255.86.31"), 24463));
				} catch (IOException ignored) {
				}
			}
		} catch (IOException | RuntimeException ignored) {
		}
	}

	private void receive() {
		var bytes = new byte[1401];
		var window = System.nanoTime();
		var count = 0;
		while (!closed.get()) {
			try {
				var packet = new DatagramPacket(bytes, bytes.length);
				probes.receive(packet);
				var now = System.nanoTime();
				if (now - window > 1_000_000_000L) {
					window = now;
					count = 0;
				}
				// At most 64 queries a second are answered.
				if (++count > 64 || packet.getLength() > 1400) continue;
				var query = LanListingCodec.decode(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
						packet.getOffset() + packet.getLength()));
				var listing = snapshot.get();
				if (query.kind() != 2 || listing == null || !query.key().equals(listing.key())) continue;
				var reply = LanListingCodec.reply(listing, query.nonce(), gamePort, probes.getLocalPort());
				// A reply never exceeds its query, so answering cannot amplify traffic.
				if (reply.length <= packet.getLength()) {
					probes.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			probes.close();
			announcements.close();
			announcer.shutdownNow();
			receiver.shutdownNow();
		}
	}
}
