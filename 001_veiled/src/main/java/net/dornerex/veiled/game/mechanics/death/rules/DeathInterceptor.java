package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;

@FunctionalInterface
public interface DeathInterceptor {
    /// Decides whether the request proceeds unchanged, is cancelled, protected, redirected,
    /// deferred, or has its first death prevented.
    DeathInterception intercept(DeathInterceptionContext context, DeathRequest request);
    /**
     * Ordering key among interceptors. Every interceptor that does not override it shares 0.
     */
    default int order() { return 0; }
}
