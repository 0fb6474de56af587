/*
 * Shows one panorama reference at a time, with a black veil that fades in before a swap and fades
 * out after it. advance updates motion, drops unusable textures, and then, only while visible,
 * chooses between revealing, waiting, swapping immediately and fading out before a swap. Veil
 * changes run at 255 alpha per 150 ms. reload keeps the heading for the same reference, and close
 * resets everything.
 */
package net.dornerex.veiled.client.panorama;

import java.util.Objects;

import net.dornerex.veiled.client.panorama.minecraft.PanoramaTextures;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;

public final class PanoramaPresentation implements AutoCloseable {
    private final PanoramaMotion motion = new PanoramaMotion(2.0, 100_000_000L);
    private MapPanoramaRef displayed;
    private PanoramaTextures textures;
    private long lastNanos;
    private int veil;
    private boolean revealing;
    private boolean preserveHeading;

    public record Snapshot(
            MapPanoramaRef reference, PanoramaTextures textures, float yaw,
            float pitch, int veilAlpha) {}

    public void advance(PanoramaFrameClock.Stamp frame, MapPanoramaRef requested,
            double speed, boolean visible) {
        // Elapsed time is clamped to 0–100 ms, and it is zero on the first frame after reload,
        // close or construction, when lastNanos is 0.
        long elapsed = lastNanos == 0 ? 0 : Math.clamp(
                frame.nanos() - lastNanos, 0L, 100_000_000L);
        lastNanos = frame.nanos();
        motion.advance(frame, speed, visible);
        // Unusable textures are released even while hidden, so a stale reference is not held.
        if (textures != null && !textures.usable()) {
            textures.release();
            textures = null;
        }
        if (!visible) return;
        PanoramaTextures ready = requested == null
                ? null : ClientPanoramas.texture(requested.contentDigest());
        // The same reference is requested, and either its textures are shown or nothing new is
        // ready yet, so any veil left over is lowered.
        if (Objects.equals(displayed, requested) && (textures != null || ready == null)) {
            if (revealing || textures != null) {
                // A 50 ms frame lowers the veil by 50e6 × 255 / 150e6 = 85.
                veil = Math.max(0, veil - (int) (elapsed * 255L / 150_000_000L));
                if (veil == 0) revealing = false;
            }
        } else if (requested != null && ready == null) {
            veil = Math.max(0, veil - (int) (elapsed * 255L / 150_000_000L));
        } else if (textures == null || speed == 0) {
            swap(requested, ready);
        } else {
            revealing = false;
            // Otherwise the veil fades in to full black, and the swap happens only once it is
            // opaque.
            veil = Math.min(255, veil + (int) (elapsed * 255L / 150_000_000L));
            if (veil == 255) swap(requested, ready);
        }
    }

    private void swap(MapPanoramaRef reference, PanoramaTextures ready) {
        PanoramaTextures previous = textures;
        // The heading is kept only after a reload of the same reference; any other swap restarts
        // at the reference's initial yaw, or 0 when there is none.
        boolean retainHeading = preserveHeading && Objects.equals(displayed, reference);
        textures = ready == null ? null : ready.retain();
        displayed = reference;
        if (!retainHeading) {
            motion.reset(reference == null ? 0F : reference.initialYaw());
        }
        preserveHeading = false;
        revealing = true;
        // The old textures are released only after the new ones are retained, which is harmless
        // when both are the same object.
        if (previous != null) previous.release();
    }

    public Snapshot snapshot(float yawOffset, float pitch) {
        return new Snapshot(displayed, textures, motion.yaw() + yawOffset, pitch, veil);
    }

    public boolean displays(MapPanoramaRef reference) {
        return textures != null && Objects.equals(displayed, reference);
    }

    /**
     * Drops the textures and forces a full veil, so the next ready texture for the same reference
     * swaps in with the heading kept and then fades in.
     */
    public void reload() {
        if (textures != null) textures.release();
        textures = null;
        preserveHeading = true;
        veil = 255;
        lastNanos = 0;
    }

    @Override
    public void close() {
        if (textures != null) textures.release();
        textures = null;
        displayed = null;
        motion.reset(0F);
        veil = 0;
        lastNanos = 0;
        preserveHeading = false;
        revealing = false;
    }
}
