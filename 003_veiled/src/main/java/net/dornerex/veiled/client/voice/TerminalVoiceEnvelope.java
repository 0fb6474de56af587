/*
 * Holds the per-packet settings for the terminal voice mix: a gain and a one-pole filter
 * coefficient for the source signal, and another pair for the target signal, where a coefficient
 * of 1 leaves audio unfiltered. resolve builds these from the acoustic mix, the speaker's render
 * parameters and the spatial settings, and TerminalVoiceFilter applies them sample by sample.
 */
package net.dornerex.veiled.client.voice;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceListeningState;

record TerminalVoiceEnvelope(double sourceGain,
                             double targetGain,
                             double sourceAlpha,
                             double targetAlpha) {
    static TerminalVoiceEnvelope resolve(final AcousticVoiceMix mix,
                                         final VoiceRenderParameters parameters,
                                         final VoiceSpatialSettings settings,
                                         final boolean directional) {
        // With no mix, both gains are zero, so the filter outputs silence.
        if (mix == null) return new TerminalVoiceEnvelope(0, 0, 1, 1);
        double source = mix.sourceGain();
        double sourceAlpha = 1;
        final boolean observer = ClientVoiceListeningState.profile()
                == AcousticListeningProfile.OBSERVER;
        // Example: an observer with progress 0.25 and closedPortalGain 0.4 gets the source capped
        // at 0.75 × 0.4 = 0.3 and low-passed.
        if (observer
                && (parameters == null || parameters.portalCrossed())) {
            source = Math.min(source,
                    (1 - mix.progress()) * settings.closedPortalGain());
            sourceAlpha = settings.lowPassAlpha();
        }
        if (directional && settings.enabled() && parameters != null) {
            source *= Math.clamp(parameters.directionalGain(), 0, 1);
            // Transmission loss applies only to participants; observers get the directional factor
            // alone.
            if (!observer) {
                source *= Math.clamp(parameters.transmissionGain(), 0, 1);
            }
        }
        // Example: clear 10, outer 30, target 20 gives (20−10)/(30−10) = 0.5; with farLowPassAlpha
        // 0.2 the target alpha is 1 − 0.5 × 0.8 = 0.6. A negative target cost counts as fully far.
        final double distance = mix.targetCost() < 0 ? 1 : Math.clamp(
                (double) (mix.targetCost() - mix.clearCost())
                        / (mix.outerCost() - mix.clearCost()), 0, 1);
        return new TerminalVoiceEnvelope(source, mix.targetGain(),
                sourceAlpha, 1 - distance * (1 - mix.farLowPassAlpha()));
    }

    double gain() { return sourceGain + targetGain; }
}
