/*
 * Decides whether a deployment applies, given a managed-private flag, a dedicated flag and the
 * enrollment state of the ownership.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

enum DeploymentApplicability {
    APPLICABLE,
    NOT_APPLICABLE;

    static DeploymentApplicability resolve(
            boolean managedPrivate,
            boolean dedicated,
            PrimaryLobbyOwnership.Enrollment enrollment
    ) {
        // Managed-private or decommissioned is checked first and always wins. Otherwise only
        // dedicated or enrolled applies, so a non-dedicated, non-enrolled case gives
        // NOT_APPLICABLE.
        if (managedPrivate
                || enrollment == PrimaryLobbyOwnership.Enrollment.DECOMMISSIONED) {
            return NOT_APPLICABLE;
        }
        return dedicated || enrollment == PrimaryLobbyOwnership.Enrollment.ENROLLED
                ? APPLICABLE
                : NOT_APPLICABLE;
    }
}
