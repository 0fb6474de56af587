/*
 * The two kinds of content a queued HUD notice can carry: a single popup text, or a splash title
 * and subtitle tagged with the match phase it came from.
 */
package net.dornerex.veiled.client.hud;

import net.dornerex.veiled.game.MatchPhase;
import net.minecraft.network.chat.Component;

/** Renderable content carried by a managed player notice. */
public sealed interface NoticeContent permits NoticeContent.Popup, NoticeContent.Splash {
    record Popup(Component text) implements NoticeContent {}

    record Splash(Component title, Component subtitle, MatchPhase originPhase)
            implements NoticeContent {}
}
