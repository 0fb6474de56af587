package net.dornerex.veiled.network.view;

/** Public status of the early-end vote. */
public record EarlyEndVoteView(boolean active, boolean canCall, long ticksRemaining) {
    /**
     * No vote running, none can be called, and zero ticks left.
     */
    public static EarlyEndVoteView inactive() {
        return new EarlyEndVoteView(false, false, 0L);
    }
}
