/*
 * Publishes per-player match views. publishAffected and resynchronize fall back to publish, mutate
 * just runs the change, and diagnostics reports "unavailable" unless overridden.
 */
package net.dornerex.veiled.game;

import java.util.Set;
import java.util.UUID;

public interface MatchViews {
    void publish(UUID playerId);

    void publishAll();

    default void publishAffected(Set<UUID> participants) {
        participants.forEach(this::publish);
    }

    void sessionEnded(UUID playerId);

    default void resynchronize(UUID playerId) {
        publish(playerId);
    }

    default String diagnostics() {
        return "unavailable";
    }

    default void mutate(Runnable change) {
        change.run();
    }
}
