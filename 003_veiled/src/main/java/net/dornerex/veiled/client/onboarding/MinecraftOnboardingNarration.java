/*
 * Plays an onboarding narration clip by identifier as a UI sound through the game's sound manager.
 * It returns null when no sound event is registered under the id, or when the engine does not
 * report the sound as started. Otherwise it returns a handle that reports playing or finished from
 * the manager's state and stops the sound on close.
 */
package net.dornerex.veiled.client.onboarding;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

final class MinecraftOnboardingNarration implements OnboardingNarration {
    @Override
    public Playback play(Lease lease, Identifier id) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        if (manager.getSoundEvent(id) == null) return null;
        var sound = SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(id), 1.0f);
        if (manager.play(sound) != SoundEngine.PlayResult.STARTED) return null;
        return new Playback() {
            private boolean closed;

            @Override public Lease lease() { return lease; }
            @Override public Outcome outcome() {
                // After close the outcome is FAILED, not FINISHED, even if the clip had already
                // ended.
                if (closed) return Outcome.FAILED;
                return manager.isActive(sound) ? Outcome.PLAYING : Outcome.FINISHED;
            }
            // Safe to call repeatedly, because stop is sent only on the first call.
            @Override public void close() { if (!closed) { manager.stop(sound); closed = true; } }
        };
    }
}
