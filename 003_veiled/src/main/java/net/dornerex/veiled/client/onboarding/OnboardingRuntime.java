/*
 * Holds all onboarding state for one room session token, and the anchors, exposure store, surface
 * exposures, scheduler and triggers all read and change it through a reference to this object. The
 * scheduler reads participant, exposures, surfaces, anchors, triggers and the layoutDeferred set
 * to build and gate its candidates. clearParticipant resets the match-scoped state but keeps
 * audio, caption controls and the runtime itself. close tears down audio, anchors, the scheduler
 * queue and controls but keeps the participant and exposure data.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.gui.screens.Screen;

final class OnboardingRuntime implements AutoCloseable {
    final ClientRoomSession.Token token;
    OnboardingMatchContext participant = new OnboardingMatchContext();
    final OnboardingAudience audience = new OnboardingAudience();
    /**
     * These helpers get "this" while field initializers are still running; token is assigned only
     * in the constructor body afterwards, so it is still null if any of them reads it while being
     * built.
     */
    final OnboardingAnchors anchors = new OnboardingAnchors(this);
    OnboardingExposureStore exposures = new OnboardingExposureStore(this);
    final OnboardingSurfaceExposures surfaces = new OnboardingSurfaceExposures(this);
    final OnboardingScheduler scheduler = new OnboardingScheduler(this);
    final OnboardingTriggers triggers = new OnboardingTriggers(this);
    long resourceGeneration;
    long presentationGeneration;
    /**
     * Starts at -1, below the starting value 0 of presentationGeneration.
     */
    long narratedGeneration = -1L;
    long viewportRevision;
    List<UiRect> layoutProtection = List.of();
    boolean layoutFailed;
    boolean audioAttempted;
    final OnboardingNarration narration = new MinecraftOnboardingNarration();
    OnboardingNarration.Playback playback;
    /**
     * Snapshots the active scope and both generation counters at the time of the call.
     */
    OnboardingNarration.Lease audioLease() {
        return new OnboardingNarration.Lease(activeScope, presentationGeneration, resourceGeneration);
    }
    /**
     * Nulling after close means a second call finds nothing to close.
     */
    void stopAudio() {
        if (playback != null) playback.close();
        playback = null;
    }
    /**
     * Clips in this set make the scheduler's gate answer WAIT_FOR_SURFACE.
     */
    final Set<String> layoutDeferred = new HashSet<>();
    int readingBudget;
    OnboardingCaptionControls controls;
    long activeToken;
    String active;
    record PassiveOccurrence(OnboardingScope scope, String clip, Object subject) {}
    final Set<PassiveOccurrence> deferredPassive = new HashSet<>();
    /**
     * Record equality compares all three components, so only an exact scope, clip and subject
     * match counts as deferred.
     */
    boolean deferred(OnboardingScope scope, String clip, Object subject) {
        return deferredPassive.contains(new PassiveOccurrence(scope, clip, subject));
    }
    Object passiveSubject;
    Screen surface;
    String lastPresented;
    OnboardingScope lastPresentedScope;
    OnboardingScope activeScope;
    boolean replayRequested;
    int visibleTicks;
    int interactionWaitTicks;
    boolean rendered;
    boolean waitingForRoleLink;
    boolean waitingForNavigation;
    OnboardingRuntime(ClientRoomSession.Token token) { this.token = token; }

    /**
     * The participant and exposure store are replaced with new objects, not emptied. Audio,
     * caption controls and the active clip are left as they are.
     */
    void clearParticipant() {
        participant = new OnboardingMatchContext();
        anchors.invalidate();
        exposures = new OnboardingExposureStore(this);
        scheduler.clear();
        lastPresented = null;
        lastPresentedScope = null;
        replayRequested = false;
        layoutDeferred.clear();
        deferredPassive.clear();
    }

    /**
     * Unlike clearParticipant, this keeps participant, exposures and both deferral sets, and it
     * also stops audio and hides the caption controls.
     */
    @Override public void close() {
        stopAudio();
        anchors.invalidate();
        scheduler.clear();
        if (controls != null) controls.hide();
        controls = null;
        active = null;
        lastPresented = null;
        replayRequested = false;
    }
}
