/*
 * Accepts a context's acoustic voice snapshot together with the membership epochs it was built
 * against.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceSnapshot;

public interface VoiceContributionSink extends AutoCloseable {
    void replace(AcousticVoiceSnapshot snapshot, Map<UUID, Long> membershipEpochs);
    @Override
    void close();
}
