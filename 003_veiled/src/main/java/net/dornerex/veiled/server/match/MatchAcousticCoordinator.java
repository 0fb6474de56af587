/*
 * Sends each active listener in one spatial context a VoiceMixPayload. The payload lists the
 * speakers that listener should hear, with the per-pair mix and each speaker's eye position.
 * Nothing is sent unless the snapshot has a contribution for the context and its acoustics are
 * terminal. Listeners and speakers must both sit in the context and carry the epoch the
 * contribution recorded for them. A listener also needs the spatial contexts to allow dependent
 * publishing at its current context sequence.
 */
package net.dornerex.veiled.server.match;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.network.payload.spatial.VoiceMixPayload;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class MatchAcousticCoordinator {
    private MatchAcousticCoordinator() {}

    public static void publish(UUID room, UUID match, SpatialContextId context,
            PlayerSpatialContexts contexts, SpatialVoiceSnapshot snapshot, long tick) {
        SpatialVoiceSnapshot.Contribution contribution = snapshot.contributions().get(context);
        if (contribution == null || !contribution.acoustics().terminal()) { return; }
        // Only ServerPlayer connections can speak. They are sorted by player id, so the 256-entry
        // cap below always keeps the lowest ids that qualify.
        List<Map.Entry<Object, SpatialVoiceSnapshot.Endpoint>> speakers = snapshot.connections().entrySet().stream()
                .filter(entry -> entry.getKey() instanceof ServerPlayer)
                .sorted(Comparator.comparing(entry -> entry.getValue().playerId())).toList();
        snapshot.connections().forEach((connection, listener) -> {
            if (!(connection instanceof ServerPlayer listenerPlayer)
                    || listener.status() != SpatialVoiceSnapshot.Status.ACTIVE
                    || !context.equals(listener.contextId()) || !current(contribution, listener)) { return; }
            SpatialContextUpdate spatial = contexts.current(listenerPlayer);
            if (!contexts.canPublishDependents(listenerPlayer, context, spatial.contextSequence())) { return; }
            var entries = new HashMap<UUID, VoiceMixPayload.Entry>();
            speakers.forEach(speakerEntry -> {
                var speaker = speakerEntry.getValue();
                // Once 256 entries exist, the remaining speakers are skipped. Speakers who may not
                // transmit, are stale or are muted are also left out.
                if (entries.size() == 256 || !context.equals(speaker.contextId()) || !speaker.mayTransmit()
                        || !current(contribution, speaker) || snapshot.muted().contains(speaker.playerId())) { return; }
                // A missing speaker row or listener column yields no mix, and a gain of zero or
                // less drops the speaker.
                AcousticVoiceMix mix = contribution.acoustics().mixes().getOrDefault(speaker.playerId(), Map.of())
                        .get(listener.playerId());
                if (mix == null || mix.gain() <= 0) { return; }
                Vec3 position = ((ServerPlayer) speakerEntry.getKey()).getEyePosition();
                entries.put(speaker.playerId(), new VoiceMixPayload.Entry(
                        speaker.epoch(), mix, position.x, position.y, position.z));
            });
            // A payload is sent even when no speaker qualified.
            ServerPlayNetworking.send(listenerPlayer, new VoiceMixPayload(
                    room, match, context, spatial.contextSequence(), listener.epoch(), tick, entries));
        });
    }

    private static boolean current(SpatialVoiceSnapshot.Contribution contribution,
            SpatialVoiceSnapshot.Endpoint endpoint) {
        // Comparing through Long.equals means a player missing from the epoch map, where get
        // returns null, counts as not current instead of failing on unboxing.
        return Long.valueOf(endpoint.epoch()).equals(contribution.epochs().get(endpoint.playerId()));
    }
}
