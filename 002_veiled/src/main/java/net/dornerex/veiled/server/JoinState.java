/*
 * Decides whether a player takes part: an explicit yes or no always wins, and an undecided player
 * takes part only while online.
 */
package net.dornerex.veiled.server;

public enum JoinState {
    UNDECIDED, EXPLICIT_YES, EXPLICIT_NO;

    public boolean participates(boolean online) {
        return switch (this) {
            case UNDECIDED -> online;
            case EXPLICIT_YES -> true;
            case EXPLICIT_NO -> false;
        };
    }
}
