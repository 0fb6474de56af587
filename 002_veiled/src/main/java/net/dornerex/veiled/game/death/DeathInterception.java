/*
 * Closed set of interceptor outcomes: keep the request, cancel the death, or replace it with a
 * request that may name another victim. Switches over it need no default.
 */
package net.dornerex.veiled.game.death;

public sealed interface DeathInterception
        permits DeathInterception.Unchanged, DeathInterception.Cancelled,
        DeathInterception.Redirected {
    record Unchanged(DeathRequest request) implements DeathInterception {
    }

    record Cancelled() implements DeathInterception {
    }

    record Redirected(DeathRequest request) implements DeathInterception {
    }
}
