/*
 * Keeps one ledger per resource kind: each reservation adds units to `used` under this object's
 * monitor and must stay below that kind's limit, and closing or shrinking a Reservation returns
 * units to the ledger. For encoded and graph requests that do not fit, reserve first runs the
 * caller's evictor and then each registered evictor, retrying after each one. Evictors live in a
 * concurrent set, so they can be registered while reservations are in progress.
 */
package net.dornerex.veiled.infrastructure.navigation.storage;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Counts encoded, retained and temporary navigation units against bounded limits. */
public final class NavigationAdmission {
    /** Server-side ceilings. */
    public static final NavigationAdmission SERVER =
            new NavigationAdmission(192L * 1024L * 1024L, 10_000_000L, 16_000_000L, 2);

    /** Client-side ceilings. */
    public static final NavigationAdmission CLIENT =
            new NavigationAdmission(128L * 1024L * 1024L, 5_000_000L, 8_000_000L, 1);

    /**
     * Fields follow Kind ordinal order, matching the indexes of the ledger arrays.
     */
    public record Usage(long encodedBytes, long graphUnits, long temporaryUnits, long decoders) {}

    /**
     * Ordinals index both `limits` and `used`, so this order must match the constructor's array
     * order.
     */
    enum Kind {
        ENCODED,
        GRAPH,
        TEMPORARY,
        DECODER
    }

    private final Set<Runnable> optionalEvictors = ConcurrentHashMap.newKeySet();
    private final long[] limits;
    private final long[] used = new long[NavigationAdmission.Kind.values().length];

    /**
     * Creates bounded ledgers.
     *
     * @param maxEncodedBytes ceiling for active persisted bytes
     * @param maxGraphUnits ceiling for retained graph storage units
     * @param maxTemporaryUnits ceiling for temporary work units
     * @param maxDecoders ceiling for active decode buffers
     */
    public NavigationAdmission(long maxEncodedBytes, long maxGraphUnits, long maxTemporaryUnits, int maxDecoders) {
        // The decoder ceiling is widened to long so that all four limits share one array.
        this.limits = new long[] { maxEncodedBytes, maxGraphUnits, maxTemporaryUnits, maxDecoders };
        for (long limit : this.limits) {
            if (limit < 0) throw new IllegalArgumentException("Negative navigation capacity");
        }
    }

    /**
     * Reading under the monitor returns all four counters from a single consistent moment.
     */
    public synchronized Usage usage() {
        return new Usage(used[0], used[1], used[2], used[3]);
    }

    /** Registers a callback that may release optional data when an encoded or graph
     * reservation cannot otherwise be satisfied. */
    public void registerOptionalEvictor(Runnable evictor) {
        optionalEvictors.add(evictor);
    }

    public void unregisterOptionalEvictor(Runnable evictor) {
        optionalEvictors.remove(evictor);
    }

    /**
     * Not synchronized, so evictor callbacks run without holding the ledger lock; only each
     * tryReserve attempt locks.
     */
    Reservation reserve(Kind kind, long units, Runnable evictOptional) throws NavigationCapacityException {
        if (units < 0) {
            throw new IllegalArgumentException("Negative navigation reservation");
        }
        String resource = kind.name().toLowerCase(Locale.ROOT);
        // A request above the whole ceiling can never fit, so it fails as EXCEEDS_LIMIT without
        // trying to evict.
        if (units > limits[kind.ordinal()]) {
            throw new NavigationCapacityException(
                    NavigationCapacityException.Reason.EXCEEDS_LIMIT,
                    "Navigation " + resource + " request exceeds the configured capacity"
            );
        }
        Reservation reservation = tryReserve(kind, units);
        // Temporary and decoder requests skip eviction and fail as BUSY at once.
        if (reservation == null && (kind == Kind.ENCODED || kind == Kind.GRAPH)) {
            if (evictOptional != null) {
                evictOptional.run();
            }
            reservation = tryReserve(kind, units);
            if (reservation == null) {
                // Stops at the first evictor after which the request fits. For example, with limit
                // 100 and 80 used, a request for 30 keeps failing until the evictors have freed at
                // least 10.
                for (Runnable evictor : optionalEvictors) {
                    evictor.run();
                    reservation = tryReserve(kind, units);
                    if (reservation != null) {
                        break;
                    }
                }
            }
        }
        if (reservation == null) {
            throw new NavigationCapacityException(
                    NavigationCapacityException.Reason.BUSY,
                    "Navigation " + resource + " capacity is currently occupied"
            );
        }
        return reservation;
    }

    /** Reserves temporary scratch units; no eviction is attempted. */
    public Reservation reserveTemporary(long units) throws NavigationCapacityException {
        return reserve(Kind.TEMPORARY, units, null);
    }

    private synchronized Reservation tryReserve(Kind kind, long units) {
        int index = kind.ordinal();
        // Comparing against the remaining room instead of computing used + units avoids long
        // overflow when units are large.
        if (units < 0 || units > limits[index] - used[index]) {
            return null;
        }
        var reservation = new Reservation(index, units);
        used[index] += units;
        return reservation;
    }

    public final class Reservation implements AutoCloseable {
        private final int index;
        private long units;

        /**
         * Only tryReserve creates reservations, and only after it has already added their units to
         * the ledger.
         */
        private Reservation(int index, long units) {
            this.index = index;
            this.units = units;
        }

        /** Shrinks the reservation to the retained amount and returns the rest to the ledger. */
        void reduceTo(long retained) {
            synchronized (NavigationAdmission.this) {
                // Reservations can only shrink, so the ledger never receives more units back than
                // were charged.
                if (retained < 0 || retained > units) {
                    throw new IllegalArgumentException("Invalid retained navigation charge");
                }
                used[index] -= units - retained;
                units = retained;
            }
        }

        @Override
        public void close() {
            // A second close subtracts nothing, because units is already zero.
            reduceTo(0L);
        }
    }
}
