package net.dornerex.veiled.server.spatial;

/** Ownership of one spatial context's voice contribution, used on the server thread. */
public interface VoiceContributionLease extends AutoCloseable {
    /**
     * The returned sink writes for this context only while this lease still owns it.
     */
    VoiceContributionSink sink();
    @Override
    void close();
}
