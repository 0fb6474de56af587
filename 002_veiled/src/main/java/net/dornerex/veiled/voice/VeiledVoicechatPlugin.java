/*
 * Connects the match voice policy to Voice Chat's server and client events. On the server,
 * microphone packets are counted and then dropped for ordinary observers and moderated players.
 * Voice distance is fixed at 30 for anyone allowed to speak, and every entity, locational and
 * static sound packet passes through filterSound, which checks the shared VeiledVoiceRouting
 * snapshot. On the client, received entity audio is scaled by the gain held in
 * ClientVoiceGainState. Routing outcomes are recorded as counters in VeiledVoiceRouting.
 */
package net.dornerex.veiled.voice;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;

import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;

/** Voice Chat plugin applying match routing policy to voice packets. */
public final class VeiledVoicechatPlugin implements VoicechatPlugin {
    @Override public String getPluginId() { return "veiled"; }

    /**
     * Sets the registered flag before any handler is attached, so the metrics report registration
     * as soon as Voice Chat calls this method.
     */
    @Override public void registerEvents(EventRegistration registration) {
        VeiledVoiceRouting.markPluginRegistered();
        registration.registerEvent(VoiceDistanceEvent.class, this::onVoiceDistance);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onEntitySound);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::onLocationalSound);
        registration.registerEvent(StaticSoundPacketEvent.class, this::onStaticSound);
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onClientEntitySound);
    }

    /** Counts match microphone packets and cancels those from ordinary observers or muted players. */
    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Packets are counted only for match participants, and pending participants also increment
        // a second counter. Counting happens before the cancel check below, so a counted packet
        // can still be cancelled.
        VoicechatConnection sender = event.getSenderConnection();
        if (sender != null) {
            UUID speaker = sender.getPlayer().getUuid();
            MatchVoiceRoutingSnapshot snapshot = VeiledVoiceRouting.snapshot();
            if (snapshot.participants().contains(speaker)) {
                PerformanceRegistry performance = PerformanceRegistry.shared;
                performance.add(PerformanceCounter.ACOUSTIC_MATCH_MICROPHONE_PACKETS, 1L);
                if (snapshot.pendingSources().contains(speaker)) performance.add(PerformanceCounter.ACOUSTIC_PENDING_MICROPHONE_PACKETS, 1L);
            }
        }
        // The moderation snapshot's muted set is built by VoicePolicyService.publishModeration and
        // includes every non-administrative observer, alongside explicitly muted players.
        if (sender != null && (VeiledVoiceRouting.snapshot().ordinaryObservers().contains(sender.getPlayer().getUuid())
                || VoiceModerationBridge.snapshot().muted(sender.getPlayer().getUuid()))) event.cancel();
    }


    /**
     * Applies the client-side gain for the speaking entity to its decoded audio, clamped to the
     * 16-bit sample range.
     */
    private void onClientEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        // The entity UUID is used as the speaker key, and a speaker without an entry gets 1.0,
        // which returns early and leaves the audio untouched.
        double gain = ClientVoiceGainState.gain(event.getEntityId());
        if (Double.compare(gain, 1.0d) == 0) return;
        short[] input = event.getRawAudio();
        if (input == null || input.length == 0) return;
        // Writes into a new array and hands it back through setRawAudio, so the input buffer is
        // never changed in place.
        short[] output = new short[input.length];
        for (int index = 0; index < input.length; index++) {
            // For example, 20000 × 2.0 = 40000 is clamped to 32767, and −101 × 0.5 = −50.5 rounds
            // to −50, because Math.round rounds halves toward positive infinity.
            double scaled = input[index] * gain;
            if (scaled >= Short.MAX_VALUE) output[index] = Short.MAX_VALUE;
            else if (scaled <= Short.MIN_VALUE) output[index] = Short.MIN_VALUE;
            else output[index] = (short) Math.round(scaled);
        }
        event.setRawAudio(output);
    }

    private void onVoiceDistance(VoiceDistanceEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        // Only players allowed to speak in the match get the 30 distance. Every other sender keeps
        // the distance Voice Chat supplied.
        if (sender != null && VeiledVoiceRouting.snapshot().maySpeak(sender.getPlayer().getUuid())) event.setDistance(30f);
    }

    private void onEntitySound(EntitySoundPacketEvent event) { filterSound(event, VoicePacketKind.ENTITY); }
    private void onLocationalSound(LocationalSoundPacketEvent event) { filterSound(event, VoicePacketKind.LOCATIONAL); }
    private void onStaticSound(StaticSoundPacketEvent event) { filterSound(event, VoicePacketKind.STATIC); }

    /**
     * The checks run in a fixed order, and the first one that matches decides the packet. Speakers
     * who are ordinary observers are cancelled first. Then, if either end has no connection, the
     * packet is cancelled when the other end is in the match. Proximity packets go through
     * canTransmit. Group and spectator packets are cancelled whenever the match is involved, and
     * any other source that involves the match is also cancelled.
     */
    private void filterSound(SoundPacketEvent<?> event, VoicePacketKind packetKind) {
        MatchVoiceRoutingSnapshot snapshot = VeiledVoiceRouting.snapshot();
        VoicechatConnection sender = event.getSenderConnection(); VoicechatConnection receiver = event.getReceiverConnection();
        UUID speaker = sender == null ? null : sender.getPlayer().getUuid();
        UUID listener = receiver == null ? null : receiver.getPlayer().getUuid();
        // This check comes before any source test, so an observer's audio is dropped even toward
        // players outside the match, and it is not counted.
        if (speaker != null && snapshot.ordinaryObservers().contains(speaker)) { event.cancel(); return; }
        boolean speakerInMatch = speaker != null && snapshot.associatedWithMatch(speaker);
        boolean listenerInMatch = listener != null && snapshot.associatedWithMatch(listener);
        // When both ends are null, neither side can be in the match, so the packet passes
        // unchanged.
        if (speaker == null || listener == null) { if (speakerInMatch || listenerInMatch) event.cancel(); return; }
        // Packets involving a match with an unknown source are cancelled rather than passed through.
        String source = event.getSource();
        if ("proximity".equals(source)) {
            // Proximity traffic between two players outside the match passes without being
            // counted.
            if (!speakerInMatch && !listenerInMatch) return;
            boolean allowed = snapshot.canTransmit(speaker, listener);
            VeiledVoiceRouting.recordProximity(packetKind, allowed);
            if (!allowed) event.cancel();
            return;
        }
        if ("group".equals(source) || "spectator".equals(source)) {
            // Group and spectator audio would bypass match routing, so it is cancelled for match players.
            if (speakerInMatch || listenerInMatch) { VeiledVoiceRouting.recordBypassCancellation(); event.cancel(); }
            return;
        }
        // A packet from an unrecognised source that involves no match player passes through
        // untouched.
        if (speakerInMatch || listenerInMatch) { VeiledVoiceRouting.recordUnhandledMatchSource(source); event.cancel(); }
    }

    enum VoicePacketKind { ENTITY, LOCATIONAL, STATIC }
}
