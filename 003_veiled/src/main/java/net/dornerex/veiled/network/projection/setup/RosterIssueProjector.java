/*
 * Turns one roster validation issue into an error-severity setup issue view, carrying its code and
 * arguments unchanged.
 */
package net.dornerex.veiled.network.projection.setup;

import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;

/** Translates roster validation issues into error-severity setup issue views. */
public final class RosterIssueProjector {
    private RosterIssueProjector() {
    }

    public static RoleSetupIssueView project(final RosterConfigurationValidator.Issue issue) {
        // Subject role ids are mapped to public role ids, then de-duplicated and sorted, so two
        // variants of one family collapse into a single entry.
        return new RoleSetupIssueView(RoleSetupIssueSeverity.ERROR, issue.code(), issue.arguments(), issue.subject().roleIds().stream().map(RoleFamilies::publicRoleId).distinct().sorted().toList());
    }
}
