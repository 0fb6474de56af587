/*
 * Picks the phase label shown to observers. A failed or in-progress resolution overrides the match
 * phase, and the failure label carries the incident id. Three phases have observer-specific keys,
 * and every other phase is delegated to MatchPhaseText together with the meeting state.
 */
package net.dornerex.veiled.client.observer;

import net.dornerex.veiled.client.presentation.MatchPhaseText;
import net.dornerex.veiled.game.mechanics.resolution.PublicResolutionProgress;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.network.chat.Component;

public final class ObserverPhaseText {
    private ObserverPhaseText() {}

    public static Component label(PublicMatchView view) {
        // Failure is checked before processing, so a failed resolution always shows its incident
        // id whatever the phase.
        if (view.progress().state() == PublicResolutionProgress.State.FAILED) {
            return Component.translatable(
                    "hud.veiled.resolution.failed",
                    view.progress().incidentId().toString()
            );
        }
        if (view.progress().state() == PublicResolutionProgress.State.PROCESSING) {
            return Component.translatable("hud.veiled.resolution.processing");
        }
        return switch (view.phase()) {
            case STARTING -> Component.translatable("hud.veiled.observe.phase.starting");
            case NIGHT_SELECTION -> Component.translatable("hud.veiled.observe.phase.night_selection");
            case NIGHT_RESOLUTION -> Component.translatable("hud.veiled.observe.phase.night_resolution");
            // Every other phase takes the shared match wording, which also depends on the meeting
            // state.
            default -> MatchPhaseText.text(view.phase(), view.meeting().state());
        };
    }
}
