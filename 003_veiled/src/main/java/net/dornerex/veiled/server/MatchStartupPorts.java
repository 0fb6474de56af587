/*
 * Adapts the services that a match start depends on into four ports. Setup reports whether
 * storage, the roster, configuration or map hosting is blocking. Roster exposes the waiting
 * players plus the role, content and synergy tools used for allocation. Workspaces reports
 * map-preview and editor activity, and Output carries performance data and the ended-match record.
 * Most methods forward one call or return a captured service unchanged, and the Workspaces methods
 * reduce preview collections to emptiness checks. No state lives in the adapters, so each answer
 * reflects the services at the moment it is asked.
 */
package net.dornerex.veiled.server;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.search.RosterAllocator;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.server.admin.NextMatchRoleAdministration;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;
import net.dornerex.veiled.server.runtime.RuntimeDiagnostics;
import net.dornerex.veiled.server.setup.WaitingRoster;

/// Figure-to-engine adapters for match startup.
final class MatchStartupPorts {
    /**
     * Answers whether something still blocks a start, and gives access to the waiting
     * configuration coordinator itself.
     */
    interface Setup {
        WaitingConfigurationCoordinator configuration();
        boolean storageBusy();
        boolean saving();
    }

    /**
     * Mixes live queries on the connection coordinator with accessors that return the same
     * captured service instance on every call.
     */
    interface Roster {
        void resetHands();
        int roomSize();
        WaitingRoster.Snapshot requestedSnapshot();
        void ensureParticipationEvidence();
        List<String> participationEvidenceIssues(List<UUID> participants);
        WaitingRoster.Snapshot snapshot();
        NextMatchRoleAdministration roles();
        RosterAllocator allocator();
        ContentCatalog content();
        RoleSynergyValidator synergy();
    }

    /**
     * Each probe answers true while the matching preview collection is non-empty or the map-admin
     * or editor service reports activity.
     */
    interface Workspaces {
        boolean previewPending();
        boolean previewActive();
        boolean previewCleanup();
        boolean editorActive();
        boolean editorRegistered();
        boolean editorCleanup();
        boolean editorPreparing();
    }

    interface Output {
        PerformanceRegistry performance();
        void ended(UUID match);
    }

    record Ports(
        Setup setup,
        Roster roster,
        Workspaces workspaces,
        Output output
    ) {}

    private MatchStartupPorts() {}

    /**
     * hostedMaps is the only parameter tested for null, so it may be absent; every other service
     * is dereferenced unchecked when its port method runs.
     */
    static Ports assemble(
        WaitingConfigurationCoordinator configuration,
        MapStorageCoordinator storage,
        HostedMapService hostedMaps,
        PlayerConnectionCoordinator connections,
        NextMatchRoleAdministration roles,
        RosterAllocator allocator,
        ContentCatalog content,
        RoleSynergyValidator synergy,
        MapPreviewCoordinator previews,
        MapAdministrationService mapAdmin,
        MapEditorWorldController editorWorlds,
        RuntimeDiagnostics diagnostics,
        MatchClientLifecyclePublisher lifecycle
    ) {
        return new Ports(
            new Setup() {
                @Override public WaitingConfigurationCoordinator configuration() {
                    return configuration;
                }

                @Override public boolean storageBusy() {
                    return storage.busy();
                }

                @Override
                public boolean saving() {
                    // True if any of three blockers holds. Because && binds tighter than ||, a
                    // null hostedMaps makes the last term false without calling startBlocked. For
                    // example, with rosterSaving false, blocked false and hostedMaps null, the
                    // result is false.
                    return connections.rosterSaving()
                        || configuration.blocked()
                        || hostedMaps != null && hostedMaps.startBlocked();
                }
            },
            new Roster() {
                @Override public void resetHands() {
                    connections.resetHands();
                }

                @Override public int roomSize() {
                    // Room size counts the waiting player statuses, not roster entries.
                    return connections.waitingPlayerStatuses().size();
                }

                @Override public WaitingRoster.Snapshot requestedSnapshot() {
                    // Reads the requested roster snapshot, which is a separate coordinator call
                    // from the waiting snapshot that snapshot() returns.
                    return connections.requestedRosterSnapshot();
                }

                @Override public void ensureParticipationEvidence() {
                    // Establishing evidence and listing its issues are separate calls, so callers
                    // decide when evidence is ensured before asking which participants have
                    // issues.
                    connections.ensureParticipationEvidence();
                }

                @Override
                public List<String> participationEvidenceIssues(List<UUID> participants) {
                    return connections.participationEvidenceIssues(participants);
                }

                @Override public WaitingRoster.Snapshot snapshot() {
                    return connections.waitingRosterSnapshot();
                }

                @Override public NextMatchRoleAdministration roles() {
                    return roles;
                }

                @Override public RosterAllocator allocator() {
                    return allocator;
                }

                @Override public ContentCatalog content() {
                    return content;
                }

                @Override public RoleSynergyValidator synergy() {
                    return synergy;
                }
            },
            new Workspaces() {
                @Override public boolean previewPending() {
                    // Reads the coordinator's pendingPreviews field directly; the next two methods
                    // do the same with mapPreviews and deferredPreviewCleanup.
                    return !previews.pendingPreviews.isEmpty();
                }

                @Override public boolean previewActive() {
                    return !previews.mapPreviews.isEmpty();
                }

                @Override public boolean previewCleanup() {
                    return !previews.deferredPreviewCleanup.isEmpty();
                }

                @Override public boolean editorActive() {
                    // Checks map-admin sessions across all players, unlike the per-player
                    // workspace check used for observer admission.
                    return mapAdmin.hasActiveSessions();
                }

                @Override public boolean editorRegistered() {
                    return editorWorlds.hasRegisteredRuntimes();
                }

                @Override public boolean editorCleanup() {
                    return editorWorlds.hasDeferredCleanup();
                }

                @Override public boolean editorPreparing() {
                    return editorWorlds.hasPendingPreparation();
                }
            },
            new Output() {
                @Override public PerformanceRegistry performance() {
                    return diagnostics.performance();
                }

                @Override public void ended(UUID match) {
                    // Records the ended match id with the lifecycle publisher, the same call that
                    // MatchShutdownPorts makes from recordEnded.
                    lifecycle.recordEndedMatch(match);
                }
            }
        );
    }
}
