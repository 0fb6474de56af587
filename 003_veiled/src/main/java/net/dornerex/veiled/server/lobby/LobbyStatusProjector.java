/*
 * Turns server-side lobby state into the network view records sent to one viewing player. `view`
 * maps the availability's destination and lifecycle enums one-to-one onto view enums and works out
 * the player's tutorial admission. It adds an admin view only when the viewer passes the
 * administration permission check, and that view draws on the coordinator, the administration
 * assessment and release administration. Server-side values that may be null or empty become
 * Optional fields, so the view carries no nulls for them.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.network.view.setup.room.LobbyDiagnosticView;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.dornerex.veiled.tutorial.TutorialOrchestrator;
import net.minecraft.server.level.ServerPlayer;

public final class LobbyStatusProjector {
    private final PublicLobbyCoordinator lobby;
    private final LobbyAdministrationService administration;
    private final TutorialOrchestrator tutorials;
    private final LobbyReleaseAdministration releases;

    public LobbyStatusProjector(PublicLobbyCoordinator lobby, LobbyAdministrationService administration,
                                TutorialOrchestrator tutorials, LobbyReleaseAdministration releases) {
        this.lobby = lobby;
        this.administration = administration;
        this.tutorials = tutorials;
        this.releases = releases;
    }

    public LobbyStatusView view(ServerPlayer viewer, LobbyAvailability availability) {
        var destination = switch (availability.destination()) {
            case RECOVERY -> LobbyStatusView.Destination.RECOVERY;
            case PUBLIC_LOBBY -> LobbyStatusView.Destination.PUBLIC_LOBBY;
            case FALLBACK -> LobbyStatusView.Destination.FALLBACK;
            case UNAVAILABLE -> LobbyStatusView.Destination.UNAVAILABLE;
        };
        var status = availability.status();
        var lifecycle = switch (status.lifecycle()) {
            case DISABLED -> LobbyStatusView.Lifecycle.DISABLED;
            case PREPARING -> LobbyStatusView.Lifecycle.PREPARING;
            case READY -> LobbyStatusView.Lifecycle.READY;
            case CLEANING -> LobbyStatusView.Lifecycle.CLEANING;
            case RETRY_WAIT -> LobbyStatusView.Lifecycle.RETRY_WAIT;
            case RECOVERY_REQUIRED -> LobbyStatusView.Lifecycle.RECOVERY_REQUIRED;
            case STOPPING -> LobbyStatusView.Lifecycle.STOPPING;
            case STOPPED -> LobbyStatusView.Lifecycle.STOPPED;
        };
        // For viewers without administration rights the admin part is empty, and neither
        // `adminView` nor `administration.assess()` is called at all.
        var admin = VeiledPermissions.canAdminister(viewer.createCommandSourceStack())
                ? Optional.of(adminView(status))
                : Optional.<LobbyAdminView>empty();
        return new LobbyStatusView(
                destination,
                lifecycle,
                status.generation(),
                tutorialAdmission(viewer),
                admin
        );
    }

    private LobbyStatusView.TutorialAdmission tutorialAdmission(ServerPlayer viewer) {
        // With the public lobby disabled, tutorial progress gates nothing, so the result is
        // NOT_REQUIRED without asking the tutorial orchestrator.
        if (!lobby.enabled()) {
            return LobbyStatusView.TutorialAdmission.NOT_REQUIRED;
        }
        var player = viewer.getUUID();
        return switch (tutorials.status(player)) {
            case LOADING -> LobbyStatusView.TutorialAdmission.LOADING;
            case WRITING -> LobbyStatusView.TutorialAdmission.WRITING;
            case STORAGE_UNAVAILABLE -> LobbyStatusView.TutorialAdmission.STORAGE_UNAVAILABLE;
            case INVALID_CHECKPOINT -> LobbyStatusView.TutorialAdmission.INVALID_CHECKPOINT;
            case UNSUPPORTED -> LobbyStatusView.TutorialAdmission.UNSUPPORTED;
            // Finishing and skipping the tutorial both admit the player.
            case COMPLETED, SKIPPED -> LobbyStatusView.TutorialAdmission.READY;
            // Any status not listed above falls back to `blocksAdmission`: true gives INCOMPLETE
            // and false gives READY, so an unlisted status can still report READY.
            default -> tutorials.blocksAdmission(player)
                    ? LobbyStatusView.TutorialAdmission.INCOMPLETE
                    : LobbyStatusView.TutorialAdmission.READY;
        };
    }

    /**
     * Runs one fresh `administration.assess()` per call and combines it with the passed status,
     * the coordinator's finalization state, cleanup flag and diagnostics, and the release schedule
     * and inventory generation.
     */
    private LobbyAdminView adminView(LobbyStatus status) {
        var assessment = administration.assess();
        // A null stage maps to NONE, and the switch is reached only for a non-null stage, since a
        // switch on a null enum would throw NullPointerException.
        var step = status.stage() == null
                ? LobbyAdminView.PreparationStep.NONE
                : switch (status.stage()) {
                    case VERIFYING_ARTIFACTS -> LobbyAdminView.PreparationStep.VERIFYING_ARTIFACTS;
                    case LOADING_CHUNKS -> LobbyAdminView.PreparationStep.LOADING_CHUNKS;
                    case ATTACHING_SCENE -> LobbyAdminView.PreparationStep.ATTACHING_SCENE;
                };
        var finalization = switch (lobby.finalizationStatus()) {
            case NOT_REQUIRED -> LobbyAdminView.Finalization.NOT_REQUIRED;
            case PENDING -> LobbyAdminView.Finalization.PENDING;
            case RUNNING -> LobbyAdminView.Finalization.RUNNING;
            case RETRY_WAIT -> LobbyAdminView.Finalization.RETRY_WAIT;
            case COMPLETE -> LobbyAdminView.Finalization.COMPLETE;
            case ATTENTION_REQUIRED -> LobbyAdminView.Finalization.ATTENTION_REQUIRED;
        };
        // Each diagnostic is optional: a null from the coordinator gives an empty Optional,
        // otherwise it is converted by `diagnostic`.
        var operational = Optional.ofNullable(lobby.operationalDiagnostic()).map(LobbyStatusProjector::diagnostic);
        var durable = Optional.ofNullable(lobby.finalizationDiagnostic()).map(LobbyStatusProjector::diagnostic);
        // The token is offered only when the assessment lists at least one action and the token's
        // preparation generation matches the status generation; a token for generation 4 while the
        // status reports 5 is dropped.
        var token = Optional.ofNullable(assessment.token())
                .filter(value -> !assessment.actions().isEmpty() && value.preparationGeneration() == status.generation());
        var stability = switch (status.stability()) {
            case NOT_OBSERVED -> LobbyAdminView.Stability.NOT_OBSERVED;
            case OBSERVING -> LobbyAdminView.Stability.OBSERVING;
            case CHECKPOINTED -> LobbyAdminView.Stability.CHECKPOINTED;
        };
        return new LobbyAdminView(
                releases.nextRestart(),
                releases.inventory().generation(),
                release(status.installedRelease()),
                release(status.readyRelease()),
                release(status.stableRelease()),
                stability,
                lobby.cleanupPending(),
                step,
                finalization,
                operational,
                durable,
                token,
                token.isPresent() ? assessment.actions() : Set.of()
        );
    }

    /**
     * `Optional.of` throws if the incident ID is null, so every converted diagnostic must carry
     * one.
     */
    private static LobbyDiagnosticView diagnostic(PublicLobbyCoordinator.Diagnostic value) {
        var reason = switch (value.reason()) {
            case ARTIFACT_VERIFICATION -> LobbyDiagnosticView.Reason.ARTIFACT_VERIFICATION;
            case PREPARATION -> LobbyDiagnosticView.Reason.PREPARATION;
            case CLEANUP -> LobbyDiagnosticView.Reason.CLEANUP;
            case FINALIZATION -> LobbyDiagnosticView.Reason.FINALIZATION;
            case CAPACITY_BUSY -> LobbyDiagnosticView.Reason.CAPACITY_BUSY;
            case CAPACITY_LIMIT -> LobbyDiagnosticView.Reason.CAPACITY_LIMIT;
        };
        return new LobbyDiagnosticView(reason, Optional.of(value.incidentId()));
    }

    /**
     * Null and empty release IDs both become an empty Optional; any other string is wrapped
     * unchanged.
     */
    private static Optional<String> release(String id) {
        return Optional.ofNullable(id).filter(value -> !value.isEmpty());
    }
}
