/*
 * Turns a shutter request for the match being viewed into a 640x360 photograph and uploads it once
 * the server grants an exposure for the same request id. Requests wait in an insertion-ordered
 * queue of at most four until claimed. capture reads back the main render target, crops and scales
 * it, applies the flash if asked, stores the frame, and sends the capture request on the main
 * thread. Encoding starts only when both a stored frame and a grant exist for one id, so whichever
 * arrives second triggers it. A single encoder thread writes the JPEG and hands the upload back to
 * the main thread. Rejection or clearing removes an id from all three maps and closes its stored
 * frame's diagnostic work as cancelled.
 */
package net.dornerex.veiled.client.photography;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.item.CameraCaptureRenderer;
import net.dornerex.veiled.client.item.CameraFlashEffect;
import net.dornerex.veiled.client.item.CameraProjection;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.photography.CameraCapturePayload;
import net.dornerex.veiled.network.payload.photography.CameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.UploadPhotographPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

/** Queues a camera shutter locally and encodes the image only after the server grants exposure. */
public final class ClientPhotographCapture {

	/**
	 * Fixed output size of every photograph; the crop, scaling, pixel array stride and encoder all
	 * assume these values.
	 */
	private static final int WIDTH = 640;
	private static final int HEIGHT = 360;
	/**
	 * One daemon worker with room for two queued tasks; with AbortPolicy, a third pending encode
	 * makes execute throw, and encodeGranted turns that into a failed capture.
	 */
	private static final ThreadPoolExecutor ENCODER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(2), task -> {
		Thread thread = new Thread(task, "Veiled photograph encoder");
		thread.setDaemon(true);
		return thread;
	}, new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Captured pixels waiting for a grant, capped at four; because this is a HashMap, the entry
	 * evicted on overflow is the first in hash iteration order.
	 */
	private static final Map<UUID, CapturedFrame> FRAMES = new HashMap<>();
	/**
	 * Exposure grants waiting for their frame, also capped at four with the same HashMap eviction.
	 */
	private static final Map<UUID, CameraExposurePayload> GRANTS = new HashMap<>();
	/**
	 * LinkedHashMap keeps insertion order, which lets claimForExtraction hand out the oldest
	 * waiting request first.
	 */
	private static final Map<UUID, CameraCapturePayload> WAITING_FOR_FRAME = new LinkedHashMap<>();

	private ClientPhotographCapture() {}

	/**
	 * Ignored when nothing is being viewed or the request is for another match; when four requests
	 * already wait, the new one is failed instead of displacing an older one.
	 */
	public static void captureAtShutter(CameraCapturePayload request) {
		PlayerGameView view = ClientGameState.view();
		if (view == null || !view.matchId().equals(request.matchId())) return;
		synchronized (WAITING_FOR_FRAME) {
			if (WAITING_FOR_FRAME.size() >= 4) {
				failShutter(request.requestId());
				return;
			}
			WAITING_FOR_FRAME.put(request.requestId(), request);
		}
	}

	/** Removes and returns the oldest shutter request still waiting for a frame, or null. */
	static CameraCapturePayload claimForExtraction() {
		synchronized (WAITING_FOR_FRAME) {
			if (WAITING_FOR_FRAME.isEmpty()) return null;
			var first = WAITING_FOR_FRAME.entrySet().iterator().next();
			WAITING_FOR_FRAME.remove(first.getKey());
			return first.getValue();
		}
	}

	/**
	 * Diagnostic work begins before submission; the readback callback then crops, scales and
	 * stores the frame, and every failure path ends in failShutter so the viewfinder is told.
	 */
	public static void capture(CameraCapturePayload request) {
		Minecraft client = Minecraft.getInstance();
		var work = ClientDiagnostics.beginOperation(request.requestId());
		try {
			Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget(), image -> {
				var processing = ClientDiagnostics.beginWork(work);
				long copiedPixels = 0; var outcome = WorkOutcome.COMPLETED; Throwable failure = null;
				try (NativeImage raw = image) {
					int sourceWidth = image.getWidth();
					int sourceHeight = image.getHeight();
					// An empty readback cannot be cropped; the return still runs the finally
					// block, which records the work as FAILED.
					if (sourceWidth <= 0 || sourceHeight <= 0) {
						outcome = WorkOutcome.FAILED;
						failShutter(request.requestId()); return;
					}
					// Centered crop of the frame, narrowed further by the lens crop factor.
					var crop = CameraProjection.centeredCrop(sourceWidth, sourceHeight, WIDTH, HEIGHT);
					double cropFactor = CameraCaptureRenderer.cropFactor(request.focalLengthMm());
					// Dividing by the crop factor shrinks the crop about its centre, e.g. a
					// 1280x720 crop at (0,0) with factor 2 gives a 640x360 region at (320,180).
					double subWidth = crop.width() / cropFactor;
					double subHeight = crop.height() / cropFactor;
					double subX = crop.x() + (crop.width() - subWidth) / 2.0;
					double subY = crop.y() + (crop.height() - subHeight) / 2.0;
					// Copy colour only; alpha is dropped.
					BufferedImage colour = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_RGB);
					for (int y = 0; y < sourceHeight; y++) {
						for (int x = 0; x < sourceWidth; x++) {
							colour.setRGB(x, y, image.getPixel(x, y) & 0x00FFFFFF); copiedPixels++;
						}
					}
					BufferedImage scaled = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
					var graphics = scaled.createGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					// The source rectangle floors its start and ceils its end, so a fractional
					// sub-region is fully covered, widening it by under a pixel on each side.
					graphics.drawImage(colour, 0, 0, WIDTH, HEIGHT,
							(int) Math.floor(subX), (int) Math.floor(subY),
							(int) Math.ceil(subX + subWidth), (int) Math.ceil(subY + subHeight), null);
					graphics.dispose();
					// Row-major packed RGB with a stride of WIDTH, the layout encodeAndUpload
					// writes back unchanged.
					int[] pixels = scaled.getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
					if (request.flash()) CameraFlashEffect.illuminateInPlace(pixels);
					synchronized (FRAMES) {
						// Keeps at most four stored frames; an evicted frame's capture work is
						// closed as cancelled so it is not left open.
						if (FRAMES.size() >= 4) {
							CapturedFrame old = FRAMES.remove(FRAMES.keySet().iterator().next());
							completeCapture(old.work(), WorkOutcome.CANCELLED, null);
						}
						FRAMES.put(request.requestId(), new CapturedFrame(WIDTH, HEIGHT, pixels, work));
					}
					// On the main thread the request is sent only if the viewfinder still expects
					// it and a connection exists; otherwise the stored frame is dropped through
					// captureRejected.
					Minecraft.getInstance().execute(() -> {
						if (!CameraViewfinderState.isPending(request.requestId())
								|| Minecraft.getInstance().getConnection() == null) {
							captureRejected(request.requestId());
							return;
						}
						ClientParticipantRequests.send(RequestDeferredPayload.Family.CAMERA_CAPTURE,
								request.matchId(), request.requestId(), request);
					});
					// Called here too because the grant may already have arrived before the frame
					// was ready.
					encodeGranted(request.requestId());
				} catch (Exception exception) {
					outcome = WorkOutcome.of(exception);
					failure = exception;
					completeCapture(work, outcome, null);
					failShutter(request.requestId());
				} finally {
					ClientDiagnostics.completeWork(DiagnosticStage.PHOTO_PREPARE, processing, copiedPixels,
							outcome, DiagnosticFailurePoint.PHOTO_READBACK_PROCESS, failure);
					if (outcome != WorkOutcome.COMPLETED) {
						completeCapture(work, outcome, null);
					}
				}
			});
		} catch (RuntimeException exception) {
			ClientDiagnostics.completeWork(DiagnosticStage.PHOTO_CAPTURE, work, 0,
					WorkOutcome.of(exception), DiagnosticFailurePoint.PHOTO_READBACK_SUBMIT, exception);
			failShutter(request.requestId());
		}
	}

	/**
	 * Stores the grant, evicting one entry when four are held, then tries to pair it with a frame.
	 */
	public static void exposureGranted(CameraExposurePayload payload) {
		synchronized (GRANTS) {
			if (GRANTS.size() >= 4) GRANTS.remove(GRANTS.keySet().iterator().next());
			GRANTS.put(payload.requestId(), payload);
		}
		encodeGranted(payload.requestId());
	}

	/**
	 * Removes the id from all three maps; a stored frame's work is closed as cancelled, while
	 * queued requests and grants are just dropped.
	 */
	public static void captureRejected(UUID requestId) {
		synchronized (WAITING_FOR_FRAME) { WAITING_FOR_FRAME.remove(requestId); }
		synchronized (FRAMES) {
			CapturedFrame frame = FRAMES.remove(requestId);
			if (frame != null) completeCapture(frame.work(), WorkOutcome.CANCELLED, null);
		}
		synchronized (GRANTS) { GRANTS.remove(requestId); }
	}

	/**
	 * Empties all pending state, cancelling the work of every stored frame.
	 */
	public static void clearPending() {
		synchronized (WAITING_FOR_FRAME) { WAITING_FOR_FRAME.clear(); }
		synchronized (FRAMES) {
			FRAMES.values().forEach(frame -> completeCapture(frame.work(), WorkOutcome.CANCELLED, null));
			FRAMES.clear();
		}
		synchronized (GRANTS) { GRANTS.clear(); }
	}

	/**
	 * Returns without effect until both halves exist; the pair is taken out of both maps before
	 * the encode is queued.
	 */
	private static void encodeGranted(UUID requestId) {
		CapturedFrame frame;
		synchronized (FRAMES) { frame = FRAMES.get(requestId); }
		CameraExposurePayload grant;
		synchronized (GRANTS) { grant = GRANTS.get(requestId); }
		if (frame == null || grant == null) return;
		synchronized (FRAMES) { FRAMES.remove(requestId); }
		synchronized (GRANTS) { GRANTS.remove(requestId); }
		try {
			ENCODER.execute(() -> encodeAndUpload(grant, frame.pixels(), frame.work()));
		} catch (RuntimeException exception) {
			// The executor refused the task (for example its queue of two is full), so the capture
			// fails and the granted exposure is cancelled.
			completeCapture(frame.work(), WorkOutcome.of(exception), exception);
			cancel(grant, "screen.veiled.camera.capture_failed");
		}
	}

	/**
	 * Local state is cleared at once, but the viewfinder notice and message are posted to the main
	 * thread.
	 */
	private static void failShutter(UUID requestId) {
		captureRejected(requestId);
		Minecraft.getInstance().execute(() -> {
			CameraViewfinderState.localCaptureFailed(requestId);
			viewClientMessage("screen.veiled.camera.capture_failed");
		});
	}

	private record CapturedFrame(int width, int height, int[] pixels,
			ClientDiagnostics.WorkToken work) {}

	/**
	 * Runs on the encoder thread; its result goes back to the main thread through
	 * Minecraft.execute.
	 */
	private static void encodeAndUpload(CameraExposurePayload payload, int[] pixels,
			ClientDiagnostics.WorkToken work) {
		var encoding = ClientDiagnostics.beginWork(work);
		var encodingOutcome = WorkOutcome.COMPLETED; Throwable encodingFailure = null;
		try {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
			var bytes = new ByteArrayOutputStream();
			var imageWriters = ImageIO.getImageWritersByFormatName("jpg");
			// No JPEG writer counts as an IOException and ends in the capture_failed path below.
			if (!imageWriters.hasNext()) throw new IOException("JPEG writer unavailable");
			ImageWriter writer = imageWriters.next();
			try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(output);
				ImageWriteParam parameters = writer.getDefaultWriteParam();
				// Quality 0.92 is applied only when the writer supports explicit compression;
				// otherwise its defaults are used.
				if (parameters.canWriteCompressed()) {
					parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					parameters.setCompressionQuality(0.92F);
				}
				writer.write(null, new IIOImage(image, null, null), parameters);
			} finally {
				writer.dispose();
			}
			// 262144 bytes is a 256 KiB cap; a larger JPEG fails the capture and cancels the
			// exposure with the image_too_large message.
			if (bytes.size() > 262144) {
				encodingOutcome = WorkOutcome.FAILED;
				completeCapture(work, encodingOutcome, null);
				cancel(payload, "screen.veiled.camera.image_too_large"); return;
			}
			UploadPhotographPayload upload = new UploadPhotographPayload(payload.matchId(),
					payload.exposureId(), bytes.toByteArray());
			Minecraft.getInstance().execute(() -> {
				PlayerGameView view = ClientGameState.view();
				// The upload is dropped and its work cancelled if the player disconnected or
				// switched match while encoding ran.
				if (Minecraft.getInstance().getConnection() == null || view == null
						|| !view.matchId().equals(payload.matchId())) {
					completeCapture(work, WorkOutcome.CANCELLED, null);
					return;
				}
				ClientCaptureOperations.submitted(upload, work);
			});
		} catch (IOException | RuntimeException exception) {
			encodingOutcome = WorkOutcome.of(exception);
			encodingFailure = exception;
			completeCapture(work, encodingOutcome, null);
			cancel(payload, "screen.veiled.camera.capture_failed");
		} finally {
			// Records the encoding stage separately from the overall capture work, with a count of
			// one image.
			ClientDiagnostics.completeWork(DiagnosticStage.PHOTO_ENCODE, encoding, 1, encodingOutcome,
					DiagnosticFailurePoint.PHOTO_ENCODE, encodingFailure);
		}
	}

	/**
	 * Closes the overall capture token that capture opened, with a count of one.
	 */
	private static void completeCapture(ClientDiagnostics.WorkToken work, WorkOutcome outcome,
			Throwable failure) {
		ClientDiagnostics.completeWork(DiagnosticStage.PHOTO_CAPTURE, work, 1, outcome,
				DiagnosticFailurePoint.PHOTO_ENCODE, failure);
	}

	/**
	 * Runs on the main thread and only acts while still connected to the same match, so a stale
	 * exposure is not cancelled for a new match.
	 */
	private static void cancel(CameraExposurePayload payload, String message) {
		Minecraft.getInstance().execute(() -> {
			PlayerGameView view = ClientGameState.view();
			if (Minecraft.getInstance().getConnection() == null || view == null
					|| !view.matchId().equals(payload.matchId())) return;
			ClientCaptureOperations.cancel(payload.matchId(), payload.exposureId());
			viewClientMessage(message);
		});
	}

	public static void viewClientMessage(String translationKey) {
		// The message stays visible for three seconds.
		ClientUiState.showInteractionFeedback(Component.translatable(translationKey), VeiledTicks.seconds(3));
	}
}
