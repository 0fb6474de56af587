/*
 * Keeps the latest moderation snapshot in an AtomicReference, so readers always get one whole
 * snapshot without locking. publish replaces it, and clear resets it to an empty one.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Server-owned moderation shared with voice threads. It holds no Minecraft state.
 */
public final class VoiceModerationBridge {
    private static final AtomicReference<VoiceModerationSnapshot> SNAPSHOT =
            new AtomicReference<>(VoiceModerationSnapshot.empty());

    private VoiceModerationBridge() {
    }

    public static void publish(VoiceModerationSnapshot snapshot) {
        SNAPSHOT.set(snapshot);
    }

    public static VoiceModerationSnapshot snapshot() {
        return SNAPSHOT.get();
    }

    public static void clear() {
        SNAPSHOT.set(VoiceModerationSnapshot.empty());
    }
}
