// Stand-in for the Minecraft client's RenderPipelines (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

/** The game's pipelines, and those registered by mods. */
public final class RenderPipelines {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline GUI = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build());
    public static final RenderPipeline GUI_INVERT = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_invert")).build());

    private RenderPipelines() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        synchronized (REGISTERED) {
            REGISTERED.add(pipeline);
        }
        return pipeline;
    }

    public static void register(OitPipelineSet pipelines) {
        pipelines.all().forEach(RenderPipelines::register);
    }
}
