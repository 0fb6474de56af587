package net.dornerex.veiled.hosting.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends the plain Minecraft LAN announcement to 224.0.2.60:4445 every 1.5 seconds while the
 * destination is joinable, on the same IPv4 interfaces as the Veiled discovery.
 */
public final class VanillaLanAdvertiser implements AutoCloseable {
	private final MulticastSocket socket;
	private final List<NetworkInterface> networks;
	private final AtomicReference<byte[]> announcement = new AtomicReference<>();
	private final AtomicBoolean closed = new AtomicBoolean();
	private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(
			Thread.ofPlatform().daemon().name("Veiled-Vanilla-LAN").factory()
	);

	/**
	 * A null or blank interface name uses every eligible IPv4 interface; a name limits
	 * announcements to that interface, which must be eligible.
	 */
	public VanillaLanAdvertiser(String interfaceName) throws IOException {
		networks = interfaces(interfaceName);
		socket = new MulticastSocket();
		try {
			socket.setTimeToLive(1);
		} catch (IOException failure) {
			socket.close();
			throw failure;
		}
		sender.scheduleAtFixedRate(this::announce, 0L, 1_500L, TimeUnit.MILLISECONDS);
	}

	/** An unjoinable destination or a missing port stops the announcement. */
	public void update(VanillaLanAnnouncementCodec.Kind kind, String motd, int port, boolean joinable) {
		announcement.set(joinable && port > 0 ? VanillaLanAnnouncementCodec.encode(kind, motd, port) : null);
	}

	private void announce() {
		var bytes = announcement.get();
		if (closed.get() || bytes == null) return;
		for (var network : networks) {
			try {
				socket.setNetworkInterface(network);
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("224.0.2.60"), 4445));
			} catch (IOException ignored) {
			}
		}
	}

	static List<NetworkInterface> interfaces(String name) throws IOException {
		var eligible = LanInterfaces.ipv4();
		if (name == null || name.isBlank()) return eligible;
		var chosen = eligible.stream().filter(network -> network.getName().equals(name)).toList();
		if (chosen.isEmpty()) throw new IOException("LAN interface " + name + " is not an eligible IPv4 multicast interface");
		return chosen;
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			socket.close();
			sender.shutdownNow();
		}
	}
}
