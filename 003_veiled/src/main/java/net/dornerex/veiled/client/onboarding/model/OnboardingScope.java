/*
 * Defines a closed set of contexts that onboarding can be tied to: a participant, an observer, a
 * room, an editor session or a recap. Every variant carries the connection token that connection()
 * exposes, together with the identifiers that tell one such context apart from another.
 */
package net.dornerex.veiled.client.onboarding.model;

import java.util.UUID;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.presentation.recap.model.RecapKey;

public sealed interface OnboardingScope {
    ClientRoomSession.Token connection();

    record Participant(ClientRoomSession.Token connection, UUID roomEpoch, UUID matchId,
            UUID viewerId) implements OnboardingScope {}

    record Observer(ClientRoomSession.Token connection, UUID sessionId, UUID matchId,
            ObserverMode mode) implements OnboardingScope {}

    record Room(ClientRoomSession.Token connection, UUID roomEpoch) implements OnboardingScope {}

    record Editor(ClientRoomSession.Token connection, UUID sessionId, String mapId)
            implements OnboardingScope {}

    record Recap(ClientRoomSession.Token connection, RecapKey key, long storeGeneration)
            implements OnboardingScope {}
}
