#version 150

// The weapon rendered off screen becomes a flat silhouette in the modulator colour, keeping the
// rendered coverage as alpha.

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float coverage = texture(Sampler0, texCoord0).a;
    fragColor = vec4(ColorModulator.rgb, coverage * ColorModulator.a);
}
