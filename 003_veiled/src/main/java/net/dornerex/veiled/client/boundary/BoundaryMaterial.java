/*
 * Holds the render setup for boundary walls: the texture id, fade distances, and two pipelines
 * built from one shared shader snippet. CLASSIC is plain translucent blending, and OIT is an
 * order-independent-transparency set whose passes each get their own location. Per-reason fade
 * values are read by BoundaryContour and stored in every Wall. register must run before the
 * pipelines are used.
 */
package net.dornerex.veiled.client.boundary;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

final class BoundaryMaterial {
    static final Identifier TEXTURE = Veiled.id("textures/misc/movement_boundary.png");
    static final float NEAR_DISTANCE = 0.75f;
    /**
     * Far fade distances: the wider one is for map and meeting limits, the tighter one for seat
     * and execution limits.
     */
    static final float OUTER_FAR_DISTANCE = 4.5f;
    static final float LOCAL_FAR_DISTANCE = 2.5f;
    static final float FAR_DISTANCE_SCALE = 8.0f;

    private static final Identifier SHADER = Veiled.id("core/movement_boundary");
    /**
     * Extra uniform buffer named BoundaryInfo, bound alongside the standard transform and sampler
     * layouts.
     */
    private static final BindGroupLayout BOUNDARY_INFO = BindGroupLayout.builder()
            .withUniform("BoundaryInfo", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Shared by both pipelines. Culling is off so a wall is drawn from either side, and geometry
     * arrives as four-vertex quads.
     */
    private static final RenderPipeline.Snippet SNIPPET = RenderPipeline
            .builder(RenderPipelines.GLOBALS_SNIPPET)
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withBindGroupLayout(BOUNDARY_INFO)
            .withCull(false)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .buildSnippet();

    static final RenderPipeline CLASSIC = RenderPipeline.builder(SNIPPET)
            .withLocation(Veiled.id("pipeline/movement_boundary"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * The same snippet is used for every OIT pass. The modifiers only give each pass its own
     * location.
     */
    static final OitPipelineSet OIT = OitPipelineSet.builder("movement_boundary", RenderPipeline.builder(SNIPPET))
            .withDepthBoundsModifier(builder -> builder.withLocation(
                    Veiled.id("pipeline/oit_depth_bounds_movement_boundary")
            ))
            .withTransmittanceModifier(builder -> builder.withLocation(
                    Veiled.id("pipeline/oit_transmittance_movement_boundary")
            ))
            .withAccumulateModifier(builder -> builder.withLocation(
                    Veiled.id("pipeline/oit_accumulate_movement_boundary")
            ))
            .build();

    private BoundaryMaterial() {
    }

    /**
     * Covers all four reasons explicitly, so a new reason fails to compile here until it is given
     * a distance.
     */
    static float farDistance(BoundaryReason reason) {
        return switch (reason) {
            case MAP, MEETING -> OUTER_FAR_DISTANCE;
            case SEAT, EXECUTION -> LOCAL_FAR_DISTANCE;
        };
    }

    static float heightFade(BoundaryReason reason) {
        // Only seat boundaries get height fading: 1 turns it on and 0 turns it off, per vertex.
        return reason == BoundaryReason.SEAT ? 1.0f : 0.0f;
    }

    static void register() {
        RenderPipelines.register(CLASSIC);
        RenderPipelines.register(OIT);
    }
}
