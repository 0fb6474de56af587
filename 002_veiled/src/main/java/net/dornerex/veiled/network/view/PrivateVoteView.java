/*
 * Tells one viewer whether it is their turn to vote and how many ticks remain.
 */
package net.dornerex.veiled.network.view;

public record PrivateVoteView(boolean yourTurn, long ticksRemaining) {

    /**
     * Not the viewer's turn, with zero ticks left.
     */
    public static PrivateVoteView inactive() {
        return new PrivateVoteView(false, 0L);
    }

}
