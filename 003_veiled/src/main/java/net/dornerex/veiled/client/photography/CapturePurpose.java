package net.dornerex.veiled.client.photography;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.dornerex.veiled.client.panorama.minecraft.MinecraftPanoramaCapture;
import net.dornerex.veiled.network.payload.photography.CameraCapturePayload;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * The capture, if any, that owns one level extraction.
 *
 * <p>Either a panorama capture is active, or the extraction carries the photograph request
 * claimed for it, which may be {@code null} when no photograph is being taken.</p>
 */
public record CapturePurpose(CameraCapturePayload photograph, boolean panorama) {
	/**
	 * Attached to the level render state, so code that runs at render time reads the purpose
	 * decided at extraction.
	 */
	public static final RenderStateDataKey<CapturePurpose> KEY =
		RenderStateDataKey.create(() -> "veiled capture purpose");

	/**
	 * Guidance is left out of both panoramas and photographs.
	 */
	public boolean omitsGuidance() {
		return panorama || photograph != null;
	}

	public static CapturePurpose extract() {
		// Panorama wins, and claimForExtraction is then not called, so a panorama extraction never
		// claims a pending photograph request.
		if (MinecraftPanoramaCapture.view() != null) {
			return new CapturePurpose(null, true);
		}
		return new CapturePurpose(ClientPhotographCapture.claimForExtraction(), false);
	}

	public static CapturePurpose of(LevelRenderState state) {
		return ((FabricRenderState)state).getData(KEY);
	}
}
