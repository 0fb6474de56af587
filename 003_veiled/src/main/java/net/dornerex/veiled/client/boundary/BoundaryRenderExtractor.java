/*
 * Builds the boundary snapshot for one frame during level extraction. It needs a local
 * non-spectator player, an installed boundary and a non-panorama capture. It then asks
 * ClientBoundaryState for the plan that matches the current spatial context and dimension, and
 * fetches a mesh for that plan from the shared cache. Mesh, offsets, body bounds, viewport, view
 * mode, settings and timing are packed into a BoundaryRenderFrame. Any missing piece yields null,
 * which the renderer treats as nothing to draw.
 */
package net.dornerex.veiled.client.boundary;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.dornerex.veiled.client.photography.CapturePurpose;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.config.model.BoundaryPresentationSettings;
import net.dornerex.veiled.config.persistence.ConfigStore;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Util;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Freezes boundary-presentation policy and the current boundary mesh for
/// each render frame.
final class BoundaryRenderExtractor {
    /**
     * Shared across all frames; the renderer uploads vertices again only when the Mesh returned
     * here is a different object from the last one it uploaded.
     */
    private static final BoundaryMeshCache meshes = new BoundaryMeshCache();
    /**
     * Read once when the class initializes, so every frame carries this same settings object.
     */
    private static final BoundaryPresentationSettings presentation =
            ConfigStore.loadBoundaryPresentationSettings();

    private BoundaryRenderExtractor() {
    }

    static BoundaryRenderFrame extract(LevelExtractionContext context, CapturePurpose purpose) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        InstalledBoundary installed = ClientBoundaryState.installed().orElse(null);
        if (player == null || installed == null || player.isSpectator() || purpose.panorama()) {
            return null;
        }
        CompiledMovementPlan plan = ClientBoundaryState.collisionPlan(
                ClientSpatialState.context(),
                context.level().dimension().identifier().toString());
        if (plan == null || plan.volumes().isEmpty()) {
            return null;
        }

        // Renderer output is camera-relative, never absolute. Keeping each frame
        // relative to the mesh origin prevents coordinates from exceeding the
        // f32 precision available at large world offsets.
        AABB body = player.getBoundingBox();
        double renderDistance = 4.5;
        BoundaryMeshCache.Mesh mesh = meshes.mesh(
                plan,
                presentation.textureScale(),
                body.minY,
                body.maxY,
                renderDistance);
        if (mesh == null) {
            return null;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        Vec3 cameraPosition = camera.pos;
        WindowRenderState window = context.gameRenderer().gameRenderState().windowRenderState;
        // Offsets are mesh origin minus camera, and body bounds are measured from the mesh origin.
        // With origin x = 1,000,000 and camera x = 1,000,003.5 the offset is -3.5. The last
        // argument keeps only the milliseconds within the current hour, so 7,265,500 ms becomes
        // 65.5 seconds and the value stays below 3,600.
        return new BoundaryRenderFrame(
                installed.update().contextId(),
                ClientSpatialState.connectionEpoch(),
                installed.update().boundaryRevision(),
                mesh,
                (float) (mesh.originX() - cameraPosition.x),
                (float) (mesh.originY() - cameraPosition.y),
                (float) (mesh.originZ() - cameraPosition.z),
                (float) (body.minX - mesh.originX()),
                (float) (body.minY - mesh.originY()),
                (float) (body.minZ - mesh.originZ()),
                (float) (body.maxX - mesh.originX()),
                (float) (body.maxY - mesh.originY()),
                (float) (body.maxZ - mesh.originZ()),
                window.width,
                window.height,
                camera.isFirstPerson,
                purpose,
                presentation,
                (Util.getMillis() % 3_600_000L) / 1_000.0f);
    }
}
