package net.dornerex.veiled.client.onboarding;

import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.minecraft.resources.Identifier;

/**
 * Port that plays one narrated onboarding clip. The lease ties a playback to the presentation it
 * was started for, so a stale playback can be told apart from the current one.
 */
interface OnboardingNarration {
    /** Null when the clip cannot be played. */
    Playback play(Lease lease, Identifier soundId);

    record Lease(OnboardingScope scope, long presentationGeneration, long resourceGeneration) {
    }

    interface Playback extends AutoCloseable {
        Lease lease();

        Outcome outcome();

        @Override
        void close();
    }

    enum Outcome { PLAYING, FINISHED, FAILED }
}
