/*
 * History fact that a protection rule stopped the execution of victim by source; the short
 * constructor leaves both historical identities null.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;

public record ExecutionProtectionPrevented(UUID victim, UUID source, String ruleId,
        HistoricalIdentity sourceIdentity, HistoricalIdentity victimIdentity) implements HistoryFact {
    public ExecutionProtectionPrevented(UUID victim, UUID source, String ruleId) { this(victim, source, ruleId, null, null); }
}
