/*
 * Runs the server side of in-match photography: it registers the camera and photograph payload
 * codecs, handles capture, cancel, status and upload requests, and opens cameras and developed
 * photographs for players. An exposure's status is RESERVED, IMAGE_STORED, COMMITTED or CANCELLED.
 * The request handlers change it through the session's item operations and then report it with
 * reconcileExposure as a PhotographResultPayload. Image writes and reads go through
 * PhotoStorageLease asynchronously, and their callbacks are handed to storage.deliver. Each
 * callback checks again that the same session, the same player object and the same participant are
 * still current before it touches any state. registerTypes registers the payload codecs, and
 * registerServer attaches the handlers to the ParticipantRequestRoute entries.
 */
package net.dornerex.veiled.network.receiver.photography;

import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.items.photography.CameraRejectedException;
import net.dornerex.veiled.game.items.photography.ExposureRecord;
import net.dornerex.veiled.game.items.photography.ExposureStatus;
import net.dornerex.veiled.game.items.photography.PendingExposure;
import net.dornerex.veiled.game.items.photography.PhotoRecord;
import net.dornerex.veiled.game.items.photography.PreparedExposure;
import net.dornerex.veiled.game.items.photography.UploadPreparation;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.photography.CameraCapturePayload;
import net.dornerex.veiled.network.payload.photography.CameraCaptureRejectedPayload;
import net.dornerex.veiled.network.payload.photography.CameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraCaptureRequestPayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.OpenCameraPayload;
import net.dornerex.veiled.network.payload.photography.PhotographOutcome;
import net.dornerex.veiled.network.payload.photography.PhotographResultPayload;
import net.dornerex.veiled.network.payload.photography.PhotographStatusRequestPayload;
import net.dornerex.veiled.network.payload.photography.PhotographViewPayload;
import net.dornerex.veiled.network.payload.photography.UploadPhotographPayload;
import net.dornerex.veiled.network.photography.PhotographOpenFailure;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.dornerex.veiled.network.receiver.common.ParticipantSessionAccess;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.dornerex.veiled.server.photography.PhotoStorageLease;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Holder for static entry points only; the private constructor keeps it from being instantiated.
 */
public final class PhotographyNetworking {
    private PhotographyNetworking() {
    }

    /**
     * Registers five serverbound request types and five clientbound reply types, each with its
     * codec. Fabric needs a payload type registered before that payload can be sent or received.
     */
    public static void registerTypes() {
        PayloadTypeRegistry.serverboundPlay().register(CameraCapturePayload.TYPE, CameraCapturePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CancelCameraExposurePayload.TYPE, CancelCameraExposurePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CancelCameraCaptureRequestPayload.TYPE, CancelCameraCaptureRequestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UploadPhotographPayload.TYPE, UploadPhotographPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PhotographStatusRequestPayload.TYPE, PhotographStatusRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraExposurePayload.TYPE, CameraExposurePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenCameraPayload.TYPE, OpenCameraPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PhotographResultPayload.TYPE, PhotographResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraCaptureRejectedPayload.TYPE, CameraCaptureRejectedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PhotographViewPayload.TYPE, PhotographViewPayload.CODEC);
    }

    /**
     * Each route handler casts the generic request to its own payload type and turns any
     * RuntimeException into a reply to the same player, so a failing request never goes
     * unanswered.
     */
    public static void registerServer() {
        // Status poll: reports the exposure's current outcome and never cancels it, so polling
        // alone never changes exposure state.
        ParticipantRequestRoute.PHOTO_STATUS.register((request, context) -> {
            final var payload = (PhotographStatusRequestPayload) request;
            final var player = context.player();
            try {
                // Both the session lookup and the report can throw. Failures from either are
                // reported under the "upload_photograph" key, because this poll serves the upload
                // flow.
                final var session = ParticipantSessionAccess.require(context.server(), payload.matchId(), player.getUUID());
                reconcileExposure(player, session, payload.exposureId(), false);
            } catch (RuntimeException exception) {
                VeiledNetworking.sendFailure(player, "upload_photograph", exception);
            }
        });

        // Passing true makes reconcileExposure cancel an exposure that is still RESERVED before
        // reporting, so an abandoned capture that never uploaded ends as REJECTED.
        ParticipantRequestRoute.EXPOSURE_CANCEL.register((request, context) -> {
            final var payload = (CancelCameraExposurePayload) request;
            final var player = context.player();
            try {
                final var session = ParticipantSessionAccess.require(context.server(), payload.matchId(), player.getUUID());
                reconcileExposure(player, session, payload.exposureId(), true);
            } catch (RuntimeException exception) {
                VeiledNetworking.sendFailure(player, "cancel_camera_exposure", exception);
            }
        });

        // Cancels by the client's request id, which the client may hold before it has learned the
        // exposure id. If an exposure survives the cancel, the client is told its ids and then its
        // status.
        ParticipantRequestRoute.CAPTURE_CANCEL.register((request, context) -> {
            final var payload = (CancelCameraCaptureRequestPayload) request;
            final var player = context.player();
            try {
                final var session = ParticipantSessionAccess.require(context.server(), payload.matchId(), player.getUUID());
                final PendingExposure pending = session.itemOperations().cancelExposureRequest(player.getUUID(), payload.requestId());
                // No pending entry for the request, or an exposure already CANCELLED, both end as
                // the generic capture_failed rejection. Any other status means the exposure went
                // on past the cancel, so it is reported instead of dropped.
                if (pending == null || session.photography().exposure(pending.exposureId()).status() == ExposureStatus.CANCELLED) {
                    ServerPlayNetworking.send(player, new CameraCaptureRejectedPayload(
                            payload.matchId(),
                            payload.requestId(),
                            payload.cameraId(),
                            "screen.veiled.camera.capture_failed"
                    ));
                    return;
                }
                ServerPlayNetworking.send(player, new CameraExposurePayload(
                        payload.matchId(),
                        payload.requestId(),
                        pending.cameraId(),
                        pending.exposureId(),
                        pending.focalLengthMm()
                ));
                // Sent after the CameraExposurePayload, so the client first learns the exposure id
                // and then sees what happened to it.
                reconcileExposure(player, session, pending.exposureId(), false);
            } catch (RuntimeException exception) {
                VeiledNetworking.sendFailure(player, "cancel_camera_capture", exception);
            }
        });

        // Capture order matters: access and hold/aim checks and the request-id check come first,
        // then beginExposure reserves the exposure, and only then is the scene sampled and
        // recorded against the new exposure id.
        ParticipantRequestRoute.CAMERA_CAPTURE.register((request, context) -> {
            final var payload = (CameraCapturePayload) request;
            final var player = context.player();
            try {
                // Uses requirePhysical rather than require, because a capture depends on the
                // player's body in the world and not only on match membership.
                final var session = ParticipantSessionAccess.requirePhysical(player, payload.matchId());
                requireEquippedCamera(player, session, payload.cameraId());
                requireAimingCamera(player, payload.cameraId());
                // Request ids must pass ItemRequestIds.timed. A bad id goes to the generic branch,
                // which logs it and replies with capture_failed.
                if (!ItemRequestIds.timed(payload.requestId())) {
                    throw new IllegalArgumentException("Invalid item request identity");
                }
                // Can throw CameraRejectedException for a missing lens, film or flash, exhausted
                // film or an exposure already pending. captureFailureMessage maps each of these to
                // a specific screen message.
                final var pending = session.itemOperations().beginExposure(
                        player.getUUID(),
                        payload.requestId(),
                        payload.cameraId(),
                        payload.focalLengthMm(),
                        payload.flash(),
                        session.phase(),
                        session.currentTick()
                );
                // Block ray of 128 blocks from the eyes, ignoring fluids. Its hit point bounds the
                // entity search below, so an entity behind a wall is not recorded.
                final var hit = player.pick(128.0D, 1.0F, false);
                final var eye = player.getEyePosition(1.0F);
                final var look = player.getViewVector(1.0F).scale(128.0D);
                // Searches entities between the eye and the block hit. The player's box is
                // stretched 128 blocks along the look vector and grown by 1, the limit is the
                // squared eye-to-hit distance, and spectators and unpickable entities are skipped.
                final EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                        player,
                        eye,
                        hit.getLocation(),
                        player.getBoundingBox().expandTowards(look).inflate(1.0D),
                        entity -> !entity.isSpectator() && entity.isPickable(),
                        eye.distanceToSqr(hit.getLocation())
                );
                // Null when no entity lies on the line of sight, so photos of scenery carry no
                // target.
                final var targetEntityId = entityHit != null
                        ? entityHit.getEntity().getUUID()
                        : null;
                // These fields are what readPhotograph later sends back in PhotographViewPayload
                // (dimension, position, yaw, pitch, phase and target), so a change here changes
                // what viewers see.
                session.itemOperations().recordCaptureMetadata(
                        pending.exposureId(),
                        player.level().dimension().identifier().toString(),
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        player.getYRot(),
                        player.getXRot(),
                        session.phase().name(),
                        targetEntityId
                );
                // Confirms the new exposure id and the focal length actually used. The client's
                // later upload and status requests refer to this exposure id.
                ServerPlayNetworking.send(player, new CameraExposurePayload(
                        session.matchId().value(),
                        payload.requestId(),
                        payload.cameraId(),
                        pending.exposureId(),
                        pending.focalLengthMm()
                ));
            } catch (CameraRejectedException exception) {
                // Expected rejections get a specific message and are neither logged nor sent as a
                // general failure.
                ServerPlayNetworking.send(player, new CameraCaptureRejectedPayload(
                        payload.matchId(),
                        payload.requestId(),
                        payload.cameraId(),
                        captureFailureMessage(exception)
                ));
            } catch (RuntimeException exception) {
                // Unexpected failures are logged with player, camera and request ids. The client
                // gets both a capture rejection for its camera screen and a general failure.
                Veiled.LOGGER.error(
                        "Camera capture failed: player={}, camera={}, request={}",
                        player.getUUID(),
                        payload.cameraId(),
                        payload.requestId(),
                        exception
                );
                ServerPlayNetworking.send(player, new CameraCaptureRejectedPayload(
                        payload.matchId(),
                        payload.requestId(),
                        payload.cameraId(),
                        "screen.veiled.camera.capture_failed"
                ));
                VeiledNetworking.sendFailure(player, "camera_capture", exception);
            }
        });

        // Upload: stores the client's JPEG for a reserved exposure and commits it as an item, or
        // commits an image stored earlier. It ends by reporting the exposure's status.
        ParticipantRequestRoute.PHOTO_UPLOAD.register((request, context) -> {
            final var payload = (UploadPhotographPayload) request;
            final var player = context.player();
            // Captured once so the asynchronous write callback can compare against the runtime's
            // current session and fault state later.
            final GameManager runtime = ServerRuntime.get(context.server());
            // Declared outside the try so the catch blocks can still use the session when it was
            // found before something failed.
            GameSession resolved = null;
            try {
                final var session = ParticipantSessionAccess.require(context.server(), payload.matchId(), player.getUUID());
                resolved = session;
                // A faulted match accepts no uploads: the reply is a MATCH_FAULTED failure and no
                // status report follows.
                if (runtime.matchFaulted()) {
                    VeiledNetworking.sendFailure(player, "upload_photograph", "MATCH_FAULTED");
                    return;
                }
                // Start means an image must be written for a fresh reservation. Stored means an
                // image is already stored and only the commit is left. Any other result goes
                // straight to the status report.
                final var preparation = session.itemOperations().prepareUpload(player.getUUID(), payload.exposureId(), session.currentTick());
                if (preparation instanceof final UploadPreparation.Start start) {
                    final PreparedExposure reservation = start.reservation();
                    // The photo repository must be a PhotoStorageLease. Any other kind throws
                    // ClassCastException, which the outer catch turns into a status report or a
                    // REJECTED result.
                    final PhotoStorageLease storage = (PhotoStorageLease) session.photography().repository();
                    final GameSession writeSession = session;
                    try {
                        // Writes the JPEG as the reservation's photo id and film type. The
                        // completion callback runs through storage.deliver rather than directly on
                        // completion, so all reservation and item changes go through that path.
                        storage.write(reservation.photoId(), payload.jpeg(), reservation.filmType())
                                .whenComplete((image, error) -> storage.deliver(() -> {
                                    // A stale callback undoes its work. Stale means the runtime
                                    // moved to another session, or the photographer's connection
                                    // is a different player object or gone, or they left the
                                    // match. The reservation is released, every exposure of that
                                    // photographer is cancelled, and a written image (non-null
                                    // only on success) is discarded.
                                    if (runtime.session() != writeSession
                                            || context.server().getPlayerList().getPlayer(reservation.photographer()) != player
                                            || writeSession.findPlayer(reservation.photographer()) == null) {
                                        writeSession.photography().releaseUploadReservation(reservation);
                                        writeSession.photography().cancelPlayerExposures(reservation.photographer());
                                        if (image != null) {
                                            storage.discard(reservation.photoId());
                                        }
                                        return;
                                    }
                                    // If the match faulted while the write was in flight, the
                                    // callback stops without releasing, committing or reporting
                                    // anything.
                                    if (runtime.matchFaulted()) {
                                        return;
                                    }
                                    try {
                                        // A failed write always releases the reservation. Only an
                                        // IllegalArgumentException also cancels the exposure; any
                                        // other error leaves its status as it was.
                                        if (error != null) {
                                            writeSession.photography().releaseUploadReservation(reservation);
                                            // whenComplete can receive the failure wrapped in a
                                            // CompletionException, so it is unwrapped before the
                                            // type test.
                                            final Throwable cause = error instanceof CompletionException ? error.getCause() : error;
                                            if (cause instanceof IllegalArgumentException) {
                                                writeSession.itemOperations().cancelExposure(reservation.photographer(), reservation.exposureId());
                                            }
                                        } else if (writeSession.photography().acceptStoredImage(reservation, image, writeSession.currentTick())) {
                                            // The commit runs only while player inputs are
                                            // allowed. Otherwise the exposure stays IMAGE_STORED
                                            // and is reported as PROCESSING.
                                            if (runtime.playerInputsAllowed(writeSession)) {
                                                try {
                                                    writeSession.itemOperations().commitStoredExposure(reservation.photographer(), reservation.exposureId(), writeSession.currentTick());
                                                } catch (final ItemCommitFailureException exception) {
                                                    throw exception;
                                                } catch (final RuntimeException exception) {
                                                    Veiled.LOGGER.error("Photograph commit failed", exception);
                                                }
                                            }
                                        } else {
                                            storage.discard(reservation.photoId());
                                        }
                                        // Reports the final status to the photographer once the
                                        // write has been handled.
                                        reconcileExposure(player, writeSession, reservation.exposureId(), false);
                                    } catch (final ItemCommitFailureException exception) {
                                        runtime.recordItemCommitFault(writeSession, exception);
                                        VeiledNetworking.sendFailure(player, "upload_photograph", exception);
                                    }
                                }));
                    } catch (final RuntimeException storageRejected) {
                        session.photography().releaseUploadReservation(reservation);
                    }
                } else if (preparation instanceof UploadPreparation.Stored) {
                    if (ServerRuntime.get(context.server()).playerInputsAllowed(session)) {
                        session.itemOperations().commitStoredExposure(player.getUUID(), payload.exposureId(), session.currentTick());
                    }
                }
                // For a Start this usually runs before the write completes, so the first reply
                // reflects the reservation in progress. The callback sends a second report later.
                reconcileExposure(player, session, payload.exposureId(), false);
            } catch (final ItemCommitFailureException exception) {
                ServerRuntime.get(context.server()).recordItemCommitFault(resolved, exception);
                VeiledNetworking.sendFailure(player, "upload_photograph", exception);
            } catch (RuntimeException exception) {
                if (resolved != null) {
                    try {
                        reconcileExposure(player, resolved, payload.exposureId(), false);
                        return;
                    } catch (RuntimeException ignored) {
                    }
                }
                ServerPlayNetworking.send(player, new PhotographResultPayload(
                        payload.matchId(),
                        payload.exposureId(),
                        PhotographOutcome.REJECTED,
                        "message.veiled.photograph.failed"
                ));
            }
        });
    }

    /**
     * Looks up the exposure and optionally cancels it. It then maps the status to an outcome and
     * message key and sends one PhotographResultPayload. It throws for a faulted current match and
     * for someone else's exposure.
     */
    private static void reconcileExposure(
            final ServerPlayer player,
            final GameSession session,
            final UUID exposureId,
            final boolean cancelIfReserved
    ) {
        final GameManager runtime = ServerRuntime.get(player.level().getServer());
        // Only the runtime's current session is checked for a fault. A session that was already
        // replaced is still reported normally.
        if (runtime.session() == session && runtime.matchFaulted()) {
            throw new GameRuleException("MATCH_FAULTED");
        }
        final ExposureRecord exposure;
        // An unknown or removed exposure id (IllegalArgumentException from exposure) is answered
        // with REJECTED instead of an error.
        try {
            exposure = session.photography().exposure(exposureId);
        } catch (IllegalArgumentException stale) {
            ServerPlayNetworking.send(player, new PhotographResultPayload(
                    session.matchId().value(),
                    exposureId,
                    PhotographOutcome.REJECTED,
                    "message.veiled.photograph.failed"
            ));
            return;
        }
        // Players may only read or cancel their own exposures; anyone else's id is refused with an
        // exception.
        if (!exposure.photographer().equals(player.getUUID())) {
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        final ExposureRecord current;
        // Only a RESERVED exposure is cancelled. One already stored or committed is left alone and
        // reported as it is. The record is read again after the cancel to pick up its new status.
        if (cancelIfReserved && exposure.status() == ExposureStatus.RESERVED) {
            session.itemOperations().cancelExposure(player.getUUID(), exposureId);
            current = session.photography().exposure(exposureId);
        } else {
            current = exposure;
        }
        // RESERVED splits on whether an upload is running. For example, a reserved exposure with a
        // write in flight reports PROCESSING, and one awaiting data reports UPLOAD_REQUIRED.
        final PhotographOutcome outcome = switch (current.status()) {
            case RESERVED -> session.photography().uploadProcessing(exposureId) ? PhotographOutcome.PROCESSING : PhotographOutcome.UPLOAD_REQUIRED;
            case IMAGE_STORED -> PhotographOutcome.PROCESSING;
            case COMMITTED -> PhotographOutcome.SAVED;
            case CANCELLED -> PhotographOutcome.REJECTED;
        };
        final String messageKey = switch (outcome) {
            case UPLOAD_REQUIRED -> "message.veiled.photograph.upload_required";
            case PROCESSING -> "message.veiled.photograph.processing";
            case SAVED -> "message.veiled.photograph.saved";
            case REJECTED -> "message.veiled.photograph.failed";
        };
        ServerPlayNetworking.send(player, new PhotographResultPayload(
                session.matchId().value(),
                exposureId,
                outcome,
                messageKey
        ));
    }

    /**
     * Passes when either hand holds a stack that validates as this match's camera with the given
     * id, held by this player, with control confirmed by the item registry. Otherwise it throws
     * IllegalArgumentException.
     */
    private static void requireEquippedCamera(final ServerPlayer player, final GameSession session, final UUID cameraId) {
        final var main = new ItemStackAdapter().validate(player.getMainHandItem(), session.matchId().value(), session.items());
        final var off = new ItemStackAdapter().validate(player.getOffhandItem(), session.matchId().value(), session.items());
        final boolean equipped = Stream.of(main, off).anyMatch(item ->
                item != null
                        && item.kind() == ItemKind.CAMERA
                        && item.id().equals(cameraId)
                        && session.items().controls(player.getUUID(), cameraId)
                        && item.location() instanceof final ItemLocation.Held held
                        && held.playerId().equals(player.getUUID()));
        if (!equipped) {
            throw new IllegalArgumentException("Camera is not equipped");
        }
    }

    /**
     * The player must be actively using a camera item whose ITEM_INSTANCE component equals the
     * camera id's string form. Holding the camera without aiming it fails with
     * IllegalStateException.
     */
    private static void requireAimingCamera(final ServerPlayer player, final UUID cameraId) {
        if (!player.isUsingItem()
                || VeiledItems.kind(player.getUseItem().getItem()) != ItemKind.CAMERA
                || !cameraId.toString().equals(player.getUseItem().get(VeiledItems.ITEM_INSTANCE))) {
            throw new IllegalStateException("Camera is not being aimed");
        }
    }

    /**
     * Maps each CameraRejectedException reason to its own screen message. Any other exception gets
     * the generic capture_failed key.
     */
    private static String captureFailureMessage(final RuntimeException exception) {
        if (!(exception instanceof final CameraRejectedException rejected)) {
            return "screen.veiled.camera.capture_failed";
        }
        return switch (rejected.reason()) {
            case NO_LENS -> "screen.veiled.camera.no_lens";
            case NO_FILM -> "screen.veiled.camera.no_film";
            case FILM_EXHAUSTED -> "screen.veiled.camera.film_exhausted";
            case NO_FLASH -> "screen.veiled.camera.no_flash";
            case EXPOSURE_PENDING -> "screen.veiled.camera.pending";
        };
    }

    /**
     * Returns true only when the camera screen payload was sent. Non-camera items, refused access,
     * and validation or lens failures all return false; the failures also send feedback.
     */
    public static boolean openCamera(final ServerPlayer player, final InteractionHand hand) {
        final var stack = player.getItemInHand(hand);
        if (VeiledItems.kind(stack.getItem()) != ItemKind.CAMERA) {
            return false;
        }
        final var session = ServerRuntime.get(player.level().getServer()).session();
        final var runtime = ServerRuntime.get(player.level().getServer());
        if (!MatchPhysicalAccess.mutation(runtime, session, player)) {
            return false;
        }
        try {
            final var snapshot = new ItemStackAdapter().validate(stack, session.matchId().value(), session.items());
            // The main hand maps to the selected hotbar slot, and slot 40 stands for the offhand.
            // The item model must record the camera at exactly that slot.
            final int heldSlot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
            if (snapshot == null
                    || snapshot.kind() != ItemKind.CAMERA
                    || !snapshot.location().equals(new ItemLocation.Held(player.getUUID(), heldSlot))
                    || !session.items().controls(player.getUUID(), snapshot.id())) {
                return false;
            }
            // Container slot 1 of the camera holds film and slot 2 holds a flash. An empty film
            // slot means zero remaining exposures and a false film flag in the payload.
            final var lens = session.photography().lensForCamera(snapshot.id());
            final var filmId = session.items().containers().itemAt(session.items(), snapshot.id(), 1);
            final int exposures = filmId == null ? 0 : session.photography().filmState(filmId).remainingExposures();
            final var flashId = session.items().containers().itemAt(session.items(), snapshot.id(), 2);
            final boolean flashInstalled = flashId != null;
            // Sends the lens range, the camera's current focal length, the flash and film state,
            // remaining exposures, and whether the main hand holds the camera.
            ServerPlayNetworking.send(player, new OpenCameraPayload(
                    session.matchId().value(),
                    snapshot.id(),
                    lens.minimumMm(),
                    lens.maximumMm(),
                    session.photography().focalLengthMm(snapshot.id()),
                    flashInstalled,
                    exposures,
                    hand == InteractionHand.MAIN_HAND,
                    filmId != null
            ));
            return true;
        } catch (final CameraRejectedException exception) {
            // A camera refusal, such as a missing lens, shows the player the specific reason as
            // feedback.
            sendCameraFeedback(player, session, captureFailureMessage(exception));
            return false;
        } catch (final RuntimeException exception) {
            Veiled.LOGGER.error(
                    "Camera opening failed: player={}, hand={}",
                    player.getUUID(),
                    hand,
                    exception
            );
            sendCameraFeedback(player, session, "screen.veiled.camera.capture_failed");
            return false;
        }
    }

    /**
     * Shows the key as interaction feedback for three seconds. The match id is null when no
     * session exists.
     */
    private static void sendCameraFeedback(final ServerPlayer player, final GameSession session, final String translationKey) {
        ServerPlayNetworking.send(player, new InteractionFeedbackPayload(
                session == null ? null : session.matchId().value(),
                translationKey,
                VeiledTicks.seconds(3L)
        ));
    }

    /**
     * Returns false only for non-photograph items. Otherwise it always returns true, even on
     * failure, and reports each failure as feedback through rejectPhotograph.
     */
    public static boolean openHeldPhotograph(final ServerPlayer player, final InteractionHand hand) {
        final var stack = player.getItemInHand(hand);
        if (VeiledItems.kind(stack.getItem()) != ItemKind.PHOTOGRAPH) {
            return false;
        }
        final GameSession session = ServerRuntime.get(player.level().getServer()).session();
        if (session == null) {
            rejectPhotograph(player, null, PhotographOpenFailure.NO_MATCH);
            return true;
        }
        // The item id is resolved here only for the error log. It may be null when the stack does
        // not validate.
        final var represented = new ItemStackAdapter().validate(stack, session.matchId().value(), session.items());
        final UUID itemId = represented == null ? null : represented.id();
        try {
            // Both match membership and physical access are required, and both failures report
            // NOT_PARTICIPANT.
            final GamePlayer participant = session.findPlayer(player.getUUID());
            if (participant == null) {
                throw new PhotographOpenException(PhotographOpenFailure.NOT_PARTICIPANT);
            }
            if (!MatchPhysicalAccess.participant(ServerRuntime.get(player.level().getServer()), session, player)) {
                throw new PhotographOpenException(PhotographOpenFailure.NOT_PARTICIPANT);
            }
            final MatchItem item = requireEquippedPhotograph(player, session, hand);
            // PhotographOpenException is private to this class, so anything thrown by
            // developedPhoto lands in the general catch and reports INTERNAL_ERROR.
            final PhotoRecord photograph = session.photography().developedPhoto(player.getUUID(), item.id());
            readPhotograph(player, session, item.id(), photograph, hand);
        } catch (final PhotographOpenException exception) {
            rejectPhotograph(player, session, exception.failure());
        } catch (final RuntimeException exception) {
            Veiled.LOGGER.error(
                    "Photograph interaction failed: player={}, match={}, item={}, hand={}",
                    player.getUUID(),
                    session.matchId().value(),
                    itemId,
                    hand,
                    exception
            );
            rejectPhotograph(player, session, PhotographOpenFailure.INTERNAL_ERROR);
        }
        return true;
    }

    /**
     * Checks in order that the stack validates, is a photograph, sits in this hand's exact slot
     * and is controlled by the player. Each check that fails throws its own PhotographOpenFailure.
     */
    private static MatchItem requireEquippedPhotograph(
            final ServerPlayer player,
            final GameSession session,
            final InteractionHand hand
    ) {
        final var stack = player.getItemInHand(hand);
        final var item = new ItemStackAdapter().validate(stack, session.matchId().value(), session.items());
        if (item == null) {
            throw new PhotographOpenException(PhotographOpenFailure.INVALID_ITEM);
        }
        if (item.kind() != ItemKind.PHOTOGRAPH) {
            throw new PhotographOpenException(PhotographOpenFailure.NOT_DEVELOPED);
        }
        final int heldSlot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
        if (!item.location().equals(new ItemLocation.Held(player.getUUID(), heldSlot))) {
            throw new PhotographOpenException(PhotographOpenFailure.WRONG_LOCATION);
        }
        if (!session.items().controls(player.getUUID(), item.id())) {
            throw new PhotographOpenException(PhotographOpenFailure.NOT_AUTHORIZED);
        }
        return item;
    }

    /**
     * Sends the failure's translation key as three-second feedback; the match id is null when
     * there is no session.
     */
    private static void rejectPhotograph(
            final ServerPlayer player,
            final GameSession session,
            final PhotographOpenFailure failure
    ) {
        ServerPlayNetworking.send(player, new InteractionFeedbackPayload(
                session == null ? null : session.matchId().value(),
                failure.translationKey(),
                VeiledTicks.seconds(3L)
        ));
    }

    /**
     * Opens a photograph by item id rather than by hand, so the read later skips the hand check.
     * It throws IllegalArgumentException to the caller when the item is not a photograph this
     * player controls.
     */
    public static void openPhotograph(final ServerPlayer player, final GameSession session, final UUID itemId) {
        final MatchItem item = session.items().require(itemId);
        if (item.kind() != ItemKind.PHOTOGRAPH || !session.items().controls(player.getUUID(), itemId)) {
            throw new IllegalArgumentException("Photograph is not controlled by this player");
        }
        final PhotoRecord photograph = session.photography().developedPhoto(player.getUUID(), itemId);
        readPhotograph(player, session, itemId, photograph, null);
    }

    /**
     * Reads the image asynchronously and sends the view only if the world still matches when the
     * read completes. expectedHand null means the caller already chose the item by id.
     */
    private static void readPhotograph(
            final ServerPlayer player,
            final GameSession session,
            final UUID itemId,
            final PhotoRecord photograph,
            final InteractionHand expectedHand
    ) {
        final var server = player.level().getServer();
        final PhotoStorageLease storage = (PhotoStorageLease) session.photography().repository();
        storage.readAsync(photograph.photoId())
                .whenComplete((image, error) -> storage.deliver(() -> {
                    // A changed session, a reconnected or absent player, or a departed participant
                    // silently drops the result.
                    if (ServerRuntime.get(server).session() != session
                            || server.getPlayerList().getPlayer(player.getUUID()) != player
                            || session.findPlayer(player.getUUID()) == null) {
                        return;
                    }
                    // Every exception in this callback is swallowed, including a WRONG_LOCATION or
                    // other failure from requireEquippedPhotograph, so those cases end with no
                    // reply.
                    try {
                        if (!MatchPhysicalAccess.participant(ServerRuntime.get(server), session, player)) {
                            return;
                        }
                        // When opened from a hand, the same photograph must still be held in that
                        // hand, so swapping items during the read cancels the view.
                        if (expectedHand != null && !requireEquippedPhotograph(player, session, expectedHand).id().equals(itemId)) {
                            return;
                        }
                        // The photo record must equal the one that was read, so a record replaced
                        // during the read is not shown with an outdated image.
                        if (!session.photography().developedPhoto(player.getUUID(), itemId).equals(photograph)) {
                            return;
                        }
                        // A failed read is the only late failure that gets feedback
                        // (IMAGE_UNAVAILABLE), and it comes only after all the freshness checks
                        // pass.
                        if (error != null) {
                            rejectPhotograph(player, session, PhotographOpenFailure.IMAGE_UNAVAILABLE);
                            return;
                        }
                        ServerPlayNetworking.send(player, new PhotographViewPayload(
                                session.matchId().value(),
                                itemId,
                                image,
                                photograph.dimension(),
                                photograph.x(),
                                photograph.y(),
                                photograph.z(),
                                photograph.yaw(),
                                photograph.pitch(),
                                photograph.phase(),
                                photograph.targetEntityId()
                        ));
                    } catch (RuntimeException ignored) {
                    }
                }));
    }

    /**
     * Carries a PhotographOpenFailure through the photograph-open path so each catch site can send
     * that failure's own feedback key.
     */
    private static final class PhotographOpenException extends RuntimeException {
        private final PhotographOpenFailure failure;

        private PhotographOpenException(final PhotographOpenFailure failure) {
            this.failure = failure;
        }

        private PhotographOpenFailure failure() {
            return failure;
        }
    }
}
