package net.dornerex.veiled.hosting.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanListingCodec;

/**
 * Counterpart of RichLanDiscovery: through a LanPublisher, multicasts the current listing every two
 * seconds and answers queries for its key, from the probe port it announces. A null snapshot stops
 * both until a listing is set again.
 */
public final class RichLanPublisher implements AutoCloseable {
	private final AtomicReference<LanListing> snapshot;
	private final LanPublisher publisher;

	public RichLanPublisher(LanListing listing, int gamePort) throws IOException {
		this(listing, gamePort, null);
	}

	/**
	 * A null or blank interface name announces on every eligible IPv4 interface; a name limits
	 * announcements to that interface, which must be eligible.
	 */
	public RichLanPublisher(LanListing listing, int gamePort, String interfaceName) throws IOException {
		this.snapshot = new AtomicReference<>(listing);
		this.publisher = new LanPublisher(null, gamePort, VanillaLanAdvertiser.interfaces(interfaceName),
				new LanPublisher.Datagrams() {
					@Override
					public byte[] announcement(int probePort) {
						var current = snapshot.get();
						try {
							return current == null ? null : LanListingCodec.announcement(current, gamePort, probePort);
						} catch (IOException | RuntimeException ignored) {
							return null;
						}
					}

					@Override
					public byte[] reply(DatagramPacket packet, int probePort) {
						if (packet.getLength() > 1400) return null;
						try {
							var query = LanListingCodec.decode(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
									packet.getOffset() + packet.getLength()));
							var current = snapshot.get();
							if (query.kind() != 2 || current == null || !query.key().equals(current.key())) return null;
							// A reply never exceeds its query, so answering cannot amplify traffic.
							return LanListingCodec.reply(current, query.nonce(), gamePort, probePort);
						} catch (IOException | RuntimeException ignored) {
							return null;
						}
					}
				});
	}

	public void snapshot(LanListing next) {
		snapshot.set(next);
	}

	@Override
	public void close() {
		publisher.close();
	}
}
