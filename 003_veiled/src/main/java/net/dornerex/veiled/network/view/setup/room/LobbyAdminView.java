/*
 * Immutable admin snapshot of one lobby installation: restart plan, release ids, stability,
 * preparation and finalization progress, failures and offered actions. Its constructor checks that
 * these fields agree with each other. LobbyStatusView then checks the offered actions and token
 * against its own lifecycle and generation.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.model.LobbyStability;

/** Administrative view of one lobby installation. */
public record LobbyAdminView(LobbyAdminView.NextRestart nextRestart,long inventoryGeneration,
    Optional<String>installedRelease,Optional<String>readyRelease,
    Optional<String>stableRelease,LobbyAdminView.Stability stability,boolean cleanupPending,
    LobbyAdminView.PreparationStep preparationStep,LobbyAdminView.Finalization finalization,
    Optional<LobbyDiagnosticView>operationalFailure,
    Optional<LobbyDiagnosticView>finalizationFailure,Optional<LobbyActionToken>actionToken,
    Set<LobbyAdminAction>actions){
/**
 * Maximum release id length in characters, enforced by validateRelease.
 */
public static final int MAX_RELEASE_ID=255;
public LobbyAdminView{
Objects.requireNonNull(nextRestart);
installedRelease.ifPresent(LobbyAdminView::validateRelease);
readyRelease.ifPresent(LobbyAdminView::validateRelease);
stableRelease.ifPresent(LobbyAdminView::validateRelease);
Objects.requireNonNull(stability);Objects.requireNonNull(preparationStep);
Objects.requireNonNull(finalization);Objects.requireNonNull(operationalFailure);
Objects.requireNonNull(finalizationFailure);actions=Set.copyOf(actions);
// Actions exist exactly when a token exists. A token needs an installed release, and pending
// cleanup needs a stable release. A ready release must equal the installed one. Finalization
// failures must carry FINALIZATION, and operational failures must not.
if(inventoryGeneration<0L||actionToken.isPresent()!=!actions.isEmpty()
    ||(actionToken.isPresent()&&installedRelease.isEmpty())
    ||(cleanupPending&&stableRelease.isEmpty())
    ||(readyRelease.isPresent()&&!readyRelease.equals(installedRelease))
    ||operationalFailure.filter(value->value.reason()
        ==LobbyDiagnosticView.Reason.FINALIZATION).isPresent()
    ||finalizationFailure.filter(value->value.reason()
        !=LobbyDiagnosticView.Reason.FINALIZATION).isPresent()
)throw new IllegalArgumentException("Invalid lobby administration view");}

private static void validateRelease(String id){
// An id starts with a lowercase letter or digit, followed only by those plus dot, underscore or
// hyphen; e.g. rel-1.2 passes and Rel fails.
if(id.length()>MAX_RELEASE_ID||!id.matches("[a-z0-9][a-z0-9._-]*"))
  throw new IllegalArgumentException("Invalid lobby release identity");}

public enum SelectionAvailability{
  AVAILABLE,OFFLINE_DECOMMISSION_REQUIRED,BUSY,RECONCILIATION_REQUIRED,UNREAD}
public record NextRestart(boolean enabled,Optional<String>target,
    long stabilityMillis,SelectionAvailability availability,
    Optional<UUID>unresolvedOperation,long revision){
public NextRestart{
target.ifPresent(LobbyAdminView::validateRelease);
Objects.requireNonNull(availability);Objects.requireNonNull(unresolvedOperation);
// An enabled restart needs a target, and the stability window must pass LobbyStability.valid.
// RECONCILIATION_REQUIRED availability holds exactly when an unresolved operation id is present.
if(revision<0L||(enabled&&target.isEmpty())||!LobbyStability.valid(stabilityMillis)
    ||(availability==SelectionAvailability.RECONCILIATION_REQUIRED)
        !=unresolvedOperation.isPresent())
  throw new IllegalArgumentException("Invalid next-restart configuration");}}

/** Observed stability requirement of a stable release. */
public enum Stability{NOT_OBSERVED,OBSERVING,CHECKPOINTED}
public enum PreparationStep{NONE,VERIFYING_ARTIFACTS,LOADING_CHUNKS,ATTACHING_SCENE}
public enum Finalization{
  NOT_REQUIRED,PENDING,RUNNING,RETRY_WAIT,COMPLETE,ATTENTION_REQUIRED}
}
