/*
 * Declares the gameplay payload types on the network and attaches the server handlers for client
 * requests. registerTypes registers each type in the direction it travels, serverbound for client
 * requests and clientbound for views and feedback, and Fabric needs this done before such payloads
 * are sent or received. registerServer binds a receiver to each serverbound type: the knock,
 * navigation graph and ready requests pass an admission check and call the manager directly, while
 * the rest go through mutate, which hands header, codec and payload to the participant network
 * runtime with the game operation deferred as a callback. Ability and prompt handles inside those
 * callbacks are resolved by SessionAdmission, which throws GameRuleException for stale or unowned
 * handles.
 */
package net.dornerex.veiled.network.receiver.gameplay;

import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.gameplay.action.AnswerPromptPayload;
import net.dornerex.veiled.network.payload.gameplay.action.ClearAbilityDecisionPayload;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestProtocol;
import net.dornerex.veiled.network.payload.gameplay.action.PassAbilityPayload;
import net.dornerex.veiled.network.payload.gameplay.action.SelectAbilityPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.ActionResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.FingerprintResultPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.gameplay.meeting.NominatePayload;
import net.dornerex.veiled.network.payload.gameplay.meeting.ToggleHandPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.KnockAvailabilityPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.KnockDoorPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.LocatorPresentationPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationGraphRequestPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationManifestPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationRoutePayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.PortalInteractionSnapshotPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.VoiceGainSnapshotPayload;
import net.dornerex.veiled.network.payload.match.CallEarlyEndPayload;
import net.dornerex.veiled.network.payload.match.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.match.MatchClientLoadingPayload;
import net.dornerex.veiled.network.payload.match.MatchClientReadyPayload;
import net.dornerex.veiled.network.payload.match.MatchClockPayload;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.dornerex.veiled.network.payload.match.ObserverMatchViewPayload;
import net.dornerex.veiled.network.payload.match.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.payload.match.PrivatePlayerViewPayload;
import net.dornerex.veiled.network.payload.match.PublicMatchViewPayload;
import net.dornerex.veiled.network.payload.match.SessionEndedPayload;
import net.dornerex.veiled.network.payload.match.SplashPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class GameplayNetworking {
    /**
     * Static registration only; no instances.
     */
    private GameplayNetworking() {}

    public static void registerTypes() {
        // Control is the one serverbound type of the request protocol; Scope, Window and Receipt
        // only travel from server to client.
        PayloadTypeRegistry.serverboundPlay().register(GameplayRequestProtocol.Control.TYPE,
                GameplayRequestProtocol.Control.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameplayRequestProtocol.Scope.TYPE,
                GameplayRequestProtocol.Scope.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameplayRequestProtocol.Window.TYPE,
                GameplayRequestProtocol.Window.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameplayRequestProtocol.Receipt.TYPE,
                GameplayRequestProtocol.Receipt.CODEC);
        // From here, each serverbound type has a matching receiver in registerServer; a type
        // registered only clientbound is never received by the server.
        PayloadTypeRegistry.clientboundPlay().register(LocatorPresentationPayload.TYPE, LocatorPresentationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LobbyPresencePayload.TYPE, LobbyPresencePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerPresenceSnapshotPayload.TYPE, PlayerPresenceSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ObserverMatchViewPayload.TYPE, ObserverMatchViewPayload.CODEC);
        // Knock requests are admitted as BROADCAST traffic in registerServer.
        PayloadTypeRegistry.serverboundPlay().register(KnockDoorPayload.TYPE, KnockDoorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(KnockAvailabilityPayload.TYPE, KnockAvailabilityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PortalInteractionSnapshotPayload.TYPE,
                PortalInteractionSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationManifestPayload.TYPE, NavigationManifestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationGraphFragmentPayload.TYPE, NavigationGraphFragmentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationAccessPayload.TYPE, NavigationAccessPayload.CODEC);
        // Carries the match id, context sequence and hash that the spatial assets service receives
        // unchanged.
        PayloadTypeRegistry.serverboundPlay().register(NavigationGraphRequestPayload.TYPE, NavigationGraphRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchClientLoadingPayload.TYPE, MatchClientLoadingPayload.CODEC);
        // The client's reply to loading; its receiver forwards the match id and token to startup.
        PayloadTypeRegistry.serverboundPlay().register(MatchClientReadyPayload.TYPE, MatchClientReadyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchClockPayload.TYPE, MatchClockPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PublicMatchViewPayload.TYPE, PublicMatchViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrivatePlayerViewPayload.TYPE, PrivatePlayerViewPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NavigationRoutePayload.TYPE, NavigationRoutePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoiceGainSnapshotPayload.TYPE, VoiceGainSnapshotPayload.CODEC);
        // These seven serverbound requests are all handled through mutate rather than a direct
        // admit check.
        PayloadTypeRegistry.serverboundPlay().register(ToggleHandPayload.TYPE, ToggleHandPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectAbilityPayload.TYPE, SelectAbilityPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClearAbilityDecisionPayload.TYPE, ClearAbilityDecisionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PassAbilityPayload.TYPE, PassAbilityPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CallEarlyEndPayload.TYPE, CallEarlyEndPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NominatePayload.TYPE, NominatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AnswerPromptPayload.TYPE, AnswerPromptPayload.CODEC);
        // Server feedback types, sent only to clients.
        PayloadTypeRegistry.clientboundPlay().register(SessionEndedPayload.TYPE, SessionEndedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MatchLifecyclePayload.TYPE, MatchLifecyclePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActionResultPayload.TYPE, ActionResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SplashPayload.TYPE, SplashPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(InteractionFeedbackPayload.TYPE, InteractionFeedbackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FingerprintResultPayload.TYPE, FingerprintResultPayload.CODEC);
    }

    public static void registerServer() {
        // Control requests skip admit and go straight to the participant network's control handler
        // with the server, player and payload.
        ServerPlayNetworking.registerGlobalReceiver(GameplayRequestProtocol.Control.TYPE, (payload, context) ->
                ServerRuntime.get(context.server()).participantNetwork()
                        .control(context.server(), context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(KnockDoorPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            // When admit returns false the request is dropped with no reply; the traffic class
            // passed here decides which admission rule applies.
            if (manager.participantNetwork().admit(context.server(), context.player(), ParticipantNetworkRuntime.Traffic.BROADCAST)) {
                manager.matchPortals().knockOnMatchDoor(context.player(), payload.position());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(NavigationGraphRequestPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            // Navigation graph requests count as READ traffic.
            if (manager.participantNetwork().admit(context.server(), context.player(), ParticipantNetworkRuntime.Traffic.READ)) {
                manager.spatialAssets().requestNavigationGraph(context.player(), payload.matchId(), payload.contextSequence(), payload.hash());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(MatchClientReadyPayload.TYPE, (payload, context) -> {
            GameManager manager = ServerRuntime.get(context.server());
            if (manager.participantNetwork().admit(context.server(), context.player(), ParticipantNetworkRuntime.Traffic.READY)) {
                // The sender's own UUID is used, never an id taken from the payload.
                manager.startup().clientReady(context.player().getUUID(), payload.matchId(), payload.token());
            }
        });
        // Toggle hand, early end and nominate use BROADCAST traffic; the ability and prompt
        // actions below use PRIVATE; the string names the action for submit.
        ServerPlayNetworking.registerGlobalReceiver(ToggleHandPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.BROADCAST, "toggle_hand", payload.header(), ToggleHandPayload.CODEC, payload,
                manager -> manager.connections().toggleHand(context.player().getUUID(), payload.gesture())));
        ServerPlayNetworking.registerGlobalReceiver(CallEarlyEndPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.BROADCAST, "call_early_end", payload.header(), CallEarlyEndPayload.CODEC, payload,
                manager -> manager.matchActions().callEarlyEnd(payload.matchId(), context.player().getUUID())));
        // The nominee comes from the payload while the nominator is always the sending player.
        ServerPlayNetworking.registerGlobalReceiver(NominatePayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.BROADCAST, "nominate", payload.header(), NominatePayload.CODEC, payload,
                manager -> manager.matchActions().nominate(payload.matchId(), context.player().getUUID(), payload.nominee())));
        // Handle resolution sits inside the operation, so it happens only when submit runs the
        // callback, and a GameRuleException from it leaves selectAbility uncalled.
        ServerPlayNetworking.registerGlobalReceiver(SelectAbilityPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.PRIVATE, "select_ability", payload.header(), SelectAbilityPayload.CODEC, payload,
                manager -> manager.matchActions().selectAbility(payload.matchId(), context.player().getUUID(),
                        SessionAdmission.actionHandle(context, payload.matchId(), payload.round(), payload.actionHandle()),
                        payload.target().toDomain())));
        // Clearing a decision resolves the same kind of round-scoped handle as selecting one, but
        // sends no target.
        ServerPlayNetworking.registerGlobalReceiver(ClearAbilityDecisionPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.PRIVATE, "clear_ability_decision", payload.header(),
                ClearAbilityDecisionPayload.CODEC, payload,
                manager -> manager.matchActions().clearAbilityDecision(payload.matchId(), context.player().getUUID(),
                        SessionAdmission.actionHandle(context, payload.matchId(), payload.round(), payload.actionHandle()))));
        ServerPlayNetworking.registerGlobalReceiver(PassAbilityPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.PRIVATE, "pass_ability", payload.header(), PassAbilityPayload.CODEC, payload,
                manager -> manager.matchActions().passAbility(payload.matchId(), context.player().getUUID(),
                        SessionAdmission.actionHandle(context, payload.matchId(), payload.round(), payload.actionHandle()))));
        // The prompt handle is resolved once, before choosing between skip and answer.
        ServerPlayNetworking.registerGlobalReceiver(AnswerPromptPayload.TYPE, (payload, context) -> mutate(context,
                ParticipantNetworkRuntime.Traffic.PRIVATE, "answer_prompt", payload.header(), AnswerPromptPayload.CODEC, payload, manager -> {
                    UUID handle = SessionAdmission.promptHandle(context, payload.matchId(), payload.promptId());
                    // The target is read and converted only when the prompt is answered, not when
                    // it is skipped.
                    if (payload.skipped()) manager.matchActions().skipPrompt(payload.matchId(), context.player().getUUID(), handle);
                    else manager.matchActions().answerPrompt(payload.matchId(), context.player().getUUID(), handle,
                            payload.target().toDomain());
                }));
    }

    /**
     * The type parameter ties the codec to the payload it will encode, so submit receives a
     * matching pair.
     */
    private static <P extends CustomPacketPayload> void mutate(
            ServerPlayNetworking.Context context, ParticipantNetworkRuntime.Traffic traffic, String action,
            GameplayRequestHeader header,
            StreamCodec<RegistryFriendlyByteBuf, P> codec,
            P payload, Consumer<GameManager> operation) {
        GameManager manager = ServerRuntime.get(context.server());
        // The current session is read at submit time, and the game operation runs only if submit
        // invokes the supplied Runnable.
        manager.participantNetwork().submit(context.server(), context.player(), manager.session(), traffic,
                header, codec, payload, action, () -> operation.accept(manager));
    }
}
