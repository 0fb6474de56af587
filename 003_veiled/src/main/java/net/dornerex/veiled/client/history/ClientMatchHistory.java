/*
 * Connects the client to the match history transfer. It forwards history pages from the network,
 * plus a poll on each tick, into one shared HistoryTransferState, and merges the installed lists
 * into participant and observer views. All state is static and tied to the room session token that
 * last announced heads. When the connection, the audience mode, the current match or the
 * match-ended flag stops agreeing with that transfer, incoming pages are dropped and the next tick
 * clears it. Requests go out over the history channel, and each finished install is reported to
 * the game or audience state.
 */
package net.dornerex.veiled.client.history;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.history.HistoryPagePayload;
import net.dornerex.veiled.network.history.HistoryRequestPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.client.Minecraft;

public final class ClientMatchHistory {
  /**
   * Retry deadlines use System.nanoTime. When send throws here, the transfer catches it, drops the
   * attempt and waits out a cooldown.
   */
  private static final HistoryTransferState transfer =
      new HistoryTransferState(
          System::nanoTime, ClientMatchHistory::send, ClientMatchHistory::historyUpdated);
  /**
   * Session token that announced the current transfer. It is null after clear, and ownsTransfer
   * checks it against the live connection.
   */
  private static ClientRoomSession.Token owner;

  private ClientMatchHistory() {}

  public static void register() {
    ClientPayloadDispatch.register(
        HistoryPagePayload.TYPE,
        (dispatched, context) -> {
          HistoryPagePayload payload = (HistoryPagePayload) dispatched;
          // Pages that arrive after the session, mode or match has moved on are dropped rather
          // than staged.
          if (ownsTransfer(context.client())) {
            transfer.receive(payload, context.player().registryAccess());
          }
        });
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          if (transfer.matchId() == null) {
            return;
          }
          if (ownsTransfer(client)) {
            transfer.poll();
          } else {
            // A stale transfer is dropped on the first tick after ownership is lost, so a later
            // announce starts fresh.
            clear();
          }
        });
  }

  public static void announce(UUID matchId, boolean observing, HistoryHead... heads) {
    var handler = Minecraft.getInstance().getConnection();
    if (handler == null
        || observing != ClientAudienceState.observing()
        || ClientUiState.matchEnded(matchId)) {
      return;
    }
    var connection = handler.getConnection();
    ClientRoomSession.Token incoming = ClientRoomSession.token(connection);
    if (!ClientRoomSession.owns(incoming, connection)) {
      return;
    }
    // A different token means the existing streams came from another session, so they are
    // discarded before the new heads are applied.
    if (!incoming.equals(owner)) {
      clear();
    }
    owner = incoming;
    transfer.announce(matchId, observing, heads);
  }

  public static boolean participantStream(UUID matchId) {
    return transfer.owns(matchId, false);
  }

  public static Status status(UUID matchId) {
    return transfer.status(matchId);
  }

  public static PlayerGameView attach(PlayerGameView view) {
    // History is added only when a participant-mode transfer exists for this match; otherwise the
    // view is returned unchanged.
    if (!transfer.owns(view.matchId(), false)) {
      return view;
    }
    return view.withHistory(
        transfer.visible(HistoryHead.Kind.KNOWLEDGE),
        transfer.visible(HistoryHead.Kind.PUBLIC_ACTIONS),
        transfer.visible(HistoryHead.Kind.PUBLIC_DECLARATIONS));
  }

  public static PublicMatchView attach(PublicMatchView view) {
    if (!transfer.owns(view.matchId(), true)) {
      return view;
    }
    return view.withHistory(
        transfer.visible(HistoryHead.Kind.PUBLIC_ACTIONS),
        transfer.visible(HistoryHead.Kind.PUBLIC_DECLARATIONS));
  }

  public static void observerEnded() {
    if (transfer.observing()) {
      clear();
    }
  }

  public static void clear() {
    owner = null;
    transfer.clear();
  }

  private static boolean ownsTransfer(Minecraft client) {
    UUID matchId = transfer.matchId();
    var handler = client.getConnection();
    if (matchId == null
        || handler == null
        || !ClientRoomSession.owns(owner, handler.getConnection())
        || ClientUiState.matchEnded(matchId)
        || transfer.observing() != ClientAudienceState.observing()) {
      return false;
    }
    // Observers are checked against the match they watch, and participants against the match in
    // their current game view.
    if (transfer.observing()) {
      return matchId.equals(ClientAudienceState.matchId());
    }
    PlayerGameView participant = ClientGameState.view();
    return participant != null && matchId.equals(participant.matchId());
  }

  private static void send(HistoryRequestPayload request) {
    if (!ClientPlayNetworking.canSend(HistoryRequestPayload.TYPE)) {
      // Throwing makes the transfer treat the attempt as failed and enter cooldown, instead of
      // waiting for a reply that cannot arrive.
      throw new IllegalStateException("History channel is unavailable");
    }
    ClientPlayNetworking.send(request);
  }

  private static void historyUpdated(Map<HistoryHead.Kind, List<?>> initial) {
    if (transfer.observing()) {
      ClientAudienceState.historyUpdated();
      return;
    }
    PlayerGameView current = ClientGameState.view();
    PlayerGameView baseline = null;
    // initial is non-empty only on the first install for a participant. In that case it builds a
    // baseline view holding the first-loaded history; otherwise null is passed.
    if (!initial.isEmpty() && current != null) {
      baseline =
          current.withHistory(
              HistoryTransferState.values(initial, HistoryHead.Kind.KNOWLEDGE),
              HistoryTransferState.values(initial, HistoryHead.Kind.PUBLIC_ACTIONS),
              HistoryTransferState.values(initial, HistoryHead.Kind.PUBLIC_DECLARATIONS));
    }
    ClientGameState.historyUpdated(baseline);
  }

  public enum Status {
    CURRENT,
    LOADING,
    UNAVAILABLE
  }
}
