package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;
import net.dornerex.veiled.game.session.state.GameSession;

/// Contains Twin win rules. It owns the rule that keeps Evil Twin from winning while the paired Good Twin is alive.
public final class TwinRules {
    private TwinRules() {
    }

    /// Models the paired Good Twin and Evil Twin.
    public record TwinPair(UUID good, UUID evil) implements HistoryFact {
    }

    /// Blocks Evil Twin victory while both paired Twins are alive and still hold their Twin roles.
    public static List<WinBlocker> blockers(GameSession session) {
        var result = new ArrayList<WinBlocker>();
        for (var pair : session.ledger().factValues(TwinPair.class)) {
            var good = session.player(pair.good());
            var evil = session.player(pair.evil());
            // Both roles are checked by definition id, so a pair where either Twin has changed
            // role no longer blocks, even while both are alive.
            if (good.alive()
                    && evil.alive()
                    && good.role().definition().id().equals("good_twin")
                    && evil.role().definition().id().equals("evil_twin")) {
                // The blocker is attributed to the Evil Twin, using its current definition and
                // functional ids.
                result.add(new WinBlocker("twin_veto", evil.id(), evil.role().definition().id(), evil.role().functionalDefinition().id(), Set.of(), true, HistoricalIdentity.from(evil)));
            }
        }
        // Returns an unmodifiable copy. The list is empty when no pair qualifies.
        return List.copyOf(result);
    }
}
