/*
 * Turns a batch of deaths into events: one DeathsFinalized first, then one PlayerDied for each
 * record, in input order.
 */
package net.dornerex.veiled.game.event;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.death.DeathRecord;

public final class GameEvents {
    private GameEvents() {
    }

    public static List<GameEvent> forDeaths(List<DeathRecord> deaths) {
        // An empty input returns an empty list because DeathsFinalized rejects an empty batch.
        if (deaths.isEmpty()) {
            return List.of();
        }
        List<GameEvent> events = new ArrayList<>(deaths.size() + 1);
        events.add(new GameEvent.DeathsFinalized(deaths));
        for (DeathRecord death : deaths) {
            events.add(new GameEvent.PlayerDied(death));
        }
        return List.copyOf(events);
    }
}
