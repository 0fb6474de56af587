/*
 * Bundles a revision number with the public roster: the base roster, role id lists, public role
 * rules and role views.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

/** Public, immutable roster reference. */
public record BookReferenceView(
        long revision,
        RosterConfigurationView baseRoster,
        List<String> availableRoleIds,
        List<String> guaranteedRoleIds,
        List<PublicRoleRuleView> publicRoleRules,
        List<RolePublicView> roles) {
    public BookReferenceView {
        // Every list is copied unmodifiable, so caller changes don't reach the view; a null list
        // or null element throws.
        availableRoleIds = List.copyOf(availableRoleIds);
        guaranteedRoleIds = List.copyOf(guaranteedRoleIds);
        publicRoleRules = List.copyOf(publicRoleRules);
        roles = List.copyOf(roles);
    }
}
