/*
 * Supplies shared EventRule predicates that tie a game event to an ability's owner. Each
 * owner-bound rule first pattern-matches the event's type and then compares the player id it
 * carries with owner.id(), so events of another type or about another player yield false.
 * defaultFor picks one of these rules for each trigger.
 */
package net.dornerex.veiled.game.mechanics.ability.event;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class EventRules {
    private EventRules() {}

    /**
     * Ignores all four arguments and matches every event, even ones unrelated to the owner.
     */
    public static final EventRule ANY = (session, owner, ability, event) -> true;

    public static final EventRule OWNER_DEATH = (session, owner, ability, event) ->
        event instanceof GameEvent.PlayerDied died && died.player().equals(owner.id());

    /**
     * The executed player is read from the nested execution record rather than from the event
     * itself.
     */
    public static final EventRule OWNER_EXECUTION = (session, owner, ability, event) ->
        event instanceof GameEvent.PlayerExecuted executed && executed.execution().player().equals(owner.id());

    /**
     * defaultFor never returns this rule, because ON_NOMINATION falls to ANY there.
     */
    public static final EventRule OWNER_NOMINATED = (session, owner, ability, event) ->
        event instanceof GameEvent.PlayerNominated nominated && nominated.nominee().equals(owner.id());

    /** Default rule for a trigger; owner-bound for death, execution, revive and role change, otherwise {@link #ANY}. */
    public static EventRule defaultFor(AbilityTrigger trigger) {
        return switch (trigger) {
            case ON_DEATH -> OWNER_DEATH;
            case ON_EXECUTION -> OWNER_EXECUTION;
            // Revive and role change build a new lambda on each call, while death and execution
            // return the shared constants.
            case ON_REVIVE -> (session, owner, ability, event) ->
                event instanceof GameEvent.PlayerRevived revived && revived.player().equals(owner.id());
            case ON_ROLE_CHANGE -> (session, owner, ability, event) ->
                event instanceof GameEvent.RoleChanged changed && changed.player().equals(owner.id());
            // All remaining triggers, including ON_DEATH_BATCH and ON_NOMINATION, get ANY and so
            // match any event.
            default -> ANY;
        };
    }
}
