package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.List;

import net.dornerex.veiled.game.mechanics.event.GameEvent;

/// Result of applying a shared set of resolved ability effects.
public record EffectApplicationResult(List<GameEvent> producedEvents) {
    /**
     * Copies into an immutable list. A null list or a null event throws.
     */
    public EffectApplicationResult {
        producedEvents = List.copyOf(producedEvents);
    }
}
