// Stand-in for the Minecraft client's OitPipelineSet (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/** One pipeline per transparency pass, each built from a shared base. */
public class OitPipelineSet {
    private final Map<OitStage, RenderPipeline> pipelines;

    private OitPipelineSet(Map<OitStage, RenderPipeline> pipelines) {
        this.pipelines = pipelines;
    }

    public static Builder builder(String name, RenderPipeline.Builder base) {
        return new Builder(base);
    }

    public RenderPipeline getPipeline(OitStage stage) {
        return pipelines.get(stage);
    }

    public Collection<RenderPipeline> all() {
        return pipelines.values();
    }

    public static final class Builder {
        private final RenderPipeline.Builder base;
        private final Map<OitStage, UnaryOperator<RenderPipeline.Builder>> modifiers = new EnumMap<>(OitStage.class);

        Builder(RenderPipeline.Builder base) {
            this.base = base;
        }

        public Builder withDepthBoundsModifier(UnaryOperator<RenderPipeline.Builder> modifier) {
            modifiers.put(OitStage.DEPTH_BOUNDS, modifier);
            return this;
        }

        public Builder withTransmittanceModifier(UnaryOperator<RenderPipeline.Builder> modifier) {
            modifiers.put(OitStage.TRANSMITTANCE, modifier);
            return this;
        }

        public Builder withAccumulateModifier(UnaryOperator<RenderPipeline.Builder> modifier) {
            modifiers.put(OitStage.ACCUMULATE, modifier);
            return this;
        }

        public OitPipelineSet build() {
            Map<OitStage, RenderPipeline> pipelines = new EnumMap<>(OitStage.class);
            for (OitStage stage : OitStage.values()) {
                pipelines.put(stage, modifiers.getOrDefault(stage, UnaryOperator.identity()).apply(base.copy()).build());
            }
            return new OitPipelineSet(pipelines);
        }
    }
}
