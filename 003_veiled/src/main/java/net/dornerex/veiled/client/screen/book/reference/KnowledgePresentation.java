/*
 * Single-method contract for turning one knowledge entry of a player's game view into displayable
 * Book text.
 */
package net.dornerex.veiled.client.screen.book.reference;

import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.minecraft.network.chat.Component;

/** Renders one knowledge entry as Book text. */
@FunctionalInterface
public interface KnowledgePresentation {
    Component render(PlayerGameView game, KnowledgeView knowledge);
}
