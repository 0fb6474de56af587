/*
 * Top-level lobby status pairing a destination with lifecycle, tutorial admission and optional
 * admin detail. The constructor rejects combinations that disagree.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.Objects;
import java.util.Optional;

/** One coherent administrative lobby projection. */
public record LobbyStatusView(LobbyStatusView.Destination destination,LobbyStatusView.Lifecycle lifecycle,
    long preparationGeneration,LobbyStatusView.TutorialAdmission tutorialAdmission,
    Optional<LobbyAdminView>administration){
public enum Destination{FALLBACK,PUBLIC_LOBBY,RECOVERY,UNAVAILABLE}
public enum Lifecycle{DISABLED,PREPARING,READY,CLEANING,RETRY_WAIT,RECOVERY_REQUIRED,STOPPING,STOPPED}
public enum TutorialAdmission{
  NOT_REQUIRED,READY,INCOMPLETE,LOADING,WRITING,
  STORAGE_UNAVAILABLE,INVALID_CHECKPOINT,UNSUPPORTED
}
public LobbyStatusView{
Objects.requireNonNull(destination);Objects.requireNonNull(lifecycle);
Objects.requireNonNull(tutorialAdmission);Objects.requireNonNull(administration);
// Destination limits lifecycle. FALLBACK needs DISABLED with no tutorial requirement, and
// PUBLIC_LOBBY needs READY. RECOVERY needs a preparing, cleaning, retry-wait or recovery-required
// state, and UNAVAILABLE accepts anything but READY.
var valid=switch(destination){
  case FALLBACK->lifecycle==Lifecycle.DISABLED
      &&tutorialAdmission==TutorialAdmission.NOT_REQUIRED;
  case PUBLIC_LOBBY->lifecycle==Lifecycle.READY;
  case RECOVERY->switch(lifecycle){
    case PREPARING,CLEANING,RETRY_WAIT,RECOVERY_REQUIRED->true;
    default->false;};
  case UNAVAILABLE->lifecycle!=Lifecycle.READY;};
if(!valid||preparationGeneration<0L)throw new IllegalArgumentException("Invalid lobby status");
administration.ifPresent(admin->{
  // Retry is allowed only in RETRY_WAIT or RECOVERY_REQUIRED, and recheck only in
  // RECOVERY_REQUIRED. Reconcile is allowed only when finalization is RETRY_WAIT or
  // ATTENTION_REQUIRED, and no action is allowed while STOPPING or STOPPED.
  if(admin.actions().contains(LobbyAdminAction.RETRY_PREPARATION)
      &&lifecycle!=Lifecycle.RETRY_WAIT&&lifecycle!=Lifecycle.RECOVERY_REQUIRED
      ||admin.actions().contains(LobbyAdminAction.RECHECK_PREPARATION)
      &&lifecycle!=Lifecycle.RECOVERY_REQUIRED
      ||admin.actions().contains(LobbyAdminAction.RECONCILE_FINALIZATION)
      &&admin.finalization()!=LobbyAdminView.Finalization.RETRY_WAIT
      &&admin.finalization()!=LobbyAdminView.Finalization.ATTENTION_REQUIRED
      ||(lifecycle==Lifecycle.STOPPING||lifecycle==Lifecycle.STOPPED)
      &&!admin.actions().isEmpty())
    throw new IllegalArgumentException("Lobby actions disagree with lobby status");});
// An admin token must carry this status's preparation generation; e.g. a token at 4 against a
// status at 5 is rejected.
administration.flatMap(LobbyAdminView::actionToken).ifPresent(token->{
  if(token.preparationGeneration()!=preparationGeneration)
    throw new IllegalArgumentException("Lobby action generation differs from the current status");});}}
