/*
 * Turns the drop key into a small per-press state machine that either picks up a targeted ground
 * item, does nothing, or charges a held-item throw. onDropPress decides the action on the first
 * press, and tick, which runs at the end of every client tick, watches the key until release. A
 * throw sends a begin request at the press and either a finish or a cancel request at release, all
 * tagged with the same match and token. Every field is static and shared by these methods, and
 * clearState returns them to idle after each press.
 */
package net.dornerex.veiled.client.item;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.item.ItemThrowState;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.BeginItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.CancelItemThrowPayload;
import net.dornerex.veiled.network.payload.inventory.FinishItemThrowPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/// Drop-key handling for ground item pickup and two-stage held-item throwing.
public final class VeiledItemInputController {
  /**
   * NONE is idle, CONSUMED swallows the press until release without sending anything, and
   * CHARGING_THROW means a begin has been issued and release is awaited.
   */
  private enum Action {
    NONE,
    CONSUMED,
    CHARGING_THROW
  }

  private static Action action = Action.NONE;
  private static UUID matchId;
  /**
   * Tags the begin, finish and cancel payloads of one throw; it comes from the pre-incremented
   * nextToken, so the first throw uses 1, the second 2, and clearState never resets either.
   */
  private static long token;
  private static long nextToken;
  /**
   * Operation id of the begin request, which finish uses to ask whether that request is still
   * pending.
   */
  private static UUID beginOperation;
  /**
   * A value of -1 marks that no throw is in progress.
   */
  private static int selectedSlot = -1;
  private static ItemStack original = ItemStack.EMPTY;
  private static int chargeTicks;

  private VeiledItemInputController() {}

  /// Registers the end-of-tick handler.
  public static void register() {
    // Without this handler a release would never be noticed, and the throw would stay charging.
    ClientTickEvents.END_CLIENT_TICK.register(VeiledItemInputController::tick);
  }

  /// Claims the drop key while [ClientMatchItemControls] is active and no
  /// screen is open.
  public static boolean onDropPress(final Minecraft client) {
    // Returning false leaves the press unclaimed; every other path claims it.
    if (!ClientMatchItemControls.active() || client.gui.screen() != null) return false;
    // Repeat presses during a hold that is already tracked are claimed without starting anything
    // new.
    if (action != Action.NONE) return true;
    final PlayerGameView view = ClientGameState.view();
    // Aiming, having no game view, or observing claims the press so no item is dropped, and sends
    // nothing.
    if (CameraViewfinderState.isAiming() || view == null || ClientAudienceState.observing()) {
      action = Action.CONSUMED;
      return true;
    }
    // A targeted ground item takes precedence over throwing the held one.
    final GroundItemTargeting.GroundItemTarget target = GroundItemTargeting.findNow(client);
    if (target != null) {
      action = Action.CONSUMED;
      GroundItemInput.requestPickup(target);
      return true;
    }
    final ItemStack held = client.player.getMainHandItem();
    if (held.isEmpty()) {
      action = Action.CONSUMED;
      return true;
    }

    action = Action.CHARGING_THROW;
    selectedSlot = client.player.getInventory().getSelectedSlot();
    // The copy and slot are the reference canContinue compares against each tick.
    original = held.copy();
    matchId = view.matchId();
    token = ++nextToken;
    chargeTicks = 0;
    OnboardingExposure.itemThrowStarted(matchId);
    final java.util.UUID nonce = ClientGameplayOutbox.nonce();
    beginOperation = ClientItemRequestIds.create();
    // Without a nonce the begin request is skipped, but the charge still runs locally.
    if (nonce != null) {
      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.THROW_BEGIN,
          new RequestDeferredPayload.Context.Match(matchId),
          beginOperation,
          new BeginItemThrowPayload(
              nonce, beginOperation, matchId, token, selectedSlot),
          result -> {},
          () -> {});
    }
    return true;
  }

  private static void tick(final Minecraft client) {
    if (action == Action.NONE) return;
    // A missing options object counts as a released key.
    final boolean down = client.options != null && client.options.keyDrop.isDown();
    if (!down) {
      // On release a charging throw commits only if canContinue still holds, and Ctrl held at that
      // moment asks for the entire stack; a consumed press is simply cleared.
      if (action == Action.CHARGING_THROW) finish(client, canContinue(client), client.hasControlDown());
      clearState();
      return;
    }
    if (action == Action.CHARGING_THROW) {
      // A mid-hold change such as a different slot or stack, an opened screen or another match
      // cancels at once, and the rest of the hold does nothing.
      if (!canContinue(client)) {
        finish(client, false, false);
        clearState();
      } else {
        chargeTicks++;
      }
    }
  }

  private static boolean canContinue(final Minecraft client) {
    final PlayerGameView view = ClientGameState.view();
    return client.player != null
        && client.level != null
        && client.gui.screen() == null
        && !CameraViewfinderState.isAiming()
        && !ClientAudienceState.observing()
        && view != null
        && view.matchId().equals(matchId)
        && client.player.getInventory().getSelectedSlot() == selectedSlot
        && ItemThrowState.sameStack(original, client.player.getMainHandItem());
  }

  /**
   * Sends nothing when there is no match, connection or nonce; callers still clear the state. A
   * finish is never sent while the begin is still pending. For example, a commit whose begin is
   * unresolved abandons that begin and sends a cancel instead.
   */
  private static void finish(final Minecraft client, final boolean commit, final boolean entireStack) {
    final java.util.UUID nonce = ClientGameplayOutbox.nonce();
    if (matchId == null || client.getConnection() == null || nonce == null) return;
    final RequestDeferredPayload.Context.Match context =
        new RequestDeferredPayload.Context.Match(matchId);
    final boolean beginUnresolved =
        beginOperation != null
            && ClientParticipantRequests.pending(
                RequestDeferredPayload.Family.THROW_BEGIN, context, beginOperation);
    final java.util.UUID operation = ClientItemRequestIds.create();
    if (commit && !beginUnresolved) {
      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.THROW_FINISH,
          context,
          operation,
          new FinishItemThrowPayload(nonce, operation, matchId, token, entireStack),
          result -> {},
          () -> {});
    } else {
      if (beginUnresolved) {
        ClientParticipantRequests.abandon(
            RequestDeferredPayload.Family.THROW_BEGIN, context, beginOperation);
      }
      ClientParticipantRequests.send(
          RequestDeferredPayload.Family.THROW_CANCEL,
          context,
          operation,
          new CancelItemThrowPayload(nonce, operation, matchId, token),
          result -> {},
          () -> {});
    }
  }

  /// Whether a throw is currently being charged.
  public static boolean charging() {
    return action == Action.CHARGING_THROW;
  }

  /// Ticks the current throw has been charged.
  public static int chargeTicks() {
    return chargeTicks;
  }

  /// Clears local input and best-effort cancels an unreleased throw.
  public static void reset() {
    // A throw still charging gets a cancel request before the state is wiped; if that request
    // cannot be sent, the state is cleared anyway.
    if (action == Action.CHARGING_THROW) finish(Minecraft.getInstance(), false, false);
    clearState();
  }

  private static void clearState() {
    action = Action.NONE;
    matchId = null;
    beginOperation = null;
    selectedSlot = -1;
    original = ItemStack.EMPTY;
    chargeTicks = 0;
  }
}
