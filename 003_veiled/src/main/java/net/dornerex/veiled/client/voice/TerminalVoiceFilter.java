/*
 * Mixes terminal voice audio per channel, with each channel's state created by Channel::new
 * through VoiceFilterChannels. Every sample goes through two one-pole low-pass filters using the
 * envelope's two alphas, and their outputs are summed with the envelope's two gains. Filter memory
 * carries across packets until the channel is forgotten or cleared.
 */
package net.dornerex.veiled.client.voice;

import java.util.UUID;

final class TerminalVoiceFilter
        extends VoiceFilterChannels<TerminalVoiceFilter.Channel> {
    TerminalVoiceFilter() { super(Channel::new); }

    static final class Channel {
        /**
         * Filter memory; the first sample seeds both filters so the output doesn't ramp up from
         * zero.
         */
        private boolean initialized; private double source; private double target;

        /**
         * Synchronized on the channel, so two calls for the same channel cannot interleave their
         * updates to the filter state.
         */
        synchronized short[] process(final short[] input,
                                     final TerminalVoiceEnvelope envelope) {
            final short[] output = new short[input.length];
            final double total = envelope.gain();
            for (int i = 0; i < input.length; i++) {
                if (!initialized) {
                    source = target = input[i];
                    initialized = true;
                }
                // One-pole step y += a(x − y): with a = 0.5, a state of 0 and an input of 1000,
                // the state becomes 500; with a = 1 it equals the input.
                source += envelope.sourceAlpha() * (input[i] - source);
                target += envelope.targetAlpha() * (input[i] - target);
                // The output is the gain-weighted sum of the two filtered signals. Zero total
                // gain yields silence.
                final double sample = total == 0 ? 0
                        : source * envelope.sourceGain()
                        + target * envelope.targetGain();
                // Clamped before the narrowing cast so loud sums saturate instead of wrapping; for
                // example, 40000 becomes 32767.
                output[i] = (short) Math.clamp(Math.round(sample),
                        Short.MIN_VALUE, Short.MAX_VALUE);
            }
            return output;
        }
    }

    short[] process(final UUID channel, final short[] input,
                    final TerminalVoiceEnvelope envelope) {
        // A null channel, null input or empty input is returned as is, and no filter state is
        // touched.
        if (channel == null || input == null || input.length == 0) return input;
        return channel(channel).process(input, envelope);
    }
}
