/*
 * Discovers LAN sessions in two steps. A multicast announcement triggers a unicast query with a
 * fresh nonce to the announced probe port. Only a matching reply from that exact address is
 * recorded, as an observation at the announced game port. Two virtual threads receive datagrams
 * and pass copies to one state thread, which alone touches the plain HashMaps. Each change to the
 * observations sends the full sorted list to the consumer; receive failures go to failure and
 * close the instance.
 */
package net.dornerex.veiled.hosting.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornerex.veiled.hosting.protocol.lan.LanKey;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanListingCodec;

public final class RichLanDiscovery implements AutoCloseable {
	private final MulticastSocket multicast;

	private final DatagramSocket probes;

	public record VerifiedEndpoint(InetSocketAddress address, long receivedAt) {
	}

	public record Target(LanListing listing, java.util.List<VerifiedEndpoint> verifiedEndpoints) {
		public Target {
			verifiedEndpoints = java.util.List.copyOf(verifiedEndpoints);
		}

		public java.util.List<InetSocketAddress> endpoints() {
			return verifiedEndpoints.stream()
					.map(VerifiedEndpoint::address)
					.toList();
		}
	}

	private record Probe(LanListingCodec.Packet announcement,
						 InetSocketAddress endpoint,
						 long at) {
	}

	public record Observation(LanListing listing,
							  InetSocketAddress endpoint,
							  long receivedAt) {
	}

	private record Metadata(LanListing listing, long at) {
	}

	private final AtomicBoolean closed = new AtomicBoolean();
	private final ExecutorService receivers = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor();

	private final ScheduledThreadPoolExecutor state = new ScheduledThreadPoolExecutor(
			1,
			Thread.ofPlatform().daemon().name("Veiled-Rich-LAN-State").factory()
	);

	/**
	 * Caps datagrams waiting for the state thread at 64; a permit is released after processing or
	 * when the handoff is rejected.
	 */
	private final Semaphore queued = new Semaphore(64);

	private final java.util.Map<UUID, Probe> pending = new java.util.HashMap<>();
	private final java.util.Map<InetSocketAddress, Observation> seen = new java.util.HashMap<>();
	private final java.util.Map<LanKey, Metadata> metadata = new java.util.HashMap<>();
	private final java.util.Map<InetSocketAddress, Long> queried = new java.util.HashMap<>();

	private final java.util.Set<String> interfaceSignature;
	/**
	 * Set when any join fails; if none succeed the constructor throws instead.
	 */
	private boolean partial;
	private final java.util.function.Consumer<java.util.List<Observation>> consumer;
	private final java.util.function.Consumer<Throwable> failure;

	public java.util.Set<String> interfaceSignature() {
		return interfaceSignature;
	}

	public boolean partial() {
		return partial;
	}

	/**
	 * Each entry is name:index:sorted comma-joined IPv4 addresses, so the same addresses in
	 * another order give the same string.
	 */
	public static java.util.Set<String> interfaces()
			throws IOException {
		var result = new java.util.TreeSet<String>();
		for (var network : LanInterfaces.ipv4()) {
			var addresses = Collections.list(network.getInetAddresses()).stream()
					.filter(address -> address instanceof java.net.Inet4Address)
					.map(java.net.InetAddress::getHostAddress)
					.sorted()
					.toList();
			result.add(network.getName() + ":" + network.getIndex() + ":" +
					String.join(",", addresses));
		}
		return java.util.Set.copyOf(result);
	}

	public RichLanDiscovery(java.util.function.Consumer<java.util.List<Observation>> consumer,
							java.util.function.Consumer<Throwable> failure)
			throws IOException {
		this.consumer = consumer;
		this.failure = failure;
		interfaceSignature = interfaces();
		// Created unbound so SO_REUSEADDR can be set before binding the fixed group port, letting
		// other sockets on this host bind it too.
		this.multicast = new MulticastSocket(null);
		DatagramSocket candidate = null;
		try {
			multicast.setReuseAddress(true);
			multicast.bind(new InetSocketAddress(24463));
			var group = new InetSocketAddress(
					InetAddress.getByName("239.255.86.31"),
					24463
			);
			var joined = 0;
			for (var network : LanInterfaces.ipv4()) {
				try {
					multicast.joinGroup(group, network);
					joined++;
				} catch (IOException ignored) {
					partial = true;
				}
			}
			// Individual join failures only mark the instance partial; with no interface joined
			// there is nothing to listen on.
			if (joined == 0) throw new IOException("No eligible IPv4 multicast interface");
			candidate = new DatagramSocket();
			probes = candidate;
		} catch (IOException openingFailure) {
			multicast.close();
			if (candidate != null) candidate.close();
			state.shutdownNow();
			receivers.shutdownNow();
			throw openingFailure;
		}
		state.setRemoveOnCancelPolicy(true);
		receivers.execute(() -> receive(multicast, true));
		receivers.execute(() -> receive(probes, false));
		state.scheduleAtFixedRate(this::expire, 1, 1, TimeUnit.SECONDS);
	}

	private void receive(DatagramSocket socket, boolean announcement) {
		// One byte over the 1400 limit, so an oversized datagram fills the buffer and is caught by
		// its length.
		var bytes = new byte[1401];
		while (!closed.get()) {
			try {
				var packet = new DatagramPacket(bytes, bytes.length);
				socket.receive(packet);
				var at = System.nanoTime();
				if (packet.getLength() > 1400 || !queued.tryAcquire())
					continue;
				// Copied because the shared buffer is overwritten by the next receive before the
				// state thread reads it.
				var owned = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(),
						packet.getOffset() + packet.getLength());
				var source = (InetSocketAddress) packet.getSocketAddress();
				try {
					state.execute(() -> {
						try {
							process(owned, source, at, announcement);
						} finally {
							queued.release();
						}
					});
				} catch (RejectedExecutionException stopped) {
					queued.release();
				}
			} catch (IOException stopped) {
				// After close an exception is the normal end of the blocking receive; any other is
				// reported and closes the instance.
				if (!closed.get()) {
					failure.accept(stopped);
					close();
				}
			}
		}
	}

	private void process(byte[] bytes, InetSocketAddress source, long at, boolean announcement) {
		if (closed.get()) return;
		try {
			var value = LanListingCodec.decode(bytes);
			if (value.kind() != (announcement ? 1 : 3)) return;
			if (announcement) {
				var endpoint = new InetSocketAddress(source.getAddress(), value.probePort());
				// No query to the same endpoint within one second, at most 64 awaiting replies and
				// at most 128 endpoints tracked, though a tracked endpoint may be queried again.
				if (queried.containsKey(endpoint) && at - queried.get(endpoint) < 1_000_000_000L ||
						pending.size() >= 64 ||
						(queried.size() >= 128 && !queried.containsKey(endpoint)))
					return;
				var nonce = UUID.randomUUID();
				pending.put(nonce, new Probe(value, endpoint, at));
				queried.put(endpoint, at);
				var query = LanListingCodec.query(value.key(), nonce);
				probes.send(new DatagramPacket(query, query.length, endpoint));
				return;
			}
			// Removing the nonce lets each query accept at most one reply.
			var expected = pending.remove(value.nonce());
			// The reply must come from the address queried, repeat the announced key and game
			// port, and name its own source port. It must arrive under 2 s after the announcement
			// and be processed under 6 s after receipt; a reply at 2.1 s is dropped.
			if (expected == null || !expected.endpoint().equals(source) ||
					!expected.announcement().key().equals(value.key()) ||
					expected.announcement().gamePort() != value.gamePort() ||
					value.probePort() != source.getPort() ||
					at - expected.at() >= 2_000_000_000L ||
					System.nanoTime() - at >= 6_000_000_000L)
				return;
			var endpoint = new InetSocketAddress(source.getAddress(), value.gamePort());
			var previous = metadata.get(value.key());
			// Two different listings with the same revision for one key conflict; the later one is
			// dropped.
			if (previous != null &&
					previous.listing().revision() == value.listing().revision() &&
					!previous.listing().equals(value.listing())) return;
			// A new endpoint beyond 64 is ignored while known ones still refresh.
			if (seen.size() >= 64 && !seen.containsKey(endpoint)) return;
			seen.put(endpoint, new Observation(value.listing(), endpoint, at));
			// Keeps the highest revision per key, and for an equal revision the later receipt.
			if (previous == null ||
					previous.listing().revision() < value.listing().revision() ||
					previous.listing().revision() == value.listing().revision() &&
							previous.at() < at)
				metadata.put(value.key(), new Metadata(value.listing(), at));
			publish();
		} catch (IOException | IllegalArgumentException ignored) {
		}
	}

	private void expire() {
		var now = System.nanoTime();
		// Pending queries last 2 s, query throttle entries and observations 6 s; publish runs only
		// if an observation expired.
		pending.values().removeIf(value -> now - value.at() >= 2_000_000_000L);
		queried.values().removeIf(at -> now - at >= 6_000_000_000L);
		if (seen.values().removeIf(value -> now - value.receivedAt() >= 6_000_000_000L))
			publish();
	}

	private void publish() {
		var active = seen.values().stream()
				.map(value -> value.listing().key())
				.collect(java.util.stream.Collectors.toSet());
		// Metadata for keys without observations is dropped, so an expired session's revision
		// cannot block a later listing.
		metadata.keySet().retainAll(active);
		consumer.accept(seen.values().stream()
				.sorted(Comparator.comparing(value -> value.endpoint().toString()))
				.toList());
	}

	@Override
	public void close() {
		// Closing the sockets ends both receive loops; shutdownNow discards processing tasks still
		// queued.
		if (closed.compareAndSet(false, true)) {
			multicast.close();
			probes.close();
			state.shutdownNow();
			receivers.shutdownNow();
		}
	}
}
