/*
 * Turns a game view and one knowledge entry into display text; KnowledgePresentations keeps these
 * per source.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface KnowledgePresentation {
    Component render(PlayerGameView game, KnowledgeView knowledge);
}
