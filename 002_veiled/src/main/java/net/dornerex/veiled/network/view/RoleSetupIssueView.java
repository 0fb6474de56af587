/*
 * A setup issue with its severity, code and arguments, the arguments kept as an unmodifiable copy.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

public record RoleSetupIssueView(RoleSetupIssueSeverity severity, String code, List<String> arguments) {
    public RoleSetupIssueView { arguments = List.copyOf(arguments); }
}
