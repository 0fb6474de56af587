package net.dornerex.veiled.game.content.role.roster.model;

import java.util.Set;

/**
 * Roles responsible for a feasibility issue. Empty means the whole configuration.
 */
public record RosterIssueSubject(Set<String> roleIds) {
    public RosterIssueSubject {
        // Immutable copy. A null set or null element throws.
        roleIds = Set.copyOf(roleIds);
    }

    public static RosterIssueSubject configuration() {
        return new RosterIssueSubject(Set.of());
    }

    public static RosterIssueSubject role(String roleId) {
        // role(null) throws, because Set.of rejects nulls.
        return new RosterIssueSubject(Set.of(roleId));
    }
}
