/*
 * Tracks the client's camera viewfinder: which camera is configured, whether the player is aiming
 * it, and the one capture request that may be in flight. All state is static and shared;
 * `configure` sets up a controller from the server's open payload, `shutter` starts a request, and
 * the exposure, rejection and result handlers move that request forward or clear it. A per-tick
 * check clears the state when the player leaves the game, opens a screen or stops holding the
 * matching camera, and also times out a request that never got an exposure id. Focal length and
 * flash choices are kept per camera id in two bounded maps, and a HUD element draws the viewfinder
 * only while aiming.
 */
package net.dornerex.veiled.client.photography;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.item.CameraCaptureRenderer;
import net.dornerex.veiled.client.item.CameraController;
import net.dornerex.veiled.client.item.CameraProjection;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.photography.CameraCapturePayload;
import net.dornerex.veiled.network.payload.photography.CameraCaptureRejectedPayload;
import net.dornerex.veiled.network.payload.photography.CameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraCaptureRequestPayload;
import net.dornerex.veiled.network.payload.photography.OpenCameraPayload;
import net.dornerex.veiled.network.payload.photography.PhotographOutcome;
import net.dornerex.veiled.network.payload.photography.PhotographResultPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class CameraViewfinderState {
	/**
	 * Null when no camera is configured; `tick` and `isAiming()` treat null as not aiming.
	 */
	private static CameraController controller;
	private static boolean flashInstalled;
	private static boolean flashEnabled;
	private static int filmExposures;
	private static boolean filmInstalled;
	private static boolean aiming;
	private static InteractionHand activeHand = InteractionHand.MAIN_HAND;
	/**
	 * The request id awaiting a server reply; replies and failures for any other id are ignored
	 * here.
	 */
	private static UUID pendingRequestId;
	private static boolean pendingFlash;
	/**
	 * Counts ticks spent waiting for an exposure id; -1 marks that a cancel was already sent, so
	 * the timeout in `tick` does not fire again.
	 */
	private static int pendingTicks;
	/**
	 * Set when a cancel could not be confirmed; the next shutter press sends the cancel again.
	 */
	private static boolean cancellationUnresolved;
	/**
	 * Set to 2 when a flash exposure is granted and counted down once per tick; `render` whitens
	 * the screen while it is above zero.
	 */
	private static int flashOverlayTicks;
	/**
	 * These maps keep insertion order and are trimmed to 64 entries by removing the first key.
	 * Re-putting an existing key does not move it, so the camera first stored is evicted first.
	 */
	private static final LinkedHashMap<UUID, Double> focalPreferences = new LinkedHashMap<>();
	private static final LinkedHashMap<UUID, Boolean> flashPreferences = new LinkedHashMap<>();

	private CameraViewfinderState() {}

	public static void register() {
		ClientCaptureOperations.register();
		ClientTickEvents.END_CLIENT_TICK.register(CameraViewfinderState::tick);
		// Drawn before chat so chat stays on top of the viewfinder.
		HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Veiled.id("camera_viewfinder"),
			(graphics, delta) -> render(Minecraft.getInstance(), graphics));
	}

	/**
	 * A new controller is built only when the camera or match changes. The outgoing camera's focal
	 * length is saved first, and the new one starts from its saved length or, failing that, the
	 * payload's. Flash starts off unless it is installed and this camera's saved preference is on.
	 */
	public static void configure(OpenCameraPayload payload) {
		activeHand = payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		if (controller == null || !controller.cameraId().equals(payload.cameraId())
			|| !controller.matchId().equals(payload.matchId())) {
			rememberFocalLength();
			double initialFocalLength = focalPreferences.getOrDefault(
				payload.cameraId(), payload.focalLengthMm()
			);
			controller = new CameraController(
				payload.matchId(), payload.cameraId(), payload.minFocalLength(),
				payload.maxFocalLength(), initialFocalLength
			);
		}
		flashInstalled = payload.flashInstalled();
		filmExposures = payload.filmExposures();
		filmInstalled = payload.filmInstalled();
		flashEnabled = flashInstalled && flashPreferences.getOrDefault(payload.cameraId(), false);
	}

	public static boolean isAiming() {
		return aiming && controller != null;
	}

	/**
	 * Whether the local player is currently using any camera item.
	 */
	public static boolean isCameraUseActive(Minecraft client) {
		return client.player != null && client.player.isUsingItem()
			&& VeiledItems.kind(client.player.getUseItem().getItem()) == ItemKind.CAMERA;
	}

	public static boolean isPending(UUID requestId) {
		return requestId != null && requestId.equals(pendingRequestId);
	}

	/**
	 * Refused while an exposure is pending, so the flash state captured at the shutter cannot
	 * change under an open request.
	 */
	public static boolean toggleFlash() {
		if (!isAiming() || !flashInstalled || controller.exposurePending()) {
			return false;
		}
		flashEnabled = !flashEnabled;
		flashPreferences.put(controller.cameraId(), flashEnabled);
		while (flashPreferences.size() > 64) {
			flashPreferences.remove(flashPreferences.keySet().iterator().next());
		}
		return true;
	}

	/**
	 * Returns true when the press was handled, either by sending, retrying, cancelling or showing
	 * a message. This uses the live aiming check, not the cached flag. While an exposure is
	 * pending, a granted exposure id retries that operation, an unresolved cancel is resent, and
	 * anything else is ignored.
	 */
	public static boolean shutter(Minecraft client) {
		if (controller == null || !isAiming(client)) {
			return false;
		}
		if (controller.exposurePending()) {
			if (controller.pendingExposureId() != null) {
				return ClientCaptureOperations.retry(controller.matchId(), controller.pendingExposureId());
			}
			if (cancellationUnresolved) {
				cancelPendingRequest();
				return true;
			}
			return false;
		}
		PlayerGameView view = ClientGameState.view();
		if (view == null) {
			ClientPhotographCapture.viewClientMessage("screen.veiled.camera.unavailable");
			return true;
		}
		if (filmExposures < 1) {
			ClientPhotographCapture.viewClientMessage(filmInstalled
				? "screen.veiled.camera.film_exhausted"
				: "screen.veiled.camera.no_film");
			return true;
		}
		// The pending fields are set before the capture call, so a later reply or local failure
		// can be matched against this request id.
		UUID requestId = ClientItemRequestIds.create();
		pendingRequestId = requestId;
		cancellationUnresolved = false;
		pendingFlash = flashEnabled;
		pendingTicks = 0;
		controller.reserveExposure();
		ClientPhotographCapture.captureAtShutter(new CameraCapturePayload(
			controller.matchId(), requestId, controller.cameraId(),
			controller.focalLengthMm(), flashEnabled
		));
		return true;
	}

	/**
	 * A grant for another camera or request is still forwarded, but it leaves the controller
	 * alone. A repeated grant for the same exposure id is dropped, so it is not forwarded twice
	 * and does not flash twice. Setting `pendingTicks` to 0 also clears the -1 cancel marker.
	 */
	public static void exposureGranted(CameraExposurePayload payload) {
		if (!matches(payload.matchId(), payload.cameraId())
			|| !payload.requestId().equals(pendingRequestId)) {
			ClientPhotographCapture.exposureGranted(payload);
			return;
		}
		if (payload.exposureId().equals(controller.pendingExposureId())) {
			return;
		}
		controller.exposureGranted(payload.exposureId());
		pendingTicks = 0;
		if (pendingFlash) {
			flashOverlayTicks = 2;
		}
		ClientPhotographCapture.exposureGranted(payload);
	}

	public static void captureRejected(CameraCaptureRejectedPayload payload) {
		if (!matches(payload.matchId(), payload.cameraId())
			|| !payload.requestId().equals(pendingRequestId)) {
			return;
		}
		controller.requestFailed();
		// This rejection message means the server reports no flash, so flash is disabled locally.
		// The stored preference is set to off, so a later `configure` keeps it off.
		if ("screen.veiled.camera.no_flash".equals(payload.message())) {
			flashInstalled = false;
			flashEnabled = false;
			flashPreferences.put(controller.cameraId(), false);
		}
		pendingFlash = false;
		pendingRequestId = null;
		pendingTicks = 0;
		ClientPhotographCapture.captureRejected(payload.requestId());
		ClientPhotographCapture.viewClientMessage(payload.message());
	}

	/**
	 * Processing and upload-required are intermediate outcomes and change nothing. The controller
	 * is told about any finished exposure in this match, but pending state is cleared only when it
	 * is the exposure this viewfinder is waiting on. Film drops by one only on SAVED and never
	 * goes below 0.
	 */
	public static void photographResult(PhotographResultPayload payload) {
		if (controller == null || !controller.matchId().equals(payload.matchId())) {
			return;
		}
		if (payload.outcome() == PhotographOutcome.PROCESSING
			|| payload.outcome() == PhotographOutcome.UPLOAD_REQUIRED) {
			return;
		}
		boolean matchingExposure = payload.exposureId().equals(controller.pendingExposureId());
		controller.exposureFinished(payload.exposureId());
		if (!matchingExposure) {
			return;
		}
		pendingRequestId = null;
		pendingTicks = 0;
		pendingFlash = false;
		if (payload.outcome() == PhotographOutcome.SAVED) {
			filmExposures = Math.max(0, filmExposures - 1);
		}
	}

	public static void scroll(double amount) {
		if (!isAiming() || amount == 0) {
			return;
		}
		// Each step is 5% of the current focal length, at least 1, with the scroll's sign: 50 mm
		// gives ±2.5, while 10 mm gives 0.5, which is raised to ±1.0.
		double steps = Math.copySign(Math.max(1.0, controller.focalLengthMm() * 0.05), amount);
		controller.scroll(steps);
		rememberFocalLength();
	}

	public static float adjustFov(float vanillaFov) {
		if (!isAiming()) {
			return vanillaFov;
		}
		// Replaces the game's field of view with the vertical angle for the current focal length
		// on a 16:9 frame.
		return (float) CameraCaptureRenderer.verticalFovDegrees(
			controller.focalLengthMm(), 16, 9
		);
	}

	/**
	 * Preferences survive this; the current focal length is stored before the controller is
	 * dropped.
	 */
	public static void clear() {
		rememberFocalLength();
		controller = null;
		flashInstalled = false;
		flashEnabled = false;
		filmExposures = 0;
		filmInstalled = false;
		aiming = false;
		pendingRequestId = null;
		pendingTicks = 0;
		pendingFlash = false;
	}

	public static void matchEnded(UUID matchId) {
		if (controller != null && controller.matchId().equals(matchId)) {
			clear();
		}
		// Flash preferences are dropped at the end of every match, even one that doesn't own the
		// controller; focal preferences are kept.
		flashPreferences.clear();
	}

	private static void rememberFocalLength() {
		if (controller == null) {
			return;
		}
		focalPreferences.put(controller.cameraId(), controller.focalLengthMm());
		while (focalPreferences.size() > 64) {
			focalPreferences.remove(focalPreferences.keySet().iterator().next());
		}
	}

	private static void tick(Minecraft client) {
		// The overlay countdown runs even with no controller, so a flash always fades.
		if (flashOverlayTicks > 0) {
			flashOverlayTicks--;
		}
		if (controller == null) {
			aiming = false;
			return;
		}
		if (client.player == null || client.level == null || client.gui.screen() != null
			|| !ClientGameState.inGame() || !ClientGameState.view().matchId().equals(controller.matchId())
			|| !holdsCamera(client, controller.cameraId())) {
			clear();
			return;
		}
		// The timeout fires on the 101st tick of waiting for an exposure id, because the count
		// goes 1, 2 … 101 and 101 is the first value above 100. A count of -1 skips it.
		if (controller.awaitingExposureId() && pendingTicks >= 0 && ++pendingTicks > 100) {
			cancelPendingRequest();
		}
		aiming = isAiming(client);
	}

	/**
	 * `pendingRequestId` is kept, so `isPending` still matches this request while the cancel is in
	 * flight. The capture request is completed locally before the cancel is sent. A failed send
	 * and the callback given to `send` both lead to the unresolved-cancel handling.
	 */
	private static void cancelPendingRequest() {
		UUID request = pendingRequestId;
		if (request == null) {
			return;
		}
		pendingTicks = -1;
		cancellationUnresolved = false;
		UUID match = controller.matchId();
		ClientParticipantRequests.complete(match, request, RequestDeferredPayload.Family.CAMERA_CAPTURE);
		CancelCameraCaptureRequestPayload cancel = new CancelCameraCaptureRequestPayload(
			match, request, controller.cameraId()
		);
		boolean sent = ClientParticipantRequests.send(
			RequestDeferredPayload.Family.CAPTURE_CANCEL, match, request, cancel,
			() -> cancellationUnresolved(request)
		);
		if (!sent) {
			cancellationUnresolved(request);
		}
	}

	private static void cancellationUnresolved(UUID request) {
		// Does nothing if the request is no longer pending or an exposure id has arrived in the
		// meantime.
		if (!isPending(request) || !controller.awaitingExposureId()) {
			return;
		}
		cancellationUnresolved = true;
		ClientPhotographCapture.viewClientMessage("screen.veiled.camera.outcome_unknown");
	}

	/**
	 * Aiming requires first person, viewing from the player's own entity, and using the configured
	 * hand with a stack whose identity is this camera.
	 */
	private static boolean isAiming(Minecraft client) {
		return client.player != null && client.options.getCameraType().isFirstPerson()
			&& client.getCameraEntity() == client.player
			&& client.player.isUsingItem()
			&& client.player.getUsedItemHand() == activeHand
			&& matchesStack(client.player.getUseItem(), controller.cameraId());
	}

	/**
	 * Checks only the configured hand, and only that it holds the camera, not that the camera is
	 * being used.
	 */
	private static boolean holdsCamera(Minecraft client, UUID cameraId) {
		return matchesStack(activeHand == InteractionHand.MAIN_HAND
			? client.player.getMainHandItem() : client.player.getOffhandItem(), cameraId);
	}

	private static boolean matchesStack(ItemStack stack, UUID cameraId) {
		if (stack.isEmpty() || VeiledItems.kind(stack.getItem()) != ItemKind.CAMERA) {
			return false;
		}
		String identity = stack.get(VeiledItems.ITEM_INSTANCE);
		// The item-instance component must hold this camera id's string form; a stack without it
		// never matches.
		return identity != null && cameraId.toString().equals(identity);
	}

	private static boolean matches(UUID matchId, UUID cameraId) {
		return controller != null && controller.matchId().equals(matchId)
			&& controller.cameraId().equals(cameraId);
	}

	/**
	 * Like a server rejection, but it shows no message and forwards nothing.
	 */
	public static void localCaptureFailed(UUID requestId) {
		if (requestId != null && requestId.equals(pendingRequestId) && controller != null) {
			controller.requestFailed();
			pendingRequestId = null;
			pendingFlash = false;
			pendingTicks = 0;
		}
	}

	private static void render(Minecraft client, GuiGraphicsExtractor graphics) {
		if (!isAiming() || client.player == null) {
			return;
		}
		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		if (flashOverlayTicks > 0) {
			graphics.fill(0, 0, width, height, 0x48FFFFFF);
		}
		int color = 0xE6F0E8DA;
		// The 16:9 frame is centered in the GUI; the four fills below dim everything outside it.
		// The left and right bands are full height, and the top and bottom bands run only between
		// them, so no area is darkened twice.
		CameraProjection.Rectangle frame = CameraProjection.centeredFrame(width, height, 16, 9);
		int left = frame.x();
		int top = frame.y();
		int right = left + frame.width();
		int bottom = top + frame.height();
		graphics.fill(0, 0, left, height, 0x54000000);
		graphics.fill(right, 0, width, height, 0x54000000);
		graphics.fill(left, 0, right, top, 0x54000000);
		graphics.fill(left, bottom, right, height, 0x54000000);
		// Corner brackets are a tenth of the frame's shorter side, at least 8 pixels, and 2 pixels
		// thick; a 320×180 frame gives 18.
		int marker = Math.max(8, Math.min(frame.width(), frame.height()) / 10);
		graphics.fill(left, top, left + marker, top + 2, color);
		graphics.fill(left, top, left + 2, top + marker, color);
		graphics.fill(right - marker, top, right, top + 2, color);
		graphics.fill(right - 2, top, right, top + marker, color);
		graphics.fill(left, bottom - 2, left + marker, bottom, color);
		graphics.fill(left, bottom - marker, left + 2, bottom, color);
		graphics.fill(right - marker, bottom - 2, right, bottom, color);
		graphics.fill(right - 2, bottom - marker, right, bottom, color);
		// The status text sits 52 pixels above the bottom, with the flash state and its key hint
		// stacked 13 and 26 pixels above it.
		int y = height - 52;
		Component focal = Component.translatable(
			"screen.veiled.camera.focal",
			String.format(Locale.ROOT, "%.0f", controller.focalLengthMm())
		);
		Component film = Component.translatable(
			"screen.veiled.camera.film_count", filmExposures
		);
		graphics.text(client.font, focal, width - client.font.width(focal) - 10, y, color, true);
		graphics.text(client.font, film, 10, y, color, true);
		if (flashInstalled) {
			Component flash = Component.translatable(flashEnabled
				? "screen.veiled.camera.flash_on" : "screen.veiled.camera.flash_off");
			graphics.text(client.font, flash, 10, y - 13, color, true);
			if (!controller.exposurePending()) {
				Component hint = Component.translatable(
					"screen.veiled.camera.flash_hint",
					client.options.keySwapOffhand.getTranslatedKeyMessage()
				);
				graphics.text(client.font, hint, 10, y - 26, color, true);
			}
		}
		Component shoot = Component.translatable(controller.exposurePending()
			? "screen.veiled.camera.pending" : "screen.veiled.camera.shoot_hint");
		Component title = Component.translatable("screen.veiled.camera.viewfinder");
		graphics.text(client.font, title, width / 2 - client.font.width(title) / 2, 12, color, true);
		graphics.text(
			client.font, shoot, width / 2 - client.font.width(shoot) / 2, height - 19, color, true
		);
		// The onboarding capture topic is raised only while there is film and no exposure is
		// pending.
		if (filmExposures > 0 && !controller.exposurePending()) {
			OnboardingExposure.participantTopic(null, "camera.capture", controller.cameraId());
		}
	}
}
