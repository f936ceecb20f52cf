#version 150

// Muzzle flash light on the level: the surface under each pixel is rebuilt in camera space from
// the depth copy, lit by a point light with a quadratic fall-off to LightRadius and a Lambert
// term, and blended as DST_COLOR, ONE, which scales the pixel by 1 + light.

uniform sampler2D SceneDepth;
uniform mat4 InverseProjMat;
uniform vec3 LightPosition;
uniform float LightRadius;
uniform vec3 LightColor;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(SceneDepth, texCoord).r;
    vec4 view = InverseProjMat * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    vec3 position = view.xyz / view.w;
    // Derivatives are taken before any pixel is discarded.
    vec3 normal = normalize(cross(dFdx(position), dFdy(position)));
    if (depth >= 1.0) {
        discard;
    }
    vec3 toLight = LightPosition - position;
    float lightDistance = length(toLight);
    float falloff = clamp(1.0 - lightDistance / max(LightRadius, 0.001), 0.0, 1.0);
    float facing = max(dot(normal, toLight / max(lightDistance, 0.001)), 0.0);
    fragColor = vec4(LightColor * (falloff * falloff * facing), 0.0);
}
