package net.dornerex.veiled.client.hud;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.network.chat.Component;

/// Payload of a temporary notice.
public sealed interface NoticeContent permits NoticeContent.Popup, NoticeContent.Splash {
    /**
     * Has no origin phase, so phase-change pruning never removes a popup.
     */
    record Popup(Component text) implements NoticeContent {}

    /// Carries the phase that produced the payload, not the client's current local projection.
    record Splash(Component title, Component subtitle, MatchPhase originPhase)
            implements NoticeContent {}
}
