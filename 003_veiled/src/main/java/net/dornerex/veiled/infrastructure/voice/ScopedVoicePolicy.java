/*
 * Applies voice rules across a collection of spatial snapshots, one per server: each method uses
 * the first snapshot that knows the player, or both players, and ignores later ones, so iteration
 * order matters. microphone gives a telemetry decision for sending, distance gives the range for a
 * speaker's packets, and delivery combines mutes, endpoint status, room routing and proximity to
 * decide one speaker-listener pair.
 */
package net.dornerex.veiled.infrastructure.voice;

import java.util.Collection;
import java.util.UUID;

public final class ScopedVoicePolicy {
    public enum Source { PROXIMITY, GROUP, SPECTATOR, PLUGIN, UNKNOWN }

    public enum Reason { MISSING_ENDPOINT, MUTED, NON_TRANSMITTING, ROOM, NON_PROXIMITY, PROXIMITY }

    public record Result(SpatialVoiceSnapshot.Decision decision, ScopedVoicePolicy.Reason reason) {
    }

    private ScopedVoicePolicy() {
    }

    public static VoiceTelemetry.Decision microphone(final Collection<SpatialVoiceSnapshot> frames, final Object player) {
        for (final SpatialVoiceSnapshot frame : frames) {
            final SpatialVoiceSnapshot.Endpoint member = frame.endpoint(player);
            if (member == null) {
                continue;
            }
            // A mute wins even for unmanaged players, because it is checked before the managed
            // test.
            if (frame.muted().contains(member.playerId())) {
                return VoiceTelemetry.Decision.MICROPHONE_MUTED;
            }
            if (!member.managed()) {
                return VoiceTelemetry.Decision.MICROPHONE_ALLOWED;
            }
            if (!member.mayTransmit()) {
                return VoiceTelemetry.Decision.MICROPHONE_NON_TRANSMITTING;
            }
            // Transmission needs a contribution for the endpoint's context whose recorded epoch
            // for this player equals the endpoint's; a missing context or a stale epoch counts as
            // non-transmitting.
            final SpatialVoiceSnapshot.Contribution contribution = member.contextId() == null ? null : frame.contributions().get(member.contextId());
            if (contribution == null || !contribution.current(member)) {
                return VoiceTelemetry.Decision.MICROPHONE_NON_TRANSMITTING;
            }
            // The player may talk, but acoustics for them are still pending in that context.
            return contribution.acoustics().pendingSources().contains(member.playerId())
                    ? VoiceTelemetry.Decision.MICROPHONE_ALLOWED_PENDING_ACOUSTICS
                    : VoiceTelemetry.Decision.MICROPHONE_ALLOWED;
        }
        return VoiceTelemetry.Decision.MICROPHONE_MISSING_ENDPOINT_DENY;
    }

    public static Float distance(final Collection<SpatialVoiceSnapshot> frames, final Object player) {
        for (final SpatialVoiceSnapshot frame : frames) {
            final SpatialVoiceSnapshot.Endpoint member = frame.endpoint(player);
            if (member != null) {
                // Unmanaged endpoints return null, while a player no frame knows gets 0; a managed
                // endpoint gets its candidate distance, which is itself 0 when it can't transmit.
                return member.managed() ? (float) frame.candidateDistance(member) : null;
            }
        }
        return 0F;
    }

    public static ScopedVoicePolicy.Result delivery(final Collection<SpatialVoiceSnapshot> frames, final Object speaker, final Object listener, final ScopedVoicePolicy.Source source, final UUID speakerGroup, final UUID listenerGroup) {
        for (final SpatialVoiceSnapshot frame : frames) {
            final SpatialVoiceSnapshot.Endpoint from = frame.endpoint(speaker);
            final SpatialVoiceSnapshot.Endpoint to = frame.endpoint(listener);
            if (from != null && to != null) {
                if (frame.muted().contains(from.playerId())) {
                    return new Result(SpatialVoiceSnapshot.Decision.DENY, Reason.MUTED);
                } else if (from.managed() && !from.mayTransmit() || to.managed() && to.status() != SpatialVoiceSnapshot.Status.ACTIVE) {
                    return new Result(SpatialVoiceSnapshot.Decision.DENY, ScopedVoicePolicy.Reason.NON_TRANSMITTING);
                } else {
                    // Only GROUP is passed as "group"; every other source, SPECTATOR and PLUGIN
                    // included, reaches room routing as "other".
                    final RoomVoiceRoutingSnapshot.Decision room = frame.room().route(from.playerId(), to.playerId(), source == ScopedVoicePolicy.Source.GROUP ? "group" : "other", speakerGroup, listenerGroup);
                    if (room != RoomVoiceRoutingSnapshot.Decision.DELEGATE) {
                        return new Result(room == RoomVoiceRoutingSnapshot.Decision.ALLOW ? SpatialVoiceSnapshot.Decision.ALLOW : SpatialVoiceSnapshot.Decision.DENY, ScopedVoicePolicy.Reason.ROOM);
                    } else if (source != ScopedVoicePolicy.Source.PROXIMITY) {
                        // Non-proximity audio passes through only when both ends are unmanaged;
                        // any managed end denies it.
                        return new Result(from.managed() || to.managed() ? SpatialVoiceSnapshot.Decision.DENY : SpatialVoiceSnapshot.Decision.PASS_THROUGH, ScopedVoicePolicy.Reason.NON_PROXIMITY);
                    } else {
                        return new Result(frame.proximity(speaker, listener), ScopedVoicePolicy.Reason.PROXIMITY);
                    }
                }
            }
        }
        // Also reached when no single frame holds both endpoints, even if each appears in a
        // different frame.
        return new Result(SpatialVoiceSnapshot.Decision.DENY, ScopedVoicePolicy.Reason.MISSING_ENDPOINT);
    }
}
