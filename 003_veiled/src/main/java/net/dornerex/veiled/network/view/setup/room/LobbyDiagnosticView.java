/*
 * Failure reason plus an optional incident id; LobbyAdminView accepts FINALIZATION only in its
 * finalization failure slot.
 */
package net.dornerex.veiled.network.view.setup.room;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Lobby failure cause with an optional incident id. */
public record LobbyDiagnosticView(LobbyDiagnosticView.Reason reason,Optional<UUID>incidentId){
public enum Reason{
  ARTIFACT_VERIFICATION,PREPARATION,CLEANUP,FINALIZATION,
  CAPACITY_BUSY,CAPACITY_LIMIT
}
/**
 * Both fields are required; a missing incident is an empty Optional.
 */
public LobbyDiagnosticView{Objects.requireNonNull(reason);Objects.requireNonNull(incidentId);}}
