/*
 * Bundles the inputs for one resolution: the game session, the ability instance, the triggering
 * event, a registration query scope opened for an observer, and whether information is unreliable.
 * Every constructor funnels into the five-argument one, which opens the query scope at
 * construction, so each context owns its own scope. player() looks players up through the session.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.information.registration.RegistrationQueryScope;
import net.dornerex.veiled.game.player.GamePlayer;

public final class ResolutionContext {
    private final GameSession session;
    private final AbilityInstance ability;
    private final GameEvent event;
    private final RegistrationQueryScope registration;
    private final boolean unreliableInformation;

    /**
     * Ability, event and observer are null here, so ability() and event() can return null.
     */
    public ResolutionContext(GameSession session) { this(session, null, null, null, false); }

    public ResolutionContext(GameSession session, AbilityInstance ability, GameEvent event) {
        this(session, ability, event, null, false);
    }

    public ResolutionContext(GameSession session, AbilityInstance ability, GameEvent event, UUID observer) { this(session, ability, event, observer, false); }

    public ResolutionContext(GameSession session, AbilityInstance ability, GameEvent event, UUID observer, boolean unreliableInformation) {
        // session must be non-null because the registration scope is opened from it here; observer
        // may be null, as the shorter constructors pass.
        this.session=session; this.ability=ability; this.event=event; registration=session.registration().beginQuery(observer); this.unreliableInformation=unreliableInformation;
    }

    public GameSession session() { return session; }

    public AbilityInstance ability() { return ability; }

    public GameEvent event() { return event; }

    public RegistrationQueryScope registration() { return registration; }

    public boolean unreliableInformation() { return unreliableInformation; }

    public GamePlayer player(UUID id) { return session.player(id); }
}
