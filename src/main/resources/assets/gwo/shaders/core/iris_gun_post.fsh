#version 150

// The gun's extra target, added onto the finished image; alpha is left to the blend state.

uniform sampler2D GunLight;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = vec4(texture(GunLight, texCoord).rgb, 0.0);
}
