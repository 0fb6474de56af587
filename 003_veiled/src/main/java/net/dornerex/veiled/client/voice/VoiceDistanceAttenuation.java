package net.dornerex.veiled.client.voice;

/** Pure acoustic gain arithmetic kept independent from the play-time OpenAL boundary. */
public final class VoiceDistanceAttenuation {
    private VoiceDistanceAttenuation() {}

    /** Linear clamped distance curve; non-finite or degenerate ranges leave the gain untouched. */
    public static double linearClamped(double distance, double rolloffStart, double maxDistance) {
        if (!Double.isFinite(distance)
                || !Double.isFinite(rolloffStart)
                || !Double.isFinite(maxDistance)
                || maxDistance <= rolloffStart) {
            return 1.0;
        }
        // With start 8, max 48 and distance 28 the gain is 20/40 = 0.5. Distances before the start
        // give 1, and distances beyond the max give 0.
        return Math.clamp((maxDistance - distance) / (maxDistance - rolloffStart), 0.0, 1.0);
    }

    /** Multiplies only otherwise-audible source gains; client policy cannot resurrect an inaudible packet. */
    public static double compose(double baseGain, double speakerGain, double directionalGain, double headroom) {
        // A zero policy gain always yields silence, whatever the other factors are.
        if (speakerGain == 0.0) return 0.0;
        double value = baseGain * speakerGain * directionalGain;
        // NaN or infinite products become 0 rather than reaching the mixer.
        return Double.isFinite(value) ? Math.clamp(value, 0.0, headroom) : 0.0;
    }

    public static double smooth(double current, double target, double elapsedSeconds, double timeConstantSeconds) {
        if (timeConstantSeconds <= 0.0) return target;
        // alpha = 1 - e^(-t/τ), and expm1 keeps precision for tiny steps. After one time constant
        // the value has covered about 63% of the gap.
        double alpha = -Math.expm1(-elapsedSeconds / timeConstantSeconds);
        return current + alpha * (target - current);
    }
}
