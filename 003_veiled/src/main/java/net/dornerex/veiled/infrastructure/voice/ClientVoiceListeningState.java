package net.dornerex.veiled.infrastructure.voice;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;

/** Holds the currently published client listening profile, if any. */
public final class ClientVoiceListeningState {
    private static volatile AcousticListeningProfile profile;

    private ClientVoiceListeningState() {
    }

    public static void publish(final AcousticListeningProfile next) {
        profile = next;
    }

    public static AcousticListeningProfile profile() {
        return profile;
    }

    public static void clear() {
        profile = null;
    }

    /** Caps the packet distance at the published profile's maximum cost. */
    public static float playbackDistance(final float packetDistance) {
        // Read once into a local so a concurrent clear cannot null the profile between the check
        // and its use.
        final AcousticListeningProfile current = profile;
        // With no profile the packet distance stands; otherwise it is capped, e.g. packet 48 with
        // maxCost 32 plays at 32.
        return current == null ? packetDistance : Math.min(packetDistance, current.maxCost());
    }
}
