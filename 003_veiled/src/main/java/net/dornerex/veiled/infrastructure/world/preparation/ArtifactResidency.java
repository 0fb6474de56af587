/*
 * Keeps prepared artifacts resident behind reference-counted leases and drops idle ones when they
 * exceed budgets. Each admitted value gets an Owner that counts open leases and records whether it
 * is still retained in the available map. An owner is disposed once it is neither retained nor
 * leased. Idle owners that are still in the map form the optional set. Eviction sums their encoded
 * plus acoustic bytes and their navigation units, then removes the least recently used ones until
 * both sums fit. Shared state is changed under this instance's monitor.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Reference-counts prepared artifacts and evicts unleased ones that exceed the optional budgets. */
public final class ArtifactResidency<K, V> {
    private final long optionalBudget;
    private final long optionalNavigationBudget;

    public record Weight(
            long encodedBytes,
            long estimatedAcousticBytes,
            long estimatedNavigationBytes,
            long navigationUnits
    ) {
        /**
         * Every component must be zero or more.
         */
        public Weight {
            if (encodedBytes < 0 || estimatedAcousticBytes < 0
                    || estimatedNavigationBytes < 0 || navigationUnits < 0) {
                throw new IllegalArgumentException("artifact weight");
            }
            // The checked sum throws ArithmeticException if the three byte counts together
            // overflow a long, which keeps the unchecked sums below safe.
            Math.addExact(encodedBytes, Math.addExact(estimatedAcousticBytes, estimatedNavigationBytes));
        }

        /**
         * The decoded estimate is treated entirely as acoustic bytes, and navigation counts as
         * zero.
         */
        public Weight(long encodedBytes, long estimatedDecodedBytes) {
            this(encodedBytes, estimatedDecodedBytes, 0, 0);
        }

        /**
         * The optional budget counts only encoded and acoustic bytes; navigation is budgeted
         * separately in units.
         */
        long optionalBytes() { return encodedBytes + estimatedAcousticBytes; }
        long estimatedDecodedBytes() { return estimatedAcousticBytes + estimatedNavigationBytes; }
        public long estimatedRetainedBytes() { return encodedBytes + estimatedDecodedBytes(); }
    }

    public record Status(
            long estimatedResidentBytes,
            long optionalBytes,
            long activeBytes,
            int owners,
            long encodedBytes,
            long estimatedDecodedBytes,
            long optionalNavigationUnits,
            long activeNavigationUnits
    ) {
        /**
         * Treats the whole resident figure as decoded bytes, with zero encoded bytes and zero
         * navigation.
         */
        public Status(long residentBytes, long optional, long active, int owners) {
            this(residentBytes, optional, active, owners, 0, residentBytes, 0, 0);
        }
    }

    /**
     * retained stays true while the owner is reachable through available. leases counts the open
     * Lease objects.
     */
    private final class Owner {
        final K key;
        final V value;
        final Weight weight;
        final Runnable dispose;
        boolean retained = true;
        int leases;

        Owner(
                K key,
                V value,
                Weight weight,
                BiFunction<V, Supplier<AutoCloseable>, V> attach,
                Runnable dispose
        ) {
            this.key = key;
            this.weight = weight;
            this.dispose = dispose;
            // attach may wrap the value together with a supplier that opens a fresh lease on this
            // owner. That supplier fails once the owner has been disposed. If attach throws, admit
            // runs dispose and no owner is registered.
            this.value = attach.apply(value, () -> ArtifactResidency.this.retainOwner(this));
        }
    }

    /**
     * Closing a lease is idempotent. After close, value and retain throw.
     */
    public final class Lease implements AutoCloseable {
        private final Owner owner;
        private boolean closed;

        private Lease(Owner owner) {
            this.owner = owner;
            // Every Lease is built inside a synchronized method of the enclosing instance, so this
            // unguarded increment happens under its monitor.
            owner.leases++;
        }

        public V value() {
            synchronized (ArtifactResidency.this) {
                if (closed) throw new IllegalStateException("Artifact lease closed");
                return owner.value;
            }
        }

        public Lease retain() {
            synchronized (ArtifactResidency.this) {
                if (closed) throw new IllegalStateException("Artifact lease closed");
                return new Lease(owner);
            }
        }

        @Override
        public void close() {
            synchronized (ArtifactResidency.this) {
                // Once the last lease closes, an invalidated owner is disposed. A retained owner
                // stays but now counts against the budgets, which triggers eviction.
                if (closed) return;
                closed = true;
                owner.leases--;
                collect(owner);
                evict();
            }
        }
    }

    /**
     * Long.MAX_VALUE as the navigation budget means only the byte budget can force eviction.
     */
    public ArtifactResidency(long optionalBudget) {
        this(optionalBudget, Long.MAX_VALUE);
    }

    ArtifactResidency(long optionalBudget, long optionalNavigationBudget) {
        if (optionalBudget < 0 || optionalNavigationBudget < 0) {
            throw new IllegalArgumentException("optional budget");
        }
        this.optionalBudget = optionalBudget;
        this.optionalNavigationBudget = optionalNavigationBudget;
    }

    /**
     * Returns null for keys that were never admitted or were already invalidated or evicted. A hit
     * also marks the entry as most recently used.
     */
    public synchronized Lease acquire(K key) {
        Owner owner = available.get(key);
        return owner == null ? null : new Lease(owner);
    }

    /**
     * owners loses an owner only when it is disposed, so this refuses to revive a disposed
     * artifact.
     */
    private synchronized Lease retainOwner(Owner owner) {
        if (!owners.contains(owner)) {
            throw new IllegalStateException("Artifact owner released");
        }
        return new Lease(owner);
    }

    public Lease admit(K key, V value, Weight weight) {
        return admit(key, value, weight, (data, release) -> data, () -> {});
    }

    public synchronized Lease admit(
            K key,
            V value,
            Weight weight,
            BiFunction<V, Supplier<AutoCloseable>, V> attach,
            Runnable dispose
    ) {
        // If the key is already present, the caller's value is discarded through its own dispose.
        // The returned lease then points at the existing value.
        Owner owner = available.get(key);
        if (owner == null) {
            try {
                owner = new Owner(key, value, weight, attach, dispose);
            } catch (RuntimeException | Error failure) {
                dispose.run();
                throw failure;
            }
            available.put(key, owner);
            owners.add(owner);
        } else {
            dispose.run();
        }
        // The lease is taken before eviction, so the new owner counts as leased and cannot be
        // evicted by this call.
        Lease lease = new Lease(owner);
        evict();
        return lease;
    }

    /**
     * A still-leased owner stays alive until its last lease closes, but it can no longer be
     * acquired by key.
     */
    public synchronized void invalidate(K key) {
        Owner owner = available.remove(key);
        if (owner != null) {
            owner.retained = false;
            collect(owner);
        }
    }

    private void collect(Owner owner) {
        // Removing from owners succeeds only once, so dispose runs at most one time per owner.
        if (!owner.retained && owner.leases == 0 && owners.remove(owner)) {
            available.remove(owner.key, owner);
            owner.dispose.run();
        }
    }

    /**
     * Leased owners are skipped both in the totals and as victims.
     */
    private void evict() {
        long optional = 0;
        long navigation = 0;
        for (Owner owner : available.values()) {
            if (owner.leases != 0) continue;
            optional += owner.weight.optionalBytes();
            navigation += owner.weight.navigationUnits();
        }
        if (optional <= optionalBudget && navigation <= optionalNavigationBudget) return;
        // Iterates over a copy because collect removes from available. Access order puts the least
        // recently used entries first. For example, with a budget of 100 and idle A(60) older than
        // B(70), the total is 130. A is evicted, leaving 70, and the loop stops.
        for (Owner owner : List.copyOf(available.values())) {
            if (optional <= optionalBudget && navigation <= optionalNavigationBudget) break;
            if (owner.leases != 0) continue;
            optional -= owner.weight.optionalBytes();
            navigation -= owner.weight.navigationUnits();
            owner.retained = false;
            collect(owner);
        }
    }

    /**
     * Drops every idle entry regardless of budget. Leased entries are untouched.
     */
    public synchronized void evictOptional() {
        for (Owner owner : List.copyOf(available.values())) {
            if (owner.leases == 0) invalidate(owner.key);
        }
    }

    /**
     * Leased entries leave the map at once but are disposed only when their last lease closes.
     */
    public synchronized void clear() {
        for (K key : List.copyOf(available.keySet())) invalidate(key);
    }

    public synchronized Status status() {
        long resident = 0;
        long optional = 0;
        long active = 0;
        long encoded = 0;
        long decoded = 0;
        long optionalNavigation = 0;
        long activeNavigation = 0;
        // Status reports the full retained bytes, encoded plus acoustic plus navigation. It covers
        // invalidated owners that are still leased, which count as active.
        for (Owner owner : owners) {
            long bytes = owner.weight.estimatedRetainedBytes();
            resident += bytes;
            encoded += owner.weight.encodedBytes();
            decoded += owner.weight.estimatedDecodedBytes();
            if (owner.leases > 0) {
                active += bytes;
                activeNavigation += owner.weight.navigationUnits();
            } else if (owner.retained) {
                optional += bytes;
                optionalNavigation += owner.weight.navigationUnits();
            }
        }
        return new Status(
                resident,
                optional,
                active,
                owners.size(),
                encoded,
                decoded,
                optionalNavigation,
                activeNavigation
        );
    }

    /**
     * Access order is set by the final true argument, so get moves a key to the end and iteration
     * runs from least to most recently used.
     */
    private final Map<K, Owner> available = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Identity-based, so owners are tracked by instance, not by equality.
     */
    private final Set<Owner> owners = Collections.newSetFromMap(new IdentityHashMap<>());
}
