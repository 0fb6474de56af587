/*
 * Per-rule hook that builds evidence fields for a win claim from the ledger timeline, given the
 * contribution already gathered from committed effects.
 */
package net.dornerex.veiled.game.mechanics.win.evidence;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.session.state.GameSession;

@FunctionalInterface
public interface WinEvidenceProvider {
    Contribution evidence(Context context);

    record Context(
            GameSession session,
            WinClaim claim,
            List<RecordedFact<?>> facts,
            Contribution committed
    ) {
    }

    record Contribution(
            UUID target,
            String namedRole,
            Long quantity,
            List<Long> supportingFacts
    ) {
        /**
         * Copies the supporting facts into an unmodifiable list, so later edits to the caller's
         * list don't reach the record; a null list or element throws.
         */
        public Contribution {
            supportingFacts = List.copyOf(supportingFacts);
        }
    }
}
