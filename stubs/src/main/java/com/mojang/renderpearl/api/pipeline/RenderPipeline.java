// Stand-in for Minecraft's renderpearl RenderPipeline (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** The fixed state a draw runs with: shaders, bind groups, vertex layout, blending, depth. */
public final class RenderPipeline {
    private final Snippet state;

    private RenderPipeline(Snippet state) {
        this.state = state;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.apply(snippet);
        return builder;
    }

    /** A reusable part of a pipeline's state. */
    public record Snippet(Identifier location, Identifier vertexShader, Identifier fragmentShader, List<BindGroupLayout> bindGroupLayouts,
            Boolean cull, VertexFormat vertexFormat, PrimitiveTopology topology, ColorTargetState colorTargetState,
            DepthStencilState depthStencilState) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private Boolean cull;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        private void apply(Snippet snippet) {
            if (snippet.location() != null) location = snippet.location();
            if (snippet.vertexShader() != null) vertexShader = snippet.vertexShader();
            if (snippet.fragmentShader() != null) fragmentShader = snippet.fragmentShader();
            bindGroupLayouts.addAll(snippet.bindGroupLayouts());
            if (snippet.cull() != null) cull = snippet.cull();
            if (snippet.vertexFormat() != null) vertexFormat = snippet.vertexFormat();
            if (snippet.topology() != null) topology = snippet.topology();
            if (snippet.colorTargetState() != null) colorTargetState = snippet.colorTargetState();
            if (snippet.depthStencilState() != null) depthStencilState = snippet.depthStencilState();
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        /** A copy of this builder, so variants can be built from one base. */
        public Builder copy() {
            Builder copy = new Builder();
            copy.apply(buildSnippet());
            return copy;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, vertexShader, fragmentShader, List.copyOf(bindGroupLayouts), cull, vertexFormat, topology,
                    colorTargetState, depthStencilState);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            return new RenderPipeline(buildSnippet());
        }
    }
}
