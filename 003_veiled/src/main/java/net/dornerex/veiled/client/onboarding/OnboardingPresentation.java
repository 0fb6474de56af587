package net.dornerex.veiled.client.onboarding;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

/**
 * Steps the active clip once per tick: counts how long its caption or narration was out, and ends
 * it once it was readable for its budget and any narration is over.
 */
final class OnboardingPresentation {
    /** A step that waits for the learner's action gives up after a minute (20 ticks a second). */
    private static final int MAX_INTERACTION_WAIT_TICKS = 1200;

    private OnboardingPresentation() {
    }

    /**
     * True when the active clip is finished or no longer current, so the caller ends it. A
     * finished clip counts as presented.
     */
    static boolean advance(OnboardingRuntime runtime, Minecraft client, boolean current) {
        if (runtime.active == null) return false;
        if (!current) return true;
        // Narration started for an earlier presentation is stopped, never counted.
        if (runtime.playback != null && !runtime.playback.lease().equals(runtime.audioLease())) runtime.stopAudio();
        boolean narrating = runtime.playback != null && runtime.playback.outcome() == OnboardingNarration.Outcome.PLAYING;
        if (runtime.rendered || runtime.playback != null) runtime.visibleTicks++;
        // An audio-only clip has no reading budget; it lasts as long as its narration.
        int budget = OnboardingTriggers.PROGRESS.preference("subtitlesEnabled") ? runtime.readingBudget : 0;
        if (narrating || runtime.visibleTicks == 0 || runtime.visibleTicks < budget) return false;
        if (runtime.activeToken == 0L) {
            OnboardingTriggers.PROGRESS.presented(runtime.active);
            return true;
        }
        // Steps that complete on an action keep their caption until the action is seen; the
        // coordinator ends them then.
        if (runtime.scheduler.waitsForInteraction(runtime.activeToken)
                && ++runtime.interactionWaitTicks < MAX_INTERACTION_WAIT_TICKS) {
            runtime.scheduler.waitForInteraction(runtime.activeToken);
            if ("role.read".equals(runtime.active)) runtime.waitingForNavigation = true;
            return false;
        }
        if (runtime.scheduler.finish(runtime.activeToken, false)) OnboardingTriggers.PROGRESS.presented(runtime.active);
        return true;
    }

    /** Output is subtitles with a caption text, or recorded narration with a sound for the language. */
    static boolean hasOutput(String clip, Minecraft client) {
        return OnboardingTriggers.PROGRESS.preference("subtitlesEnabled")
                && Language.getInstance().has("onboarding.veiled." + clip)
                || OnboardingTriggers.PROGRESS.preference("recordedNarrationEnabled")
                && OnboardingTracks.sound(clip, client) != null;
    }
}
