/*
 * Gates player actions on the match before forwarding them to the session. Every action first
 * calls requireSession, which reads the session fresh from the supplier. It then checks, in order,
 * that a session exists, that it is neither finished nor terminating, that its match id equals the
 * caller's, and that it is healthy. The first failed check throws a GameRuleException with its
 * code.
 */
package net.dornerex.veiled.server.match;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;

public final class MatchActionAdmission {
    private final Supplier<GameSession> session;
    private final Predicate<GameSession> terminating;
    private final Predicate<GameSession> healthy;
    public MatchActionAdmission(Supplier<GameSession> session, Predicate<GameSession> terminating, Predicate<GameSession> healthy) { this.session = session; this.terminating = terminating; this.healthy = healthy; }
    /**
     * The order decides which code wins. For example, a finished session for a different match
     * reports MATCH_TERMINATING, not STALE_MATCH.
     */
    private GameSession requireSession(UUID expected) { GameSession current = session.get(); if (current == null) throw new GameRuleException("NO_ACTIVE_GAME"); if (current.finished() || terminating.test(current)) throw new GameRuleException("MATCH_TERMINATING"); if (!current.matchId().value().equals(expected)) throw new GameRuleException("STALE_MATCH"); if (!healthy.test(current)) throw new GameRuleException("MATCH_FAULTED"); return current; }
    public void nominate(UUID match, UUID actor, UUID target) { requireSession(match).nominate(actor, target); }
    public void callEarlyEnd(UUID match, UUID actor) { requireSession(match).callEarlyEnd(actor); }
    public void selectAbility(UUID match, UUID actor, UUID abilityId, AbilityTarget target) { requireSession(match).selectAbility(actor, abilityId, target); }
    /**
     * Maps onto the session's clearNightDecision.
     */
    public void clearAbilityDecision(UUID match, UUID actor, UUID abilityId) { requireSession(match).clearNightDecision(actor, abilityId); }
    public void passAbility(UUID match, UUID actor, UUID abilityId) { requireSession(match).passAbility(actor, abilityId); }
    public void answerPrompt(UUID match, UUID actor, UUID promptId, AbilityTarget target) { requireSession(match).answerPrompt(actor, promptId, target); }
    public void skipPrompt(UUID match, UUID actor, UUID promptId) { requireSession(match).skipPrompt(actor, promptId); }
}
