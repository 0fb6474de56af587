/*
 * A roster setup issue: a severity, a code with its arguments, and the public ids of the roles it
 * concerns.
 */
package net.dornerex.veiled.network.view.setup.roster;

import java.util.List;

public record RoleSetupIssueView(
        RoleSetupIssueSeverity severity,
        String code,
        List<String> arguments,
        List<String> affectedPublicRoleIds
) {
    /**
     * Short form for an issue that names no particular role.
     */
    public RoleSetupIssueView(RoleSetupIssueSeverity severity, String code, List<String> arguments) {
        this(severity, code, arguments, List.of());
    }

    public RoleSetupIssueView {
        arguments = List.copyOf(arguments);
        // Removes duplicates and sorts, so the same ids compare equal whatever the input order;
        // for example, [b, a, b] becomes [a, b].
        affectedPublicRoleIds =
                affectedPublicRoleIds.stream().distinct().sorted().toList();
    }
}
