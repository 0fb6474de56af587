/*
 * Stores log-scale sampling weights per sampling identity, so all roles in one family share a
 * weight; an unset identity has log weight 0, which is multiplier 1.
 */
package net.dornerex.veiled.game.content.role.roster.calibration;

import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleSamplingIdentity;

/** Role-weight memory expressed as logarithmic weight multipliers. */
public final class RosterRoleWeights {
    private final Map<String, Double> logWeights = new HashMap<>();

    /**
     * Returns the exponential of the log weight; for example, a log weight of about 0.693 gives a
     * multiplier of about 2.
     */
    public double weight(RoleDefinition role) {
        return Math.exp(logWeight(RoleSamplingIdentity.of(role.id())));
    }

    public double logWeight(String identity) {
        return logWeights.getOrDefault(identity, 0d);
    }

    public void setLogWeight(String identity, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Invalid role sampling weight");
        }
        logWeights.put(identity, value);
    }

    /**
     * Returns an immutable copy of the weights; replaceWith clears every current entry before
     * loading the given map.
     */
    Map<String, Double> snapshot() {
        return Map.copyOf(logWeights);
    }

    void replaceWith(Map<String, Double> values) {
        logWeights.clear();
        logWeights.putAll(values);
    }
}
