/*
 * A publicly shown rule of a role: the id of the role that owns it, the rule id and its named
 * arguments.
 */
package net.dornerex.veiled.game.content.description;

import java.util.List;
import java.util.Objects;

public record PublicRoleRule(
        String ownerRoleId,
        String ruleId,
        List<PublicRuleArgument> arguments
) {
    public PublicRoleRule {
        Objects.requireNonNull(ownerRoleId);
        Objects.requireNonNull(ruleId);
        // Stores an unmodifiable copy of the arguments, so later changes to the caller's list do
        // not affect the record.
        arguments = List.copyOf(arguments);
    }
}
