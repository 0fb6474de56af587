/*
 * Holds the one accepted boundary on the client and decides whether each incoming update replaces
 * it. receive has the shared BoundaryCursor classify the update and compiles a changed update
 * before committing it. On a conflict or a compile failure it asks the server for a resync,
 * rate-limited and capped per target. collisionPlan gives out the compiled plan only when the
 * caller's context and dimension match, and generation rises on every install or clear so readers
 * can notice a change.
 */
package net.dornerex.veiled.client.boundary;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.spatial.BoundaryResyncPayload;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.spatial.BoundaryCursor;
import net.dornerex.veiled.spatial.BoundaryUpdate;
import net.dornerex.veiled.spatial.SpatialContextCursor;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextView;

/// Coordinates packet ordering and revision-safe compilation for one received
/// boundary cursor.
public final class ClientBoundaryState {
    /**
     * A repeat resync for the same context and sequence is held back until 2 seconds after the
     * last send, and at most four are sent per target.
     */
    private static final long RESYNC_RETRY_MILLIS = 2_000L;
    private static final int MAX_RESYNC_ATTEMPTS = 4;
    private static final BoundaryCompiler compiler = new BoundaryCompiler();
    private static final BoundaryCursor cursor = new BoundaryCursor();

    private static InstalledBoundary installed;
    /**
     * Increased on every install and every clear, never reset.
     */
    private static long generation;
    /**
     * Update behind the latest resync request; null after an install or clear, which makes the
     * next request start a fresh attempt count.
     */
    private static BoundaryUpdate resyncFor;
    private static long resyncSentAt;
    private static int resyncAttempts;

    private ClientBoundaryState() {
    }

    public static void receive(SpatialContextCursor context, BoundaryUpdate next) {
        switch (cursor.classify(context, next)) {
            case CONFLICT -> {
                Veiled.LOGGER.error(
                        "Conflicting boundary revision {} in context {}",
                        next.boundaryRevision(),
                        next.contextId().value());
                requestResync(next);
            }
            case CHANGED -> {
                // Compile before committing to the cursor. A malformed revision
                // therefore cannot become the accepted high-water mark.
                CompiledMovementPlan plan;
                try {
                    plan = compiler.compile(next.snapshot().volumes());
                } catch (IllegalArgumentException rejected) {
                    Veiled.LOGGER.error(
                            "Rejected boundary revision {}",
                            next.boundaryRevision(),
                            rejected);
                    requestResync(next);
                    return;
                }
                cursor.commitAccepted(next);
                installed = new InstalledBoundary(next, plan);
                generation++;
                resyncFor = null;
            }
            default -> {
            }
        }
    }

    public static Optional<InstalledBoundary> installed() {
        return Optional.ofNullable(installed);
    }

    public static long generation() {
        return generation;
    }

    public static CompiledMovementPlan collisionPlan(SpatialContextView context, String liveDimension) {
        // Returns null unless a boundary is installed and the given context has both the installed
        // update's context id and the live dimension string; callers treat null as no boundary.
        return installed == null
                || context == null
                || !context.id().equals(installed.update().contextId())
                || !context.dimension().equals(liveDimension)
                ? null
                : installed.plan();
    }

    public static boolean readyFor(SpatialContextId id, long sequence, long revision) {
        return cursor.readyFor(id, sequence, revision);
    }

    public static void clear() {
        cursor.clearForContextChange();
        installed = null;
        resyncFor = null;
        generation++;
    }

    private static void requestResync(BoundaryUpdate rejected) {
        long now = System.currentTimeMillis();
        // The target is the context id and context sequence only, so two bad revisions within one
        // sequence share one retry budget.
        boolean sameContext = resyncFor != null
                && resyncFor.contextId().equals(rejected.contextId())
                && resyncFor.contextSequence() == rejected.contextSequence();
        if (sameContext && now - resyncSentAt < RESYNC_RETRY_MILLIS) {
            return;
        }
        if (!sameContext) {
            resyncAttempts = 0;
        }
        resyncFor = rejected;
        // Calls one to four send, each at least 2 s apart. The fifth finds 4 attempts, logs once
        // and raises the count to 5, and later calls return silently until the target changes.
        if (resyncAttempts >= MAX_RESYNC_ATTEMPTS) {
            if (resyncAttempts++ == MAX_RESYNC_ATTEMPTS) {
                Veiled.LOGGER.error(
                        "Boundary synchronization keeps failing in context {}",
                        rejected.contextId().value());
            }
            return;
        }
        // The attempt and its timestamp count even when canSend is false and nothing goes out.
        resyncAttempts++;
        resyncSentAt = now;
        if (ClientPlayNetworking.canSend(BoundaryResyncPayload.TYPE)) {
            ClientPlayNetworking.send(new BoundaryResyncPayload(
                    rejected.contextId().value(), rejected.contextSequence()));
        }
    }
}
