/*
 * Registers the codecs for the spatial and lobby payloads and installs server handlers for the
 * three payloads that clients send during play. Tutorial actions and destination selections first
 * pass admitLobby, which asks the participant network runtime to admit the request as READ or
 * PRIVATE traffic. Live cartography requests skip that check and go straight to the spatial asset
 * runtime. Player-facing messages are sent only when the participant network also admits feedback
 * for that player, so a refused request can stay silent.
 */
package net.dornerex.veiled.network.receiver.spatial;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.spatial.GuidancePayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyFragmentPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyManifestPayload;
import net.dornerex.veiled.network.payload.spatial.LiveCartographyRequestPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyDestinationsPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;
import net.dornerex.veiled.network.payload.spatial.SelectLobbyDestinationPayload;
import net.dornerex.veiled.network.payload.spatial.SpatialContextPayload;
import net.dornerex.veiled.network.payload.spatial.SpatialProtocolPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.AdmissionDecision;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.minecraft.network.chat.Component;

public final class SpatialNetworking {
  private SpatialNetworking() {}

  /**
   * Binds each payload type to its codec for its direction and phase: one clientbound
   * configuration payload, six clientbound play payloads and three serverbound play payloads. The
   * serverbound codecs decode what the receivers in registerServer handle.
   */
  public static void registerTypes() {
    PayloadTypeRegistry.clientboundConfiguration().register(SpatialProtocolPayload.TYPE, SpatialProtocolPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(LiveCartographyManifestPayload.TYPE, LiveCartographyManifestPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(LiveCartographyFragmentPayload.TYPE, LiveCartographyFragmentPayload.CODEC);
    PayloadTypeRegistry.serverboundPlay().register(LiveCartographyRequestPayload.TYPE, LiveCartographyRequestPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(SpatialContextPayload.TYPE, SpatialContextPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(GuidancePayload.TYPE, GuidancePayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(LobbyDestinationsPayload.TYPE,
        LobbyDestinationsPayload.CODEC);
    PayloadTypeRegistry.serverboundPlay().register(SelectLobbyDestinationPayload.TYPE,
        SelectLobbyDestinationPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay().register(LobbyTutorialStatusPayload.TYPE,
        LobbyTutorialStatusPayload.CODEC);
    PayloadTypeRegistry.serverboundPlay().register(LobbyTutorialActionPayload.TYPE,
        LobbyTutorialActionPayload.CODEC);
  }

  public static void registerServer() {
    ServerPlayNetworking.registerGlobalReceiver(LobbyTutorialActionPayload.TYPE, (payload, context) -> {
      // REPLAY is admitted as READ traffic, and every other tutorial action counts as PRIVATE
      // traffic.
      var traffic = payload.action() == LobbyTutorialActionPayload.Action.REPLAY
          ? ParticipantNetworkRuntime.Traffic.READ
          : ParticipantNetworkRuntime.Traffic.PRIVATE;
      if (!admitLobby(context, traffic)) return;
      var runtime = ServerRuntime.get(context.server());
      // The callback handed to the tutorial runtime queries admitFeedback for this same player and
      // returns that result.
      runtime.tutorials().request(context.player(), payload,
          () -> runtime.participantNetwork().admitFeedback(context.server(), context.player()));
    });
    // Not gated by admitLobby: the context id, sequence and hash go as received to the spatial
    // asset runtime.
    ServerPlayNetworking.registerGlobalReceiver(LiveCartographyRequestPayload.TYPE, (payload, context) -> {
      ServerRuntime.get(context.server()).spatialAssets().requestLiveCartography(
          context.player(), payload.contextId(), payload.sequence(), payload.hash());
    });
    ServerPlayNetworking.registerGlobalReceiver(SelectLobbyDestinationPayload.TYPE, (payload, context) -> {
      if (!admitLobby(context, ParticipantNetworkRuntime.Traffic.READ)) return;
      var runtime = ServerRuntime.get(context.server());
      // The switch expression must cover every result constant, so a new constant fails to compile
      // until it is mapped here; ACCEPTED maps to null, which means no message.
      String key = switch (runtime.lobbyAccess().selectDestination(context.player(), payload)) {
        case ACCEPTED -> null;
        case UNKNOWN_LOCATION -> "message.veiled.lobby.destination_unknown";
        case STALE_CONTEXT -> "message.veiled.lobby.destination_stale";
        case UNAVAILABLE -> "message.veiled.lobby.destination_unavailable";
      };
      // A rejection is reported only when feedback is also admitted; otherwise the player sees
      // nothing.
      if (key != null && runtime.participantNetwork().admitFeedback(context.server(), context.player())) {
        context.player().sendSystemMessage(Component.translatable(key));
      }
    });
  }

  /**
   * Returns true only for an Admitted decision. A Deferred decision sends the busy message if
   * feedback is admitted, and any other decision returns false with no message.
   */
  private static boolean admitLobby(ServerPlayNetworking.Context context,
      ParticipantNetworkRuntime.Traffic traffic) {
    var network = ServerRuntime.get(context.server()).participantNetwork();
    var decision = network.tryAdmit(context.server(), context.player(), traffic);
    if (decision instanceof AdmissionDecision.Admitted) return true;
    if (decision instanceof AdmissionDecision.Deferred
        && network.admitFeedback(context.server(), context.player())) {
      context.player().sendSystemMessage(Component.translatable("message.veiled.lobby.request_busy"));
    }
    return false;
  }
}
