/*
 * Meters requests with a token bucket keyed to server ticks. Each successful spend takes one
 * token, and tokens are refilled lazily on spend at refill per elapsed tick, up to capacity.
 */
package net.dornerex.veiled.server.connection.network;

/** Server-tick token bucket for participant ingress. */
final class ParticipantIngressBudget {
    private final int capacity;
    private final int refill;
    private int remaining;
    private long sampledTick;

    ParticipantIngressBudget(int capacity, int refill, long initialTick) {
        if (capacity < 1 || refill < 1) throw new IllegalArgumentException("Invalid ingress budget");
        this.capacity = capacity;
        this.refill = refill;
        this.remaining = capacity;
        this.sampledTick = initialTick;
    }

    boolean spend(long currentTick) {
        // A tick at or before the sampled one adds no tokens and leaves sampledTick unchanged.
        if (currentTick > sampledTick) {
            // Capping elapsed at capacity keeps the product within range. For example, with
            // capacity 8, refill 2, and 0 remaining, three ticks later there are 6 tokens.
            final long elapsed = Math.min((long) capacity, currentTick - sampledTick);
            remaining = (int) Math.min((long) capacity, (long) remaining + elapsed * refill);
            sampledTick = currentTick;
        }
        if (remaining == 0) return false;
        remaining--;
        return true;
    }

    int retryAfterTicks(long currentTick) {
        final long debtTicks = Math.max(0L, sampledTick - currentTick);
        // ceilDiv(1, refill) is 1 for every valid refill, so the answer is normally 1, plus any
        // ticks by which sampledTick is ahead of currentTick.
        return Math.toIntExact(Math.max(1L, debtTicks + Math.ceilDiv(1, refill)));
    }
}
