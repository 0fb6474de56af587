/*
 * Predicate over session, owner, ability and event. `EventRules` supplies the default predicate
 * for each trigger.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.player.GamePlayer;

@FunctionalInterface
public interface EventRule {
    boolean matches(GameSession session, GamePlayer owner, AbilityInstance ability, GameEvent event);
}
