/*
 * Handles map selection commands from players with edit authority: discovering and refreshing
 * replay scopes, admitting a selection into a background package preparation job, committing the
 * prepared package as a new room snapshot, and cancelling. Only the candidate job's result may be
 * committed. A new selection supersedes and cancels the previous candidate, and finish discards
 * results from jobs that are no longer the candidate. After preparation, finish rechecks
 * admission, revisions and scope, validates dimension stems and config overrides, builds the next
 * snapshot and hands it to room.persist, whose callback answers the ticket. All replies go through
 * complete or send, which drop output for a stale scope or an actor who has left.
 */
package net.dornerex.veiled.server.hosting.map;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.hosting.catalogue.CatalogueException;
import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackageWorkPhase;
import net.dornerex.veiled.hosting.catalogue.archive.StorageBudget;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.packageio.MapPackageInstaller;
import net.dornerex.veiled.map.packageio.PackageInUseException;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.server.WaitingConfigurationCoordinator;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.setup.SetupAuthority;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles hosted map selection requests: replay scopes, the current package
 * preparation job and the room commit that follows it. Replies are checked
 * against the room epoch, scope, actor authority and expected revisions.
 */
final class HostedMapSelectionService {
  private final MinecraftServer server;
  private final RoomCommitCoordinator room;
  private final PackagePreparationService preparation;
  private final Supplier<HostedMapService.Capabilities> capabilities;
  private final BooleanSupplier closing;
  private final Runnable progress;
  private final SelectionReplayLedger.Scopes<ServerPlayer> scopes =
      new SelectionReplayLedger.Scopes<>();
  /**
   * candidate is the job that may still be committed and is null when none is pending. displayed
   * is the last admitted job and is never cleared by this class.
   */
  PackagePreparationService.Job candidate;
  PackagePreparationService.Job displayed;

  HostedMapSelectionService(MinecraftServer server,
                            RoomCommitCoordinator room,
                            PackagePreparationService preparation,
                            Supplier<HostedMapService.Capabilities> capabilities,
                            BooleanSupplier closing,
                            Runnable progress) {
    this.server = server;
    this.room = room;
    this.preparation = preparation;
    this.capabilities = capabilities;
    this.closing = closing;
    this.progress = progress;
  }

  /**
   * Ignores, without replying, a stale room epoch, an actor without authority, or a service that
   * is closing.
   */
  void discover(ServerPlayer actor, SelectionLedgerPayload.Discover request) {
    if (!currentRoom(request.roomEpoch()) || !authorized(actor) || closing.getAsBoolean()) {
      return;
    }
    var ledger = scopes.discover(request.roomEpoch(), actor.getUUID(), actor);
    send(actor, new SelectionLedgerPayload.Discovered(
        request, ledger.scope(), ledger.epoch()));
  }

  /**
   * The refresh reports that admission is possible only when no job is pending and mayAdmit holds.
   * An unknown scope is answered with STALE_SCOPE and the caller's expected epoch.
   */
  void refresh(ServerPlayer actor, SelectionLedgerPayload.Refresh request) {
    var ledger = findScope(actor, request.roomEpoch(), request.scope());
    var result = ledger == null
        ? new SelectionLedgerPayload.RefreshResult(request,
            SelectionLedgerPayload.RefreshResult.Status.STALE_SCOPE,
            request.expectedEpoch())
        : ledger.refresh(request, candidate == null && mayAdmit());
    send(actor, result);
  }

  void select(ServerPlayer actor, SelectHostedMapPayload command) {
    var ledger = findScope(actor, command.roomEpoch(), command.stamp().scope());
    if (ledger == null) {
      send(actor, new SelectHostedMapPayload.Result(command.roomEpoch(),
          command.stamp(), SelectHostedMapPayload.Result.Kind.STALE_SCOPE,
          null, "error.veiled.setup.unavailable"));
      return;
    }
    // The ledger returns either a Reply, which is replayed or refused and sent as is, or a Ticket
    // for a new operation. A non-empty reason is passed only while room storage is uncertain.
    var admission = ledger.admit(command, this::mayAdmit,
        room.uncertain() ? "error.veiled.setup.storage_uncertain" : "");
    if (admission instanceof SelectionReplayLedger.Reply reply) {
      send(actor, reply.result());
      return;
    }
    var ticket = (SelectionReplayLedger.Ticket) admission;
    // Revision mismatches are answered through the ticket, so a replay of the same operation gets
    // the same CONFLICT result.
    if (!expected(command)) {
      complete(actor, ticket, SetupApplyResultPayload.Status.CONFLICT,
          "error.veiled.setup.conflict");
      return;
    }
    var job = new PackagePreparationService.Job(actor, ticket);
    try {
      // submit throws when preparation cannot take the job. The ticket is released with
      // notAdmitted and the actor is told to retry later, with no state changed.
      preparation.submit(job, this::finish);
    } catch (RejectedExecutionException full) {
      ticket.notAdmitted();
      send(actor, new SelectHostedMapPayload.Result(command.roomEpoch(),
          command.stamp(), SelectHostedMapPayload.Result.Kind.RETRY_LATER,
          null, "error.veiled.setup.saving"));
      return;
    }
    // The new job becomes the candidate before the old one is cancelled, so cancelJob's candidate
    // check cannot clear the new job.
    var previous = candidate;
    displayed = job;
    candidate = job;
    if (previous != null) {
      cancelJob(previous, "error.veiled.setup.selection_superseded");
    }
    send(actor, new SelectHostedMapPayload.Result(command.roomEpoch(),
        command.stamp(), SelectHostedMapPayload.Result.Kind.IN_PROGRESS,
        null, ""));
  }

  /**
   * Callback for a finished preparation job; it runs the steps below in order.
   */
  private void finish(PackagePreparationService.Job job, Throwable failure) {
    // The preparation service is told first in every case, including stale, failed and cancelled
    // jobs.
    preparation.finished(job);
    InstalledPackageRegistry.Lease prepared = job.prepared;
    var command = job.command;
    // Nobody will commit a cancelled or superseded job, so its lease is closed here.
    if (job.cancelled || candidate != job) {
      if (prepared != null) {
        prepared.close();
      }
      return;
    }
    // The error key is chosen from the exception type and, failing that, from the phase the job
    // had reached.
    if (failure != null) {
      var phase = failure instanceof CancellationException
          ? PackageWorkPhase.CANCELLED : PackageWorkPhase.FAILED;
      Veiled.LOGGER.warn("Hosted package preparation failed", failure);
      failJob(job, SetupApplyResultPayload.Status.INVALID, phase,
          preparationError(failure, job.phase));
      return;
    }
    // Room state, revisions or the actor's scope may have changed during preparation, so admission
    // is checked again.
    if (!mayAdmit() || !expected(command)
        || findScope(job.actor, command.roomEpoch(), command.stamp().scope()) == null) {
      failJob(job, SetupApplyResultPayload.Status.CONFLICT, PackageWorkPhase.FAILED,
          "error.veiled.setup.conflict");
      return;
    }
    // Any IOException or RuntimeException in this block, including a malformed stem identifier or
    // a revision overflow in incrementExact, fails the job. job.prepared is still set at that
    // point, so failJob closes the lease.
    HostedRoomStateStore.Snapshot next;
    try {
      // Every dimension stem the release requires must be registered on this server.
      for (var stem : prepared.release().compatibility().requiredStemIds()) {
        if (!server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
            .containsKey(Identifier.parse(stem))) {
          throw new IOException("Required dimension stem is missing");
        }
      }
      WaitingConfigurationCoordinator configuration = capabilities.get().configuration();
      var current = configuration.waitingConfig();
      // Resolving validates the overrides against the prepared map definition.
      var nextConfig = new WaitingConfig(prepared.selection().mapId(),
          current.roster(), command.clearOverrides()
              ? GameConfigOverrides.none() : current.gameOverrides());
      configuration.resolveGameConfig(prepared.definition(),
          nextConfig.gameOverrides());
      // The snapshot records a SHA-256 of the command's JSON form.
      var digest = PackageHashes.sha256(StrictJson.GSON.toJson(command)
          .getBytes(StandardCharsets.UTF_8));
      // The config revision always advances, and the selection revision advances only for a
      // different selection. For example, revisions 4 and 2 become 5 and 2 for the same selection,
      // or 5 and 3 for a new one.
      next = new HostedRoomStateStore.Snapshot(1,
          UUID.randomUUID(), command.releaseId(), command.selection(),
          nextConfig,
          Math.incrementExact(room.snapshot.configRevision()),
          command.selection().equals(room.snapshot.selection())
              ? room.snapshot.selectionRevision()
              : Math.incrementExact(room.snapshot.selectionRevision()),
          command.stamp().operation(), digest);
    } catch (IOException | RuntimeException rejected) {
      Veiled.LOGGER.warn("Hosted selection failed", rejected);
      failJob(job, SetupApplyResultPayload.Status.INVALID, PackageWorkPhase.FAILED,
          "error.veiled.setup.selection_failed");
      return;
    }
    // The COMMITTING phase shields the job from cancel and close. Clearing job.prepared hands the
    // lease to room.persist, so failJob will not close it.
    job.phase = PackageWorkPhase.COMMITTING;
    job.prepared = null;
    CompletableFuture<Void> commit = room.persist(next, prepared);
    // Clears the candidate only if it is still this job, unwraps CompletionException, and sends no
    // reply for an unresolved shutdown.
    commit.whenComplete((ignored, failurePersistence) -> {
      if (candidate == job) {
        candidate = null;
      }
      var cause = failurePersistence instanceof CompletionException wrapped
          ? wrapped.getCause() : failurePersistence;
      if (cause instanceof HostedMapService.UnresolvedShutdownException) {
        return;
      }
      job.phase = failurePersistence == null ? PackageWorkPhase.COMPLETED : PackageWorkPhase.FAILED;
      job.error = failurePersistence == null ? "" : "error.veiled.setup.storage_failed";
      complete(job.actor, job.operation,
          failurePersistence == null ? SetupApplyResultPayload.Status.APPLIED : SetupApplyResultPayload.Status.INVALID,
          job.error);
    });
    // Called after the phase became COMMITTING, so progress observers see the commit in flight.
    progress.run();
  }


  /**
   * Clears candidate unconditionally, answers the ticket, then closes any lease the job still
   * holds.
   */
  private void failJob(PackagePreparationService.Job job,
                       SetupApplyResultPayload.Status status,
                       PackageWorkPhase phase, String error) {
    candidate = null;
    job.phase = phase;
    job.error = error;
    complete(job.actor, job.operation, status, error);
    if (job.prepared != null) {
      job.prepared.close();
    }
  }

  /**
   * Specific exception types take priority. Otherwise the phase at failure picks a validation,
   * cache or generic install error.
   */
  private static String preparationError(Throwable failure, PackageWorkPhase phase) {
    if (failure instanceof PackageInUseException) {
      return "error.veiled.package.in_use";
    }
    if (failure instanceof StorageBudget.InsufficientStorageException) {
      return "error.veiled.package.insufficient_storage";
    }
    if (failure instanceof MapPackageInstaller.IncompatibleReleaseException) {
      return "hosting.veiled.incompatible";
    }
    if (failure instanceof CancellationException) {
      return "error.veiled.setup.selection_cancelled";
    }
    if (failure instanceof CatalogueException catalogue) {
      return catalogue.reason() == CatalogueException.Reason.UNAVAILABLE
          ? "error.veiled.package.catalogue_unavailable"
          : "error.veiled.package.descriptor_mismatch";
    }
    return switch (phase) {
      case VERIFYING_ARCHIVE, EXTRACTING, VALIDATING_CONTENT -> "error.veiled.package.validation_failed";
      case PROMOTING_CACHE -> "error.veiled.package.damaged_cache";
      default -> "hosting.veiled.install_failed";
    };
  }

  /**
   * Cancels only the named candidate, and only while the room is not blocked and the job has not
   * started committing. Progress is refreshed either way.
   */
  void cancel(ServerPlayer actor, HostedMapProgressPayload.Cancel request) {
    if (!currentRoom(request.epoch()) || !authorized(actor)) {
      return;
    }
    if (candidate != null && candidate.jobId.equals(request.jobId()) && !room.blocked()
        && candidate.phase != PackageWorkPhase.COMMITTING) {
      cancelJob(candidate, "error.veiled.setup.selection_cancelled");
    }
    progress.run();
  }

  /**
   * A committing job is left to its persist callback, which still answers the ticket.
   */
  void close() {
    if (candidate != null && candidate.phase != PackageWorkPhase.COMMITTING) {
      cancelJob(candidate, "error.veiled.setup.selection_cancelled");
    }
  }

  /**
   * Cancellation is always reported to the actor as INVALID with the given error key.
   */
  private void cancelJob(PackagePreparationService.Job job, String error) {
    preparation.cancel(job);
    job.phase = PackageWorkPhase.CANCELLED;
    job.error = error;
    if (candidate == job) {
      candidate = null;
    }
    complete(job.actor, job.operation,
        SetupApplyResultPayload.Status.INVALID, error);
  }

  void retire(ServerPlayer actor) {
    scopes.retire(actor.getUUID(), actor);
  }

  /**
   * Drops scopes that belong to an old room epoch or to players who no longer pass the authority
   * check.
   */
  void pruneScopes() {
    scopes.prune(capabilities.get().roomEpoch().get(), this::authorized);
  }

  private SelectionReplayLedger findScope(ServerPlayer actor, UUID roomEpoch, UUID scope) {
    return currentRoom(roomEpoch) && authorized(actor)
        ? scopes.find(roomEpoch, actor.getUUID(), actor, scope)
        : null;
  }

  private boolean currentRoom(UUID roomEpoch) {
    return capabilities.get().roomEpoch().get().equals(roomEpoch);
  }

  private boolean authorized(ServerPlayer actor) {
    return SetupAuthority.mayEdit(server, actor, true);
  }

  /**
   * Admission requires that the service is not closing, the room is not blocked, and the waiting
   * state is operational.
   */
  private boolean mayAdmit() {
    return !closing.getAsBoolean() && !room.blocked()
        && capabilities.get().waitingOperational().getAsBoolean();
  }

  /**
   * Both revisions the client expected must equal the current snapshot's revisions exactly.
   */
  private boolean expected(SelectHostedMapPayload command) {
    return command.expectedConfigRevision() == room.snapshot.configRevision()
        && command.expectedSelectionRevision() == room.snapshot.selectionRevision();
  }

  /**
   * The ticket records the result even when the actor is gone, so a later replay can return it.
   * The config revision is read at completion time, after any commit.
   */
  private void complete(ServerPlayer actor,
                        SelectionReplayLedger.Ticket ticket,
                        SetupApplyResultPayload.Status status,
                        String error) {
    var command = ticket.command;
    var receipt = ticket.complete(new SetupApplyResultPayload(command.roomEpoch(),
        command.stamp().operation(), status,
        room.snapshot.configRevision(), error));
    if (findScope(actor, command.roomEpoch(), command.stamp().scope()) != null) {
      send(actor, receipt);
    }
  }

  private void send(ServerPlayer actor, CustomPacketPayload result) {
    // Sends only when the actor is the exact ServerPlayer now registered for its UUID, so replies
    // to a connection that has been replaced are dropped. Delivery failures are logged and not
    // retried.
    if (server.getPlayerList().getPlayer(actor.getUUID()) != actor) {
      return;
    }
    try {
      capabilities.get().packets().send(actor, result);
    } catch (RuntimeException delivery) {
      Veiled.LOGGER.warn("Map selection response delivery failed", delivery);
    }
  }
}
