/*
 * Holds the session's active suppressions in one list. `apply` adds an entry, `blocked` asks
 * whether any entry covers a given ability, and `expire` drops the entries tied to an expiry
 * value.
 */
package net.dornerex.veiled.game.ability;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.status.StatusExpiry;

public final class AbilitySuppressionService {
    private final GameSession session;
    private final List<AbilitySuppression> suppressions = new ArrayList<>();

    public AbilitySuppressionService(GameSession session) {
        this.session = session;
    }

    public void apply(AbilitySuppression suppression) {
        session.player(suppression.target());
        // Records compare by value, so applying an identical suppression twice keeps one entry,
        // though the audit line is still written.
        if (!suppressions.contains(suppression)) suppressions.add(suppression);
        session.audit("ability_suppression", suppression.toString());
    }

    /**
     * True when an entry names this owner and the ability's role generation, its kind matches, and
     * it lists either no instance ids or this instance's id. Entries from another role generation
     * never block.
     */
    public boolean blocked(GamePlayer owner, AbilityInstance ability) {
        return suppressions.stream().anyMatch(suppression -> suppression.target().equals(owner.id())
                && suppression.roleGeneration() == ability.roleGeneration()
                && suppression.kind().matches(ability)
                && (suppression.abilityInstanceIds().isEmpty()
                || suppression.abilityInstanceIds().contains(ability.instanceId())));
    }

    /**
     * Removes every entry whose expiry equals the argument exactly. PERMANENT entries go only if
     * PERMANENT itself is passed.
     */
    public void expire(StatusExpiry expiry) {
        suppressions.removeIf(suppression -> suppression.expiry() == expiry);
    }
}
