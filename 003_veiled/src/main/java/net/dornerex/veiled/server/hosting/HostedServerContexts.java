/*
 * Process-wide registry that binds each server instance to its hosting context and records startup
 * failures. Every method is synchronized on the class, so bind, lookup and release never
 * interleave. Releasing a server closes the leases its context holds.
 */
package net.dornerex.veiled.server.hosting;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import net.dornerex.veiled.Veiled;
import net.minecraft.server.MinecraftServer;

public final class HostedServerContexts {
    /**
     * Keyed by instance identity, so two servers that compare equal still get separate entries.
     */
    private static final Map<MinecraftServer, HostedServerContext> CONTEXTS =
            new IdentityHashMap<>();
    private static final Map<MinecraftServer, RuntimeException> FAILURES =
            new IdentityHashMap<>();

    private HostedServerContexts() {}

    public static synchronized void bind(MinecraftServer server, HostedServerContext context) {
        // A second bind for the same server is refused rather than replacing the first context and
        // leaking its leases.
        if (CONTEXTS.containsKey(server)) {
            throw new IllegalStateException("Server already has a hosting context");
        }
        CONTEXTS.put(server, context);
    }

    public static synchronized HostedServerContext get(MinecraftServer server) {
        return CONTEXTS.get(server);
    }

    public static synchronized boolean bound(HostedServerContext context) {
        // Compares by reference, so an equal but distinct context does not count as bound.
        return CONTEXTS.values().stream().anyMatch(value -> value == context);
    }

    public static synchronized void failed(MinecraftServer server, RuntimeException failure) {
        // A later failure for the same server overwrites the earlier one.
        FAILURES.put(server, failure);
    }

    public static synchronized RuntimeException failure(MinecraftServer server) {
        return FAILURES.get(server);
    }

    /**
     * Returns null when nothing is bound and throws when more than one server is bound.
     */
    public static synchronized HostedServerContext onlyHosted() {
        if (CONTEXTS.size() > 1) {
            throw new IllegalStateException("Only one managed voice server is supported per process");
        }
        return CONTEXTS.isEmpty() ? null : CONTEXTS.values().iterator().next();
    }

    public static synchronized void release(MinecraftServer server) {
        FAILURES.remove(server);
        var context = CONTEXTS.remove(server);
        if (context != null) {
            try {
                // The profile lease is closed even if closing the source throws. Only an
                // IOException from the profile lease is logged; an unchecked failure from the
                // source still propagates afterwards.
                context.source().close();
            } finally {
                try {
                    context.profileLease().close();
                } catch (IOException failure) {
                    Veiled.LOGGER.error("Room profile lock release failed", failure);
                }
            }
        }
    }

    public static synchronized void releaseIfCurrent(MinecraftServer server,
            HostedServerContext expected) {
        // The reference check stops a caller holding an outdated context from releasing a newer
        // one bound to the same server; calling release here works because the monitor is
        // reentrant.
        if (CONTEXTS.get(server) == expected) {
            release(server);
        }
    }
}
