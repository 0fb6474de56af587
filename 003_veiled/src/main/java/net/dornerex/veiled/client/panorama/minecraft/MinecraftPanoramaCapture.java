/*
 * Captures a six-face panorama from the camera position held when begin() is called, rendering one
 * face at a time into an off-screen 1024 by 1024 target. Each frame() call renders the current
 * face without player, entities, particles, weather, HUD or block outline, and reads it back only
 * once every chunk section has rendered. Readback and encoding run asynchronously, and the waiting
 * flag makes frame() return early until they report back on the client thread. Failure,
 * cancellation, a level change or a minute-long run ends in finish(), which frees the target and
 * reports to the callback, passing null on success.
 */
package net.dornerex.veiled.client.panorama.minecraft;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import net.dornerex.veiled.client.panorama.ClientPanoramas;
import net.dornerex.veiled.mixin.client.panorama.PanoramaRendererAccess;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class MinecraftPanoramaCapture {
    public enum Phase { WAITING_FOR_SCENE, CAPTURING, ENCODING }

    /**
     * Yaw and pitch per face index; a run walks faces 0 to 5 in order, all from the run's fixed
     * origin.
     */
    private static final float[] YAW = {-90, 90, 0, 0, 0, 180};
    private static final float[] PITCH = {0, 0, -90, 90, 0, 0};
    private static Run run;
    /**
     * Set only while frame() extracts a face, readable through view(); the finally block clears
     * it.
     */
    private static View extracting;

    private MinecraftPanoramaCapture() {}

    public static View view() { return extracting; }

    public static boolean busy() { return run != null; }

    public static Phase phase() { return run == null ? null : run.phase; }

    public static void begin(Path root, Consumer<Throwable> complete) {
        // One run at a time, because a run swaps the renderer's main target while it renders.
        if (run != null) throw new IllegalStateException("Panorama capture already owns the renderer");
        run = new Run(root, complete);
    }

    public static void cancel() {
        // The flag is seen on the next frame() call or when an encode completes, so the callback
        // fires then, not here.
        if (run != null) run.cancelled = true;
    }

    public static void frame() {
        var current = run;
        if (current == null || current.waiting) return;
        var client = Minecraft.getInstance();
        // Sixty seconds, measured from when the Run was created.
        if (current.cancelled || client.level != current.level || client.player == null || System.nanoTime() - current.started > 60_000_000_000L) {
            finish(current, new CancellationException("Capture expired or its scene changed"));
            return;
        }
        var renderer = client.gameRenderer;
        var access = (PanoramaRendererAccess)renderer;
        // Target, window size and outline flag are saved so the finally block can restore them,
        // which it also does on the early return while sections are still loading.
        var original = renderer.mainRenderTarget();
        var width = client.getWindow().getWidth();
        var height = client.getWindow().getHeight();
        var outline = access.veiled$outline();
        try {
            if (current.target == null) current.target = new CaptureTarget();
            extracting = new View(current.origin, YAW[current.face], PITCH[current.face]);
            access.veiled$target(current.target);
            renderer.setRenderBlockOutline(false);
            // The window reports the target's square size only for this render.
            client.getWindow().setWidth(1024);
            client.getWindow().setHeight(1024);
            renderer.mainCamera().enablePanoramicMode();
            renderer.update(DeltaTracker.ONE);
            renderer.extract(DeltaTracker.ONE, true);
            var scene = renderer.gameRenderState().levelRenderState;
            scene.cameraRenderState.entityRenderState.isPlayer = false;
            scene.cameraRenderState.entityRenderState.isLiving = false;
            renderer.gameRenderState().guiRenderState.isHudHidden = true;
            scene.entityRenderStates.clear(); scene.playerRenderState.reset();
            scene.particlesRenderState.reset(); scene.weatherRenderState.reset();
            renderer.renderLevel();
            // The face is not advanced until the scene is complete; the same face is re-rendered
            // on the next call.
            if (!client.levelRenderer.hasRenderedAllSections()) {
                current.phase = Phase.WAITING_FOR_SCENE; return;
            }
            current.phase = Phase.CAPTURING;
            // Set before readback so later frame() calls wait; the catch clears it if readback
            // throws synchronously.
            current.waiting = true;
            readback(current);
        } catch (RuntimeException | OutOfMemoryError failure) {
            current.waiting = false; finish(current, failure);
        } finally {
            extracting = null; access.veiled$target(original); renderer.setRenderBlockOutline(outline);
            client.getWindow().setWidth(width); client.getWindow().setHeight(height);
            renderer.mainCamera().disablePanoramicMode();
            renderer.gameRenderState().guiRenderState.reset();
            renderer.update(DeltaTracker.ONE);
        }
    }

    private static void readback(Run current) {
        var client = Minecraft.getInstance();
        var edge = 1024;
        var source = current.target.getColorTexture();
        var buffer = RenderSystem.getDevice().createBuffer(() -> "Veiled panorama readback",
                9,
                (long)edge * edge * source.getFormat().blockSize());
        try {
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(source, buffer, 0, () -> {
        NativeImage image = null;
        // Try-with-resources unmaps and closes the buffer on success and failure alike, so the
        // buffer's lifetime ends inside this callback.
        try (var pixels = buffer; var mapped = pixels.map(true, false)) {
            image = new NativeImage(edge, edge, false);
            // Rows come back bottom-up, so flip them into the image
            for (var y = 0; y < edge; y++) for (var x = 0; x < edge; x++) {
                // OR-ing in 0xff000000 makes every pixel fully opaque.
                image.setPixelABGR(x, edge - y - 1, mapped.data().getInt((x + y * edge) * source.getFormat().blockSize()) | 0xff000000);
            }
        } catch (RuntimeException | OutOfMemoryError failure) {
            if (image != null) image.close();
            // The failure is handed to the client thread, where waiting is cleared and the run
            // finished.
            client.execute(() -> { current.waiting = false; finish(current, failure); });
            return;
        }
        var pixels = image;
        current.phase = Phase.ENCODING;
        // The result is handled on the client thread; after face index 5 the counter reaches 6 and
        // the run completes with null.
        ClientPanoramas.encodeFace(current.root, current.face, pixels).whenComplete((ignored, failure) -> client.execute(() -> {
            current.waiting = false;
            if (failure != null || current.cancelled || client.level != current.level) {
                finish(current, failure == null ? new CancellationException() : failure); return;
            }
            if (++current.face == 6) finish(current, null);
            else current.phase = Phase.WAITING_FOR_SCENE;
        }));
            }, 0);
        } catch (RuntimeException | OutOfMemoryError failure) {
            // Reached only if the copy could not be queued; the buffer is closed here and the
            // failure goes on to frame()'s catch.
            buffer.close();
            throw failure;
        }
    }

    private static void finish(Run current, Throwable failure) {
        if (current.target != null) RenderSystem.queueFencedTask(current.target::destroyBuffers);
        // The guard keeps a stale run from clearing a newer one started after it.
        if (run == current) run = null;
        current.complete.accept(failure);
    }

    public record View(Vec3 origin, float yaw, float pitch) {}

    private static final class Run {
        final Path root;
        final Consumer<Throwable> complete;
        /**
         * Stored as Object and compared by identity in frame() to detect a level change.
         */
        final Object level;
        final Vec3 origin;
        final long started = System.nanoTime();
        CaptureTarget target;
        /**
         * Volatile, so writes made in the readback callback are visible to phase() callers.
         */
        volatile Phase phase = Phase.WAITING_FOR_SCENE;
        int face;
        boolean waiting;
        boolean cancelled;

        Run(Path root, Consumer<Throwable> complete) {
            this.root = root; this.complete = complete; var client = Minecraft.getInstance();
            this.level = client.level; this.origin = client.gameRenderer.mainCamera().position();
        }
    }

    private static final class CaptureTarget extends RenderTarget {
        CaptureTarget() {
            super("Veiled panorama capture", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            try {
                resize(1024, 1024);
            } catch (RuntimeException | OutOfMemoryError failure) {
                // A target that cannot be sized is destroyed after pending GPU work, then the
                // error propagates.
                RenderSystem.queueFencedTask(this::destroyBuffers); throw failure;
            }
        }
    }
}
