#version 330

uniform sampler2D Sampler0;

layout(std140) uniform BoundaryInfo {
    vec4 TintOpacity;
    vec4 Viewport;
    vec4 BodyMinEdgeWidth;
    vec4 BodyMaxTextureScale;
    vec4 RadiiModeContrast;
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vec4(TintOpacity.rgb, TintOpacity.a * vertexColor.a);
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
