/*
 * Draws a debug overlay for voice acoustics and traces solved sound paths with particles. A HUD
 * element placed before chat lists coordinator and callback timings, per-speaker path diagnostics
 * and per-channel OpenAL gains, and an end-of-tick hook draws each path every fifth game tick.
 * Both closures read the coordinator's and adapter's diagnostics live each time, so register only
 * needs to be called once.
 */
package net.dornerex.veiled.client.voice;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.voice.geometry.VoicePath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

public final class VoiceAcousticDebug {
    private VoiceAcousticDebug() {}

    public static void register(final VoiceRenderCoordinator coordinator,
                                final VoiceOpenAlAdapter adapter) {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Veiled.id("voice_acoustics"), (graphics, delta) -> {
            Font font = Minecraft.getInstance().font;
            // Text starts 8 px from the top, and each row advances 12 px.
            int y = 8;
            graphics.text(font, String.format(Locale.ROOT,
                    "Voice capture %.2f ms, callback %.3f ms, cache %d hits / %d misses",
                    coordinator.captureNanos() / 1.0e6, adapter.callbackNanos() / 1.0e6,
                    coordinator.cacheHits(), coordinator.cacheMisses()), 8, y, -1, true);
            y += 12;
            for (Map.Entry<UUID, VoiceRenderCoordinator.Diagnostic> entry
                    : coordinator.diagnostics().entrySet()) {
                VoiceRenderCoordinator.Diagnostic d = entry.getValue();
                // A speaker without a solved path shows only its status; otherwise it shows direct
                // or indirect, then the path length and apparent source.
                String path = d.path() == null ? d.status().toString()
                        : (d.path().direct() ? "direct" : "indirect")
                        + String.format(Locale.ROOT, " %.2f m at %s",
                        d.path().pathLength(), d.path().apparentSource());
                graphics.text(font, entry.getKey() + " " + path, 8, y, -1, true);
                y += 12;
                // Second row for the same speaker: revision, expanded nodes, solve time in ms,
                // both alignments and the cache outcome.
                graphics.text(font,
                        String.format(Locale.ROOT,
                        "rev %d, nodes %d, %.2f ms, align %.2f / %.2f, %s",
                        d.revision(), d.expandedNodes(), d.solveNanos() / 1.0e6,
                        d.speakerAlignment(), d.listenerAlignment(), d.cache()), 8, y, -1, true);
                y += 12;
            }
            for (Map.Entry<UUID, VoiceOpenAlAdapter.Diagnostic> entry
                    : adapter.diagnostics().entrySet()) {
                VoiceOpenAlAdapter.Diagnostic d = entry.getValue();
                // One row for each OpenAL channel with its speaker, perceptual gain and final
                // gain.
                graphics.text(font, String.format(Locale.ROOT,
                                "channel %s speaker %s perceptual %.3f gain %.3f",
                                entry.getKey(), d.speaker(), d.perceptualGain(), d.finalGain()),
                        8, y, -1, true);
                y += 12;
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs only while a level is loaded and only on game times divisible by 5, such as 0,
            // 5 and 10.
            if (client.level == null || client.level.getGameTime() % 5 != 0) return;
            for (VoiceRenderCoordinator.Diagnostic d : coordinator.diagnostics().values()) {
                if (d.path() == null) continue;
                VoicePath path = d.path();
                // Segments run between consecutive path points, so a path with fewer than two
                // points draws no trail.
                for (int i = 1; i < path.points().size(); i++) {
                    Vec3 a = path.points().get(i - 1);
                    Vec3 b = path.points().get(i);
                    // Four particles per block, capped at 128: a segment of 3.1 blocks gives
                    // ceil(12.4) = 13. n stops at steps − 1, so each segment's end point is drawn
                    // as the start of the next segment, and a zero-length segment draws nothing.
                    int steps = Math.min(128, (int) Math.ceil(a.distanceTo(b) * 4));
                    for (int n = 0; n < steps; n++) {
                        Vec3 p = a.lerp(b, (double) n / steps);
                        client.level.addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z,
                                0, 0, 0);
                    }
                }
                // A flame marks the apparent source, separate from the end-rod trail.
                Vec3 p = path.apparentSource();
                client.level.addParticle(ParticleTypes.FLAME, p.x, p.y, p.z, 0, 0, 0);
            }
        });
    }
}
