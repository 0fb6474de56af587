/*
 * Applies a one-pole low-pass and a gain to 16-bit samples, keeping separate filter state for each
 * UUID channel that VoiceFilterChannels supplies.
 */
package net.dornerex.veiled.client.voice;

import java.util.UUID;

final class ObserverVoiceFilter extends VoiceFilterChannels<ObserverVoiceFilter.Channel> {
	ObserverVoiceFilter() {
		super(Channel::new);
	}

	static final class Channel {
		private boolean initialized;
		private double previous;

		synchronized short[] process(short[] input, double alpha, double gain) {
			short[] output = new short[input.length];
			for (int i = 0; i < input.length; i++) {
				if (!initialized) {
					previous = input[i];
					initialized = true;
				}
				// Each sample moves the state by alpha of the gap; alpha 1 passes input times
				// gain. The first sample seeds the state, so output starts without a ramp from
				// zero.
				previous += alpha * (input[i] - previous);
				output[i] = (short) Math.clamp(Math.round(previous * gain), Short.MIN_VALUE, Short.MAX_VALUE);
			}
			return output;
		}
	}

	short[] process(UUID channel, short[] samples, double alpha, double gain) {
		// The negated test also rejects NaN alpha or gain.
		if (!(alpha > 0d && alpha <= 1d && gain > 0d && gain <= 1d)) {
			throw new IllegalArgumentException("Invalid observer transmission envelope");
		}
		// A null channel or null or empty samples are returned as is, leaving every filter state
		// untouched.
		return channel == null || samples == null || samples.length == 0 ? samples : channel(channel).process(samples, alpha, gain);
	}
}
