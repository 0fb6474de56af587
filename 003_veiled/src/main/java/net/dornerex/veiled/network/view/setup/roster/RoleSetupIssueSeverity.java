/*
 * Two severities; RosterSetupView counts only ERROR issues against validity.
 */
package net.dornerex.veiled.network.view.setup.roster;

public enum RoleSetupIssueSeverity {
    ERROR,
    WARNING
}
