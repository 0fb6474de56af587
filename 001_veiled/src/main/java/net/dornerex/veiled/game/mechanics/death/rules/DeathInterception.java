/*
 * Closed set of outcomes an interceptor can return for a death request; being sealed, callers can
 * switch exhaustively over these six records.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.schedule.ScheduledDeath;

public sealed interface DeathInterception {
    record Unchanged(DeathRequest request) implements DeathInterception {}
    record Cancelled() implements DeathInterception {}
    record Protected() implements DeathInterception { }
    record Redirected(DeathRequest request) implements DeathInterception { }
    record PreventedFirst(DeathRequest remainder) implements DeathInterception { }
    /**
     * The only variant holding both a scheduled death and a remaining request.
     */
    record Deferred(ScheduledDeath commitment, DeathRequest remainder) implements DeathInterception { }
}
