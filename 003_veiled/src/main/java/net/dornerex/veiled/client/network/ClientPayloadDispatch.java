/*
 * Wraps client play-packet receivers so that each payload is counted, timed and applied on the
 * client thread, but only if the connection it arrived on still owns the current room session. The
 * network-thread lambda captures the session token for the source connection before scheduling
 * work. applyOwned then checks that token on the client thread and counts stale payloads instead
 * of applying them. Metric calls swallow runtime and linkage errors, so a failing metric call does
 * not stop packet handling.
 */
package net.dornerex.veiled.client.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPayloadDispatch {
  private ClientPayloadDispatch() {}

  /**
   * Registers a receiver whose payloads are applied on the client thread, and only while the
   * connection they arrived on still owns the current room session.
   */
  public static <T extends CustomPacketPayload> void register(
      CustomPacketPayload.Type<T> type,
      ClientPlayNetworking.PlayPayloadHandler<T> receiver
  ) {
    register(type, PerformanceStage.CLIENT_ROOM_PACKET_APPLY, receiver);
  }

  /**
   * Same as the two-argument form, but apply wait and handler time are recorded under the given
   * stage.
   */
  public static <T extends CustomPacketPayload> void register(
      CustomPacketPayload.Type<T> type,
      PerformanceStage stage,
      ClientPlayNetworking.PlayPayloadHandler<T> receiver
  ) {
    ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
      long received = System.nanoTime();
      count(PerformanceCounter.CLIENT_PACKETS_RECEIVED);
      var source = context.player().connection.getConnection();
      // The token is taken on the network thread so that a session switch between arrival and
      // execution is detected by applyOwned.
      var owner = ClientRoomSession.token(source);
      context.client().execute(() -> applyOwned(owner, source, () -> {
        long applied = System.nanoTime();
        try {
          // Apply wait is the delay from receipt on the network thread to the start of the run on
          // the client thread.
          PerformanceRegistry.shared.recordApplyWait(stage, applied - received);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
          receiver.receive(payload, context);
          count(PerformanceCounter.CLIENT_PACKET_HANDLERS_COMPLETED);
        } catch (RuntimeException | Error failure) {
          count(PerformanceCounter.CLIENT_PACKET_HANDLERS_FAILED);
          // The failure is counted and then rethrown, so the client executor still sees the
          // handler's exception.
          throw failure;
        } finally {
          try {
            PerformanceRegistry.shared.record(stage, System.nanoTime() - applied);
          } catch (RuntimeException | LinkageError ignored) {
          }
        }
      }));
    });
  }

  public static void applyOwned(
      ClientRoomSession.Token owner,
      Connection source,
      Runnable apply
  ) {
    if (ClientRoomSession.owns(owner, source))
      apply.run();
    else
      count(PerformanceCounter.CLIENT_PACKETS_STALE_CONNECTION);
  }

  public static void count(PerformanceCounter counter) {
    try {
      PerformanceRegistry.shared.add(counter, 1L);
    } catch (RuntimeException | LinkageError ignored) {
    }
  }
}
