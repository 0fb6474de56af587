/*
 * Carries the game events produced by applying an effect, held as an unmodifiable copy of the
 * given list.
 */
package net.dornerex.veiled.game.action;

import java.util.List;

import net.dornerex.veiled.game.event.GameEvent;

public record EffectApplicationResult(List<GameEvent> producedEvents) {
    public EffectApplicationResult {
        producedEvents = List.copyOf(producedEvents);
    }
}
