/*
 * Holds the table of world leases keyed by runtime id and checks each lease against the level it
 * claims. A server-primary lease must be the lobby lease on the server's own overworld, and a
 * primary lobby must be configured. Any other lease must sit on a runtime dimension that the
 * dynamic backend reports as owned under the same id. install and remove change the table and must
 * run on the server thread. require looks up the lease for a runtime and checks its purpose and
 * level again, plus the installed definition for the primary lobby.
 */
package net.dornerex.veiled.infrastructure.world.hosting;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.infrastructure.world.WorldLease;
import net.dornerex.veiled.infrastructure.world.WorldLifecycleOwnership;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicDimensionBackend;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The exclusive ownership table for the primary lobby and disposable runtime levels. */
public final class RuntimeLeaseRegistry {
    private final MinecraftServer server;
    private final DynamicDimensionBackend backend;
    private final InstalledLobby primary;
    /**
     * Runtime id to lease. Reads have no thread check; only install and remove call
     * requireServerThread.
     */
    private final Map<String, WorldLease> leases = new HashMap<>();

    public RuntimeLeaseRegistry(
            MinecraftServer server,
            DynamicDimensionBackend backend,
            InstalledLobby primary
    ) {
        this.server = server;
        this.backend = backend;
        this.primary = primary;
    }

    /**
     * Returns a snapshot, so later installs or removals do not show through it.
     */
    public Collection<WorldLease> values() {
        return List.copyOf(leases.values());
    }

    public int size() {
        return leases.size();
    }

    public boolean contains(String id) {
        return leases.containsKey(id);
    }

    public WorldLease get(String id) {
        return leases.get(id);
    }

    /**
     * The checks run in a fixed order: same level instance already leased, then level validation,
     * then a duplicate id. Nothing is inserted unless all three pass.
     */
    public void install(WorldLease lease) {
        requireServerThread();
        // A level may be held by at most one lease.
        if (leases.values().stream().anyMatch(existing -> existing.level() == lease.level())) {
            throw new IllegalStateException("Level already leased");
        }
        requireLevel(lease);
        if (leases.putIfAbsent(lease.id(), lease) != null) {
            throw new IllegalStateException("World already leased: " + lease.id());
        }
    }

    public void remove(WorldLease lease) {
        requireServerThread();
        // Removes the entry only when the stored lease is this exact instance. A different lease
        // under the same id is left in place, and an exception is thrown.
        if (leases.get(lease.id()) != lease || !leases.remove(lease.id(), lease)) {
            throw new IllegalStateException("World lease changed: " + lease.id());
        }
    }

    /**
     * Both the lease and the runtime must carry the expected purpose, and they must point at the
     * same level instance.
     */
    public WorldLease require(RuntimeMap runtime, WorldPurpose expected) {
        WorldLease lease = leases.get(runtime.runtimeId());
        if (lease == null) {
            throw new IllegalStateException("No world lease: " + runtime.runtimeId());
        }
        if (lease.purpose() != expected || runtime.purpose() != expected) {
            throw new IllegalStateException("World lease purpose mismatch: " + lease.purpose());
        }
        if (lease.level() != runtime.level()) {
            throw new IllegalStateException("Runtime level does not match lease");
        }
        requireLevel(lease);
        // The primary reference is safe to use here because requireLevel has already thrown for a
        // server-primary lease when primary is null.
        if (lease.ownership() == WorldLifecycleOwnership.SERVER_PRIMARY
                && !primary.release().definition().equals(runtime.definition())) {
            throw new IllegalStateException("Primary lobby definition does not match installation");
        }
        return lease;
    }

    /**
     * For the primary lobby, the overworld is compared both through server.overworld() and through
     * getLevel, and both must return this exact level instance.
     */
    private void requireLevel(WorldLease lease) {
        ServerLevel level = lease.level();
        if (lease.ownership() == WorldLifecycleOwnership.SERVER_PRIMARY) {
            if (primary == null
                    || lease.purpose() != WorldPurpose.LOBBY
                    || !level.dimension().equals(Level.OVERWORLD)
                    || server.overworld() != level
                    || server.getLevel(Level.OVERWORLD) != level) {
                throw new IllegalStateException("Primary lobby level does not match lease");
            }
            return;
        }
        // Disposable leases are valid only when the level is a runtime dimension that the backend
        // confirms it owns under the lease id.
        if (!RuntimeDimensionIds.isRuntime(level) || !backend.ownsRuntime(lease.id(), level)) {
            throw new IllegalStateException("Disposable level does not match backend runtime");
        }
    }

    /**
     * Rejects any call that is not on the server's own thread.
     */
    private void requireServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("World host mutation outside server thread");
        }
    }
}
