/*
 * Turns facing vectors into gains: alignment gives the cosine between a facing and a direction,
 * directionalGain maps it onto a rear-to-front range, and combinedGain multiplies the speaker and
 * listener results.
 */
package net.dornerex.veiled.client.voice;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Cosine directionality around each entity's facing vector. */
public final class VoiceDirectionality {
    private VoiceDirectionality() {}

    public static double alignment(Vec3 forward, Vec3 toward) {
        // Near-zero vectors count as straight ahead, giving full front gain.
        if (forward.lengthSqr() < 1.0e-12 || toward.lengthSqr() < 1.0e-12) return 1.0D;
        return Mth.clamp(forward.normalize().dot(toward.normalize()), -1.0D, 1.0D);
    }

    public static double directionalGain(double alignment, double rearGain, double frontGain) {
        double t = Mth.clamp((alignment + 1.0D) * 0.5D, 0.0D, 1.0D);
        // Smoothstep curve: alignment 0 gives t 0.5 and smooth 0.5, the midpoint; -1 gives
        // rearGain and 1 gives frontGain.
        double smooth = t * t * (3.0D - 2.0D * t);
        return Mth.lerp(smooth, rearGain, frontGain);
    }

    public static double combinedGain(Vec3 speaker, Vec3 speakerForward, Vec3 listener, Vec3 listenerForward,
                                      Vec3 firstWaypoint, Vec3 apparentSource, VoiceDirectionSettings settings) {
        // The speaker side aims at the first waypoint, the listener side at the apparent source.
        double speakerGain = directionalGain(alignment(speakerForward, firstWaypoint.subtract(speaker)),
                settings.speakerRearGain(), settings.speakerFrontGain());
        double listenerGain = directionalGain(alignment(listenerForward, apparentSource.subtract(listener)),
                settings.listenerRearGain(), settings.listenerFrontGain());
        return speakerGain * listenerGain;
    }
}
