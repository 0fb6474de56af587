/*
 * Advertises one LAN session by multicasting an announcement every two seconds on each given
 * interface. It answers unicast queries on a separate probe socket, whose port goes into every
 * announcement. The current SessionDescriptor sits in an atomic reference shared by the scheduler
 * thread, the receiver virtual thread and snapshot; updates may change its contents but not its
 * key. A supplied Datagrams builds both messages in place of LanProtocol.
 */
package net.dornerex.veiled.hosting.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.lan.LanProtocol;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;

public final class LanPublisher implements AutoCloseable {
	/** What RichLanPublisher sends instead: its announcement (null: none now) and the reply to a query (null: none). */
	interface Datagrams {
		byte[] announcement(int probePort) throws IOException;

		byte[] reply(DatagramPacket query, int probePort) throws IOException;
	}

	/**
	 * Bound to an ephemeral port; this port, not the game port, is advertised for queries.
	 */
	private final DatagramSocket probes;
	private final MulticastSocket announcements;
	private final java.util.List<NetworkInterface> networks;

	private final AtomicReference<SessionDescriptor> snapshot;
	private final int gamePort;
	private final AtomicBoolean closed = new AtomicBoolean();
	private final ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor(
			Thread.ofPlatform().daemon().name("Veiled-LAN-Publisher").factory()
	);
	private final ExecutorService receiver = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor();
	private final Datagrams datagrams;

	public LanPublisher(SessionDescriptor initial, int gamePort)
			throws IOException {
		// Null datagrams selects the built-in LanProtocol frames.
		this(initial, gamePort, LanInterfaces.ipv4(), null);
	}

	/** The same sockets, schedule and limits on the given interfaces, sending what datagrams makes. */
	LanPublisher(SessionDescriptor initial, int gamePort, java.util.List<NetworkInterface> networks, Datagrams datagrams)
			throws IOException {
		this.gamePort = gamePort;
		this.snapshot = new AtomicReference<>(initial);
		this.networks = networks;
		this.datagrams = datagrams;
		this.probes = new DatagramSocket(0);

		MulticastSocket candidate = null;

		try {
			candidate = new MulticastSocket();
			// A TTL of 1 keeps announcements from being forwarded past the first router.
			candidate.setTimeToLive(1);
			this.announcements = candidate;
		} catch (IOException failure) {
			probes.close();

			if (candidate != null) {
				candidate.close();
			}

			throw failure;
		}

		announcer.scheduleAtFixedRate(
				this::announce,
				0L,
				2L,
				TimeUnit.SECONDS
		);

		receiver.execute(this::receive);
	}

	public void snapshot(SessionDescriptor next) {
		// Only a descriptor with the same session key is accepted, so the session stays the one
		// first advertised.
		if (!next.key().equals(snapshot.get().key())) {
			throw new IllegalArgumentException("LAN session changed");
		}

		snapshot.set(next);
	}

	private void announce() {
		if (closed.get()) return;

		try {
			var bytes = datagrams != null ? datagrams.announcement(probes.getLocalPort()) : LanProtocol.announcement(
					21,
					snapshot.get(),
					gamePort,
					probes.getLocalPort(),
					null
			);
			// A null announcement skips this round only; the schedule keeps running.
			if (bytes == null) return;

			for (var network : networks) {
				// Caught per interface so one unusable interface does not stop sending on the
				// rest.
				try {
					announcements.setNetworkInterface(network);
					announcements.send(new DatagramPacket(
							bytes,
							bytes.length,
							InetAddress.getByName("239.255.86.31"),
							24463
					));
				} catch (IOException ignored) {
				}
			}
		} catch (IOException ignored) {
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

				// The window restarts only at the first datagram arriving over a second after it
				// began; datagrams past the limit are still received, just not answered.
				if (now - window > 1_000_000_000L) {
					window = now;
					count = 0;
				}

				// At most 64 probes per second, each padded to exactly 1200 bytes
				if (++count > 64) continue;
				if (datagrams != null) {
					var answer = datagrams.reply(packet, probes.getLocalPort());
					// A reply longer than the query is never sent, so an answer is never larger
					// than what asked for it.
					if (answer != null && answer.length <= packet.getLength()) {
						probes.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
					continue;
				}
				if (packet.getLength() != 1200) continue;

				var frame = LanProtocol.decode(java.util.Arrays.copyOfRange(
						packet.getData(),
						packet.getOffset(),
						packet.getOffset() + packet.getLength()
				));

				if (frame.kind() != 22) continue;

				var in = frame.input();
				var key = HostingProtocol.session(in);
				var nonce = HostingProtocol.uuid(in);

				// Queries for another session are dropped silently; nonzero padding throws and the
				// catch below discards the datagram.
				if (!key.equals(snapshot.get().key())) continue;

				while (in.available() > 0) {
					if (in.readByte() != 0) throw new IOException("Invalid probe padding");
				}

				// The reply carries the query's nonce so the querier can pair it with its request.
				var reply = LanProtocol.announcement(
						23,
						snapshot.get(),
						gamePort,
						probes.getLocalPort(),
						nonce
				);

				if (reply.length <= packet.getLength()) {
					probes.send(new DatagramPacket(
							reply,
							reply.length,
							packet.getSocketAddress()
					));
				}
			} catch (IOException | IllegalArgumentException ignored) {
			}
		}
	}

	@Override
	public void close() {
		// compareAndSet makes close run once; closing probes makes the blocked receive throw, and
		// the loop then exits on the closed flag.
		if (closed.compareAndSet(false, true)) {
			probes.close();
			announcements.close();
			announcer.shutdownNow();
			receiver.shutdownNow();
		}
	}
}
