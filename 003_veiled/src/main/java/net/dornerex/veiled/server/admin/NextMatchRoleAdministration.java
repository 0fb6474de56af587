/*
 * Guards and validates the table of next-match role reservations. The set and clear methods check
 * the server thread and the allocation lock, then validate the player and role against the catalog
 * and the current roster. They invalidate the setup projection only when the table actually
 * changed. validateNextRoleAssignments reports problems with individual pins and, when there are
 * none, asks the roster planner whether the pins fit together. Its result is cached until the
 * roster, the participant list or the table revision changes.
 */
package net.dornerex.veiled.server.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleSamplingIdentity;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.PlayerConnectionCoordinator;
import net.dornerex.veiled.server.WaitingConfigurationCoordinator;
import net.minecraft.server.MinecraftServer;

/**
 * Owns the revisioned next-match reservation table and its validation cache.
 *
 * <p>Mutations require the server thread, are rejected while allocation is locked, and invalidate
 * the setup projection when they change the table.
 */
public final class NextMatchRoleAdministration {
    private final MinecraftServer server;
    private final ContentCatalog content;
    private final RosterPlanner rosterPlanner;
    private final WaitingConfigurationCoordinator configuration;
    private final PlayerConnectionCoordinator connections;
    private final BooleanSupplier locked;
    private final Supplier<GameSession> session;
    private final NextMatchRoleAssignments nextMatchRoles = new NextMatchRoleAssignments();
    /**
     * Inputs of the last validation. Together with pinValidationIssues it forms a one-entry cache.
     */
    private PinValidationInputs pinValidationInputs;

    private record PinValidationInputs(RosterConfiguration configuration, List<UUID> participants, long pinsRevision) {
    }

    private List<ValidationIssue> pinValidationIssues = List.of();

    public NextMatchRoleAdministration(
        MinecraftServer server,
        ContentCatalog content,
        RosterPlanner rosterPlanner,
        WaitingConfigurationCoordinator configuration,
        PlayerConnectionCoordinator connections,
        BooleanSupplier locked,
        Supplier<GameSession> session
    ) {
        this.server = server;
        this.content = content;
        this.rosterPlanner = rosterPlanner;
        this.configuration = configuration;
        this.connections = connections;
        this.locked = locked;
        this.session = session;
    }

    public long revision() {
        return nextMatchRoles.revision();
    }

    public void consume(NextMatchRoleAssignments.Snapshot snapshot) {
        nextMatchRoles.consume(snapshot);
    }

    public boolean nextRoleAssignmentsLocked() {
        return locked.getAsBoolean();
    }

    public NextMatchRoleAssignments.Snapshot nextRoleAssignmentsSnapshot() {
        return nextMatchRoles.snapshot();
    }

    public AdminResult setNextRoleAssignment(UUID player, String roleId) {
        usingServerThread();
        var invalid = AdminResult.Code.INVALID;
        // The lock is checked first, so a locked table reports LOCKED before any other reason.
        if (nextRoleAssignmentsLocked()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "ALLOCATION_LOCKED");
        }
        // A player counts as known if the connection coordinator knows them or the current
        // session, when one exists, contains them.
        if (!connections.isKnownPlayer(player) && (session.get() == null || session.get().findPlayer(player) == null)) {
            return AdminResult.rejected(invalid, "UNKNOWN_PLAYER");
        }
        if (!content.roles().containsKey(roleId)) {
            return AdminResult.rejected(invalid, "UNKNOWN_ROLE");
        }
        // The role must be among the roster's possible roles, not merely present in the catalog.
        if (!configuration.waitingConfig().roster().configuration().possibleRoleIds().contains(roleId)) {
            return AdminResult.rejected(invalid, "RESERVED_ROLE_DISABLED");
        }
        var identity = RoleSamplingIdentity.of(roleId);
        // Two reserved roles may not share a sampling identity. The player's own entry is skipped,
        // so replacing one's own pin with a role of the same identity is allowed.
        if (nextMatchRoles.snapshot().entries().entrySet().stream()
            .anyMatch(entry -> !entry.getKey().equals(player)
                && RoleSamplingIdentity.of(entry.getValue().roleId()).equals(identity))) {
            return AdminResult.rejected(invalid, "DUPLICATE_ROLE_IDENTITY");
        }
        // set returns false when the player already holds this role, and the projection is then
        // left untouched.
        if (!nextMatchRoles.set(player, roleId)) {
            return AdminResult.unchanged("RESERVATION_UNCHANGED");
        }
        configuration.invalidateSetupProjection();
        return AdminResult.applied("RESERVATION_SET");
    }

    public AdminResult clearNextRoleAssignment(UUID player) {
        usingServerThread();
        if (nextRoleAssignmentsLocked()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "ALLOCATION_LOCKED");
        }
        if (!nextMatchRoles.clear(player)) {
            return AdminResult.unchanged("RESERVATION_ABSENT");
        }
        configuration.invalidateSetupProjection();
        return AdminResult.applied("RESERVATION_CLEARED");
    }

    public List<ValidationIssue> validateNextRoleAssignments() {
        var pins = nextRoleAssignmentsSnapshot();
        var participants = List.copyOf(connections.waitingRosterSnapshot().participants());
        var roster = configuration.waitingConfig().roster().configuration();
        var inputs = new PinValidationInputs(roster, participants, pins.revision());
        // A cache hit needs the roster configuration, the participant list and the pin revision to
        // all equal the last inputs. Every table change raises the revision, so a result computed
        // before a mutation is not reused after it.
        if (inputs.equals(pinValidationInputs)) {
            return pinValidationIssues;
        }
        var issues = new ArrayList<ValidationIssue>();
        var identities = new HashSet<String>();
        pins.roleIds().forEach((player, role) -> {
            // Reasons are checked in order, and the first that applies wins. identities grows only
            // for pins that passed the earlier checks. Example: if A→x and B→y are both
            // participants with enabled roles that share one identity, whichever pin is visited
            // second is reported as "duplicate".
            var reason = !participants.contains(player) ? "excluded"
                : !content.roles().containsKey(role) ? "unknown_role"
                : !roster.possibleRoleIds().contains(role) ? "disabled_role"
                : !identities.add(RoleSamplingIdentity.of(role)) ? "duplicate"
                : null;
            if (reason != null) {
                issues.add(new ValidationIssue(IssueSeverity.ERROR, "game.admin_role_assignments." + reason, "adminRoleAssignments", List.of(connections.knownPlayerName(player), role)));
            }
        });
        // The feasibility search runs only when at least one pin exists and every pin is valid on
        // its own.
        if (issues.isEmpty() && !pins.entries().isEmpty()) {
            try {
                // Role IDs are sorted so the planner gets the forced roles in a stable order,
                // whatever the map's iteration order.
                var definitions = pins.roleIds().values().stream().sorted().map(content::role).toList();
                if (rosterPlanner.findWithForcedRoles(roster, participants.size(), definitions).isEmpty()) {
                    issues.add(new ValidationIssue(IssueSeverity.ERROR, "game.admin_role_assignments.infeasible", "adminRoleAssignments"));
                }
            } catch (IllegalArgumentException invalid) {
                issues.add(new ValidationIssue(IssueSeverity.ERROR, "game.admin_role_assignments.infeasible", "adminRoleAssignments"));
            }
        }
        pinValidationInputs = inputs;
        return pinValidationIssues = List.copyOf(issues);
    }

    private void usingServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Administrative mutations require server thread");
        }
    }
}
