/*
 * Client match states that MatchLifecyclePayload sends by ordinal, so their order matters.
 */
package net.dornerex.veiled.network.payload.match;

public enum MatchClientLifecycle {
    ACTIVE,
    GAME_END,
    RETURNING_TO_LOBBY,
    WAITING
}
