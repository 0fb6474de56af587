/*
 * Holds the current voice moderation snapshot in one atomic reference. Writers replace it as a
 * whole, and readers such as the microphone handler see either the old or the new muted set, never
 * a mix.
 */
package net.dornerex.veiled.voice;

import java.util.concurrent.atomic.AtomicReference;

public final class VoiceModerationBridge {
    private static final AtomicReference<VoiceModerationSnapshot> SNAPSHOT = new AtomicReference<>(VoiceModerationSnapshot.empty());
    private VoiceModerationBridge() {}
    public static void publish(VoiceModerationSnapshot snapshot) { SNAPSHOT.set(snapshot); }
    public static VoiceModerationSnapshot snapshot() { return SNAPSHOT.get(); }
    public static void clear() { SNAPSHOT.set(VoiceModerationSnapshot.empty()); }
}
