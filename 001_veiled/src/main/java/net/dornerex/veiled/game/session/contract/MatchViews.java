/*
 * Publishes match views to participants. The bulk, resync and retry defaults reduce to publish,
 * and mutate simply runs the mutation, so a minimal implementation needs only publish, publishAll
 * and sessionEnded.
 */
package net.dornerex.veiled.game.session.contract;

import java.util.Set;
import java.util.UUID;

public interface MatchViews {

    void publish(UUID participantId);

    void publishAll();

    default void publishAffected(Set<UUID> participantIds) {
        participantIds.forEach(this::publish);
    }

    void sessionEnded(UUID participantId);

    default void resynchronize(UUID participantId) {
        publish(participantId);
    }

    default String diagnostics() {
        return "unavailable";
    }

    default void mutate(Runnable mutation) {
        mutation.run();
    }

    default void refreshActionBindings(Set<UUID> participantIds) {}

    default void retryPendingPublications() {}
}
