/*
 * Keeps, per server, the release chains left by failed constructions and retries them until each
 * is settled. adopt queues a copy of a rollback's owners, advance walks every chain from its head,
 * popping owners whose release returns true and stopping that chain at the first that returns
 * false or throws, and drain repeats advance inside the server's managed block. Chains and then
 * the server entry are removed once empty, which is what settled checks.
 */
package net.dornerex.veiled.server.assembly;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.Veiled;
import net.minecraft.server.MinecraftServer;

/** Registers and advances constructor cleanup through server-managed blocking. */
public final class FailedConstructionCleanup {
    /**
     * Keyed by identity, so each server instance has its own queue; map access is synchronized,
     * and adopt and advance also lock the class.
     */
    private static final Map<MinecraftServer, Deque<Chain>> PENDING =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private record Chain(Deque<BooleanSupplier> owners, Throwable failure) {
    }

    static synchronized void adopt(
            MinecraftServer server, Deque<BooleanSupplier> owners, Throwable failure
    ) {
        // An empty rollback adds nothing, so the server stays settled.
        if (!owners.isEmpty()) {
            PENDING.computeIfAbsent(server, ignored -> new ArrayDeque<>())
                    .addLast(new Chain(new ArrayDeque<>(owners), failure));
        }
    }

    /** Waits for remaining construction owners through the blocking service's own tick loop. */
    public static void drain(MinecraftServer server) {
        // Five seconds from the start of the drain; the block ends earlier once the server has no
        // pending entry.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        server.managedBlock(() -> {
            advance(server);
            return !PENDING.containsKey(server)
                    || System.nanoTime() >= deadline;
        });
        if (PENDING.containsKey(server)) {
            Veiled.LOGGER.error("Failed construction cleanup remains owned after the server shutdown drain");
        }
    }

    /** True once no constructor-owned cleanup remains registered for the server. */
    public static boolean settled(MinecraftServer server) {
        return !PENDING.containsKey(server);
    }

    public static synchronized void advance(MinecraftServer server) {
        Deque<Chain> chains = PENDING.get(server);
        if (chains == null) {
            return;
        }

        Iterator<Chain> chainIterator = chains.iterator();
        while (chainIterator.hasNext()) {
            Chain chain = chainIterator.next();
            while (!chain.owners.isEmpty()) {
                try {
                    if (!chain.owners.peek().getAsBoolean()) {
                        break;
                    }
                    chain.owners.pop();
                } catch (RuntimeException | Error failure) {
                    // A thrown release failure is attached to the original failure once per class
                    // and message, so an owner that throws the same way on every retry does not
                    // keep growing the suppressed list; the owner stays at the head and is retried
                    // on the next advance.
                    if (failure != chain.failure
                            && Arrays.stream(chain.failure.getSuppressed())
                            .noneMatch(previous -> previous.getClass() == failure.getClass()
                                    && Objects.equals(previous.getMessage(), failure.getMessage()))) {
                        chain.failure.addSuppressed(failure);
                    }
                    break;
                }
            }
            if (chain.owners.isEmpty()) {
                chainIterator.remove();
            }
        }

        if (chains.isEmpty()) {
            PENDING.remove(server);
        }
    }
}
