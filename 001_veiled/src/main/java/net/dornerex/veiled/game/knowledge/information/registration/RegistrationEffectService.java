/*
 * Finds the override fact that is in force right now for a subject and purpose, among all facts in
 * the session ledger. It scans the whole timeline on every call and reads the current round and
 * players live. The result can therefore change as rounds advance or as players' role generations
 * change, even though nothing is cached.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.session.state.GameSession;

public final class RegistrationEffectService {
    private final GameSession session;

    public RegistrationEffectService(GameSession session) {
        this.session = session;
    }

    /**
     * Returns empty when no fact matches. Seat index is negated, so under max a source in seat 1
     * outranks one in seat 4 at equal precedence.
     */
    public Optional<AppliedRegistrationOverride> override(UUID subject, RegistrationPurpose purpose) {
        return session.ledger().timeline().stream()
                .filter(fact -> fact.value() instanceof AppliedRegistrationOverride)
                .filter(fact -> {
                    AppliedRegistrationOverride effect =
                            (AppliedRegistrationOverride) fact.value();
                    // Round bounds are inclusive, so fromRound 3 and throughRound 5 cover rounds
                    // 3, 4 and 5. A non-null ownerRoleGeneration lapses once the source player's
                    // roleGeneration no longer equals it.
                    return effect.subject().equals(subject)
                            && effect.purpose() == purpose
                            && effect.fromRound() <= session.round()
                            && session.round() <= effect.throughRound()
                            && (effect.ownerRoleGeneration() == null
                            || session.player(effect.source()).roleGeneration()
                            == effect.ownerRoleGeneration());
                })
                // Highest precedence wins; ties go to the lower seat, then to the later fact.
                .max(Comparator
                        .comparingInt(  (RecordedFact fact) -> (
                                (AppliedRegistrationOverride) fact.value()).precedence())
                        .thenComparingInt(fact -> -session.player((
                                        (AppliedRegistrationOverride) fact.value()).source())
                                .seatIndex())
                        .thenComparingLong(RecordedFact::id))
                .map(fact -> (AppliedRegistrationOverride) fact.value());
    }
}
