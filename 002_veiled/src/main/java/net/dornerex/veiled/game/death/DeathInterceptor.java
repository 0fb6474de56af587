/*
 * One step of death interception; interceptors run by ascending order(), then owner seat, then
 * binding id.
 */
package net.dornerex.veiled.game.death;

@FunctionalInterface
public interface DeathInterceptor {
    DeathInterception intercept(DeathInterceptionContext context, DeathRequest request);

    default int order() {
        return 0;
    }
}
