/*
 * Applies role rules for voice. An observer's voice is never sent to a participant, and every
 * other speaker-listener pairing passes. Participants get the participant listening profile, and
 * all other roles get the observer profile.
 */
package net.dornerex.veiled.infrastructure.voice;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;

public final class VoiceAudiencePolicy {
    private VoiceAudiencePolicy() {
    }

    public static boolean maySend(
            SpatialVoiceSnapshot.Role speaker,
            SpatialVoiceSnapshot.Role listener
    ) {
        return speaker != SpatialVoiceSnapshot.Role.OBSERVER
                || listener != SpatialVoiceSnapshot.Role.PARTICIPANT;
    }

    public static AcousticListeningProfile listeningProfile(
            SpatialVoiceSnapshot.Role listener
    ) {
        return listener == SpatialVoiceSnapshot.Role.PARTICIPANT
                ? AcousticListeningProfile.PARTICIPANT
                : AcousticListeningProfile.OBSERVER;
    }
}
