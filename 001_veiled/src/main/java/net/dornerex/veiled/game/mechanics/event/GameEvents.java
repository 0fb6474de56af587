/*
 * Builds the events for one death batch: a single DeathsFinalized first, then one PlayerDied per
 * record in the given order. An empty batch yields no events, so DeathsFinalized's non-empty check
 * is never hit.
 */
package net.dornerex.veiled.game.mechanics.event;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;

public final class GameEvents {

    private GameEvents() {}

    public static List<GameEvent> forDeaths(List<DeathRecord> deaths) {
        if (deaths.isEmpty()) {
            return List.of();
        }
        var events = new ArrayList<GameEvent>(deaths.size() + 1);
        events.add(new GameEvent.DeathsFinalized(deaths));
        for (var death : deaths) {
            events.add(new GameEvent.PlayerDied(death));
        }
        return List.copyOf(events);
    }
}
