/*
 * One rule owned by a role, with its arguments held as an unmodifiable copy.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

public record PublicRoleRuleView(String ownerRoleId, String ruleId, List<PublicRuleArgumentView> arguments) {
    public PublicRoleRuleView { arguments = List.copyOf(arguments); }
}
