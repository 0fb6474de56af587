/*
 * Describes one synergy problem for a role and builds a message code from its mechanic, kind and
 * certainty.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.List;
import java.util.Locale;

/**
 * A synergy issue affecting one role.
 *
 * <p>The affected role is always the first argument.</p>
 */
public record RoleSynergyIssue(
        String roleId,
        String mechanicId,
        RoleSynergyKind kind,
        SynergyCertainty certainty,
        List<String> arguments
) {
    public RoleSynergyIssue(
            final String roleId,
            final String mechanicId,
            final RoleSynergyKind kind,
            final SynergyCertainty certainty,
            List<String> arguments
    ) {
        // The arguments are copied before they are checked, so later changes to the caller's list
        // cannot break the rule that the role id comes first; an empty list is rejected.
        arguments = List.copyOf(arguments);
        if (arguments.isEmpty() || !arguments.getFirst().equals(roleId)) {
            throw new IllegalArgumentException("The affected role must be the first argument");
        }
        this.roleId = roleId;
        this.mechanicId = mechanicId;
        this.kind = kind;
        this.certainty = certainty;
        this.arguments = arguments;
    }

    public RoleSynergyIssue(
            final String roleId,
            final String mechanicId,
            final RoleSynergyKind kind,
            final SynergyCertainty certainty
    ) {
        // Supplies the role id as the only argument, which satisfies the first-argument check.
        this(roleId, mechanicId, kind, certainty, List.of(roleId));
    }

    public String code() {
        // For example, mechanic vote with kind PARTIALLY_IMPAIRED gives
        // roster.synergy.vote.partially_impaired followed by the lower-cased certainty name.
        return "roster.synergy." + mechanicId + "." + kind.name().toLowerCase(Locale.ROOT) + "."
                + certainty.name().toLowerCase(Locale.ROOT);
    }
}
