/*
 * Connects the voice chat mod's events to the game's routing snapshots. registerEvents wires
 * group, lifecycle, client and packet events to handlers. The server-side packet handlers ask
 * ScopedVoicePolicy for a decision against every snapshot in VeiledVoiceRouting.servers(), cancel
 * the event when it is denied, and count the outcome in VoiceTelemetry as scoped. Group joins and
 * creations are checked against the room snapshot of the same voice API instance, which roomFor
 * finds by identity, falling back to the public lobby snapshot.
 */
package net.dornerex.veiled.infrastructure.voice;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.util.UUID;

import net.dornerex.veiled.infrastructure.voice.hosting.ClientHostedVoiceBridge;
import net.dornerex.veiled.infrastructure.voice.hosting.HostedVoiceEndpoints;

public final class VeiledVoicechatPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "veiled";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // With a non-null room epoch, a join is cancelled unless the connection and group are
        // present, the group id equals the room's groupId, and the player's UUID is in the room's
        // waiting set. With a null epoch every join passes unchecked.
        registration.registerEvent(JoinGroupEvent.class, event -> {
            var room = roomFor(event.getVoicechat());
            if (room.epoch() != null && (event.getConnection() == null || event.getGroup() == null
                    || !event.getGroup().getId().equals(room.groupId())
                    || !room.waiting().contains(event.getConnection().getPlayer().getUuid()))) {
                event.cancel();
            }
        });
        // With an epoch, a creation passes only when it has no player connection, creates the
        // room's own group id, and goes through the very API instance (compared by ==) that owns
        // the room, so player-created groups are cancelled.
        registration.registerEvent(CreateGroupEvent.class, event -> {
            var room = roomFor(event.getVoicechat());
            if (room.epoch() != null && (event.getConnection() != null || event.getGroup() == null
                    || !event.getGroup().getId().equals(room.groupId())
                    || event.getVoicechat() != room.apiIdentity())) {
                event.cancel();
            }
        });
        registration.registerEvent(PlayerConnectedEvent.class, WaitingVoiceBindings::connected);
        registration.registerEvent(VoicechatServerStartingEvent.class, HostedVoiceEndpoints::starting);
        registration.registerEvent(VoicechatServerStartedEvent.class,
                event -> VoiceServerReadiness.started(event.getVoicechat()));
        // Readiness is cleared before the hosted endpoints are told about the stop.
        registration.registerEvent(VoicechatServerStoppedEvent.class, event -> {
            VoiceServerReadiness.stopped(event.getVoicechat());
            HostedVoiceEndpoints.stopped(event);
        });
        // Two handlers are registered for the same initialization event, one for hosting and one
        // for status.
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
                ClientHostedVoiceBridge::initializing);
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
                event -> ClientVoiceStatusBridge.initialize(event.getVoicechat()));
        VeiledVoiceRouting.markPluginRegistered();
        registration.registerEvent(VoiceDistanceEvent.class, this::onVoiceDistance);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onEntitySound);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::onLocationalSound);
        registration.registerEvent(StaticSoundPacketEvent.class, this::onStaticSound);
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                ClientVoiceEventBridge::entitySound);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                ClientVoiceEventBridge::nonEntitySound);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                ClientVoiceEventBridge::nonEntitySound);
        registration.registerEvent(OpenALSoundEvent.Post.class, ClientVoiceEventBridge::openALSound);
        registration.registerEvent(ClientVoicechatConnectionEvent.class,
                event -> ClientVoiceEventBridge.connectionChanged(event.isConnected()));
    }

    /**
     * The sender is null when the packet has no sender connection. Only MICROPHONE_ALLOWED and
     * MICROPHONE_ALLOWED_PENDING_ACOUSTICS let the packet through, and any other decision cancels
     * it. Every decision is counted, whether or not it cancelled.
     */
    private void onMicrophonePacket(MicrophonePacketEvent event) {
        Object player = event.getSenderConnection() == null
                ? null : event.getSenderConnection().getPlayer().getPlayer();
        var decision = ScopedVoicePolicy.microphone(VeiledVoiceRouting.servers().values(), player);
        if (decision != VoiceTelemetry.Decision.MICROPHONE_ALLOWED
                && decision != VoiceTelemetry.Decision.MICROPHONE_ALLOWED_PENDING_ACOUSTICS) {
            event.cancel();
        }
        VoiceTelemetry.count(decision, true);
    }

    /**
     * Snapshots are matched by reference equality on the API object. The first match wins.
     */
    private static RoomVoiceRoutingSnapshot roomFor(
            VoicechatServerApi api) {
        for (SpatialVoiceSnapshot snapshot : VeiledVoiceRouting.servers().values()) {
            if (snapshot.room().apiIdentity() == api) return snapshot.room();
        }
        return RoomVoiceRoutingSnapshot.publicLobby();
    }

    /**
     * A null distance from the policy leaves the mod's distance untouched. A positive policy
     * distance on a whispering packet keeps the smaller of the two, so whispering never widens the
     * range: policy 48 and whisper distance 24 give 24. A policy distance of 0 applies as is, even
     * when whispering.
     */
    private void onVoiceDistance(VoiceDistanceEvent event) {
        Object player = event.getSenderConnection() == null
                ? null : event.getSenderConnection().getPlayer().getPlayer();
        Float distance = ScopedVoicePolicy.distance(VeiledVoiceRouting.servers().values(), player);
        if (distance == null) return;
        event.setDistance(distance > 0.0F && event.getPacket().isWhispering()
                ? Math.min(distance, event.getDistance()) : distance);
    }

    private void onEntitySound(EntitySoundPacketEvent event) {
        filterSound(event, VoicePacketKind.ENTITY);
    }

    private void onLocationalSound(LocationalSoundPacketEvent event) {
        filterSound(event, VoicePacketKind.LOCATIONAL);
    }

    private void onStaticSound(StaticSoundPacketEvent event) {
        filterSound(event, VoicePacketKind.STATIC);
    }

    private void filterSound(
            SoundPacketEvent<?> event,
            VoicePacketKind packetKind
    ) {
        var sender = event.getSenderConnection();
        var receiver = event.getReceiverConnection();
        String rawSource = event.getSource();
        // A null source becomes "" and so falls into UNKNOWN, like any unrecognised string.
        var source = switch (rawSource == null ? "" : rawSource) {
            case "proximity" -> ScopedVoicePolicy.Source.PROXIMITY;
            case "group" -> ScopedVoicePolicy.Source.GROUP;
            case "spectator" -> ScopedVoicePolicy.Source.SPECTATOR;
            case "plugin" -> ScopedVoicePolicy.Source.PLUGIN;
            default -> ScopedVoicePolicy.Source.UNKNOWN;
        };
        // Either endpoint may be null. groupId also yields null for a connection without a group.
        var result = ScopedVoicePolicy.delivery(
                VeiledVoiceRouting.servers().values(),
                sender == null ? null : sender.getPlayer().getPlayer(),
                receiver == null ? null : receiver.getPlayer().getPlayer(),
                source,
                groupId(sender),
                groupId(receiver));
        // Only DENY cancels. Any other decision leaves the packet alone.
        boolean cancel = result.decision() == SpatialVoiceSnapshot.Decision.DENY;
        if (cancel) event.cancel();
        // This is a switch expression over the Reason enum with no default, so adding a Reason
        // constant breaks compilation until it gets a case here. For ROOM, NON_PROXIMITY and
        // PROXIMITY the label also depends on whether the packet was cancelled.
        VoiceTelemetry.count(switch (result.reason()) {
            case MISSING_ENDPOINT ->
                    VoiceTelemetry.Decision.MISSING_ENDPOINT_DENY;
            case MUTED -> VoiceTelemetry.Decision.MUTED;
            case NON_TRANSMITTING -> VoiceTelemetry.Decision.NON_TRANSMITTING;
            case ROOM -> cancel
                    ? VoiceTelemetry.Decision.ROOM_DENY
                    : VoiceTelemetry.Decision.ROOM_ALLOW;
            case NON_PROXIMITY -> cancel
                    ? VoiceTelemetry.Decision.NON_PROXIMITY_DENY
                    : VoiceTelemetry.Decision.NON_PROXIMITY_ALLOW;
            case PROXIMITY -> cancel
                    ? VoiceTelemetry.Decision.PROXIMITY_DENY
                    : VoiceTelemetry.Decision.PROXIMITY_ALLOW;
        }, true);
        // Proximity outcomes are tallied per packet kind, with true for allowed.
        if (result.reason() == ScopedVoicePolicy.Reason.PROXIMITY) {
            VeiledVoiceRouting.recordProximity(packetKind, !cancel);
        }
        // Cancelled non-proximity packets are split. GROUP and SPECTATOR sources count as bypass
        // cancellations, and any other source is recorded by its raw string, which may be null.
        if (result.reason() == ScopedVoicePolicy.Reason.NON_PROXIMITY && cancel) {
            if (source == ScopedVoicePolicy.Source.GROUP
                    || source == ScopedVoicePolicy.Source.SPECTATOR) {
                VeiledVoiceRouting.recordBypassCancellation();
            } else {
                VeiledVoiceRouting.recordUnhandledMatchSource(rawSource);
            }
        }
    }

    /**
     * Returns null for a null connection or a connection without a group.
     */
    private static UUID groupId(VoicechatConnection connection) {
        Group group = connection == null ? null : connection.getGroup();
        return group == null ? null : group.getId();
    }

    enum VoicePacketKind { ENTITY, LOCATIONAL, STATIC }
}
