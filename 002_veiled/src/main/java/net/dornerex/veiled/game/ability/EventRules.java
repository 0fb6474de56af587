/*
 * Ready-made event predicates that match only events about the ability's owner, plus a lookup
 * returning the default predicate for a trigger.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.player.GamePlayer;

public final class EventRules {
    private EventRules() {}

    public static final EventRule ANY = (session, owner, ability, event) -> true;
    /**
     * Any event other than a death fails the `instanceof` test and yields false, and a death of
     * another player also yields false.
     */
    public static final EventRule OWNER_DEATH = (session, owner, ability, event) ->
            event instanceof GameEvent.PlayerDied death && death.player().equals(owner.id());
    public static final EventRule OWNER_EXECUTION = (session, owner, ability, event) ->
            event instanceof GameEvent.PlayerExecuted resolved && resolved.execution().player().equals(owner.id());
    public static final EventRule OWNER_NOMINATED = (session, owner, ability, event) ->
            event instanceof GameEvent.PlayerNominated nomination && nomination.nominee().equals(owner.id());

    /**
     * Only death, execution, revive and role-change triggers get owner filters. Every other
     * trigger, including ON_NOMINATION and ON_DEATH_BATCH, gets ANY and so matches every event
     * passed in.
     */
    public static EventRule defaultFor(AbilityTrigger trigger) {
        return switch (trigger) {
            case ON_DEATH -> OWNER_DEATH;
            case ON_EXECUTION -> OWNER_EXECUTION;
            // The revive and role-change rules are built as new lambdas on each call rather than
            // shared as constants.
            case ON_REVIVE -> (session, owner, ability, event) ->
                    event instanceof GameEvent.PlayerRevived revived && revived.player().equals(owner.id());
            case ON_ROLE_CHANGE -> (session, owner, ability, event) ->
                    event instanceof GameEvent.RoleChanged changed && changed.player().equals(owner.id());
            default -> ANY;
        };
    }
}
