package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraphValidator;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.map.model.position.PositionRegion;

/**
 * Reference-counted owner for a decoded graph and its encoded bytes.
 */
public final class LoadedNavigationArtifact implements AutoCloseable {
    private final Owner owner;
    /**
     * Per handle; guarded by the shared owner's monitor.
     */
    private boolean closed;

    /**
     * Shared by every lease; leases starts at 1 for the creating handle and the last close frees
     * the data.
     */
    private static final class Owner {
        NavigationGraph graph;
        PreparedNavigationGraph prepared;
        final NavigationShape shape;
        final NavigationBytes encoded;
        final String hash;
        final NavigationAdmission admission;
        final NavigationAdmission.Reservation reservation;
        int leases = 1;

        Owner(
                NavigationGraph graph,
                PreparedNavigationGraph prepared,
                NavigationShape shape,
                NavigationBytes encoded,
                NavigationAdmission admission,
                NavigationAdmission.Reservation reservation
        ) {
            this.graph = graph;
            this.prepared = prepared;
            this.shape = shape;
            // The hash is read from the caller's instance before move(); only the moved buffer is
            // kept and closed.
            this.hash = encoded.hash();
            this.admission = admission;
            this.reservation = reservation;
            this.encoded = encoded.move();
        }
    }

    LoadedNavigationArtifact(
            NavigationGraph graph,
            PreparedNavigationGraph prepared,
            NavigationShape shape,
            NavigationBytes encoded,
            NavigationAdmission admission,
            NavigationAdmission.Reservation reservation
    ) {
        this.owner = new Owner(graph, prepared, shape, encoded, admission, reservation);
    }

    private LoadedNavigationArtifact(Owner owner) {
        this.owner = owner;
    }

    /**
     * Returns the decoded graph.
     *
     * @return navigation graph, or null once every lease is closed
     */
    public NavigationGraph graph() {
        // Null after the last lease closes, because close() drops the graph.
        return owner.graph;
    }

    public PreparedNavigationGraph prepared() {
        return owner.prepared;
    }

    /**
     * Returns the decoded graph dimensions.
     *
     * @return shape of the artifact
     */
    public NavigationShape shape() {
        return owner.shape;
    }

    /**
     * Returns the encoded byte length.
     *
     * @return serialized artifact length in bytes
     */
    public int length() {
        return owner.encoded.length();
    }

    /**
     * Returns the hash of the encoded bytes.
     *
     * @return artifact hash
     */
    public String hash() {
        return owner.hash;
    }

    /**
     * Copies the persisted artifact bytes for delivery to another owner.
     *
     * @param offset starting offset in the encoded artifact
     * @param length number of bytes to copy
     * @return encoded byte copy
     */
    public byte[] copy(int offset, int length) {
        return owner.encoded.copy(offset, length);
    }

    /**
     * Writes the artifact bytes to a target path.
     *
     * @param path destination file
     * @throws IOException when the destination cannot be written
     */
    public void write(Path path) throws IOException {
        owner.encoded.write(path);
    }

    /** Validates target destinations under a temporary scratch reservation. */
    public void validateDestinations(List<PositionRegion> destinations) throws NavigationCapacityException {
        validateDestinations(destinations, () -> {});
    }

    /** Validates every destination, calling the checkpoint, under one temporary reservation. */
    public void validateDestinations(List<PositionRegion> destinations, Runnable checkpoint)
            throws NavigationCapacityException {
        // The checkpoint runs even when there is nothing to validate.
        checkpoint.run();
        if (destinations.isEmpty()) {
            return;
        }
        // Temporary units are sized from the shape, never evict, and are returned when the try
        // block exits, even on failure.
        try (NavigationAdmission.Reservation scratch = owner.admission.reserveTemporary(shape().destinationUnits())) {
            NavigationGraphValidator.validateDestinations(graph(), destinations, checkpoint);
        }
    }

    /** Reports graph and prepared index units remaining resident for this owner. */
    public long retainedUnits() {
        // Once every lease is closed prepared is null, so only the graph units from the shape
        // remain counted.
        return owner.shape.graphUnits() + (owner.prepared == null ? 0L : owner.prepared.indexShape().units());
    }

    /** Creates an independent close handle over the same decoded data and encoded buffer. */
    public LoadedNavigationArtifact retain() {
        // Locking the shared owner keeps the lease count and every handle's closed flag
        // consistent; a closed handle cannot mint new leases.
        synchronized (owner) {
            if (closed) {
                throw new IllegalStateException("Navigation lease closed");
            }
            LoadedNavigationArtifact lease = new LoadedNavigationArtifact(owner);
            owner.leases++;
            return lease;
        }
    }

    /** Reports whether this handle owns the only remaining lease. */
    public boolean exclusivelyOwned() {
        synchronized (owner) {
            // A closed handle is never the owner, even if one lease remains.
            return !closed && owner.leases == 1;
        }
    }

    @Override
    public void close() {
        // Repeated close on the same handle is ignored, so it decrements the count once; only the
        // last lease returns the reservation and closes the bytes.
        synchronized (owner) {
            if (closed) {
                return;
            }
            closed = true;
            if (--owner.leases == 0) {
                owner.graph = null;
                owner.prepared = null;
                owner.reservation.close();
                owner.encoded.close();
            }
        }
    }
}
