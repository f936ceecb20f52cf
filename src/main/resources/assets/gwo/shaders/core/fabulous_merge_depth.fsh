#version 150

// Nearest of the three depths, written as the red channel of a float target.

uniform sampler2D MainDepth;
uniform sampler2D TranslucentDepth;
uniform sampler2D ItemEntityDepth;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = min(texture(MainDepth, texCoord).r,
            min(texture(TranslucentDepth, texCoord).r, texture(ItemEntityDepth, texCoord).r));
    fragColor = vec4(depth, 0.0, 0.0, 1.0);
}
