#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform sampler2D Sampler5;
uniform sampler2D Sampler6;

uniform vec4 ColorModulator;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

// Material values; every one is optional to the renderers, so the defaults draw a plain surface.
uniform int GwoHasNormalMap;
uniform int GwoHasSpecularMap;
uniform int GwoHasRoughnessMap;
uniform int GwoHasMetallicMap;
uniform int GwoHasEmissiveMap;
uniform float GwoSpecularStrength;
uniform float GwoRoughnessValue = 1.0;
uniform float GwoMetallicValue;
uniform float GwoEmissiveStrength;
uniform float GwoAlpha = 1.0;
// Set for pieces thrown off the gun (casings), which the muzzle flash does not light.
uniform int GwoEnvironmentLightOnly;
// Muzzle flash light, position in camera space.
uniform vec3 MuzzleFlashPosition;
uniform float MuzzleFlashIntensity;
uniform float MuzzleFlashRadius;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 lightCoord;
in vec3 posePosition;
in vec3 viewPosition;
in vec3 poseNormal;

out vec4 fragColor;

vec3 direction(vec3 value) {
    return dot(value, value) > 0.0 ? normalize(value) : vec3(0.0);
}

void main() {
    // Screen-space derivatives for the normal map, taken before any pixel is discarded.
    vec3 dpx = dFdx(posePosition);
    vec3 dpy = dFdy(posePosition);
    vec2 duvx = dFdx(texCoord0);
    vec2 duvy = dFdy(texCoord0);

    vec4 base = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (base.a < 0.1) {
        discard;
    }

    vec3 normal = direction(poseNormal);
    if (GwoHasNormalMap != 0) {
        // Tangent frame rebuilt from the derivatives, as the vertices carry no tangents.
        vec3 tangent = cross(normal, dpx) * duvy.x + cross(dpy, normal) * duvx.x;
        vec3 bitangent = cross(normal, dpx) * duvy.y + cross(dpy, normal) * duvx.y;
        float scale = max(dot(tangent, tangent), dot(bitangent, bitangent));
        vec3 mapped = texture(Sampler1, texCoord0).rgb * 2.0 - 1.0;
        if (scale > 1.0e-12) {
            normal = direction(mat3(tangent * inversesqrt(scale), bitangent * inversesqrt(scale), normal) * mapped);
        }
    }

    vec3 light0 = direction(Light0_Direction);
    vec3 light1 = direction(Light1_Direction);
    float shade = min(1.0, (max(dot(light0, normal), 0.0) + max(dot(light1, normal), 0.0)) * 0.6 + 0.4);

    float specular = GwoHasSpecularMap != 0 ? texture(Sampler3, texCoord0).r : GwoSpecularStrength;
    float roughness = GwoHasRoughnessMap != 0 ? texture(Sampler4, texCoord0).r : GwoRoughnessValue;
    float metallic = GwoHasMetallicMap != 0 ? texture(Sampler5, texCoord0).r : GwoMetallicValue;
    vec3 halfway = direction(light0 + direction(-posePosition));
    float highlight = specular * (1.0 - 0.8 * roughness)
            * pow(max(dot(normal, halfway), 0.0), mix(64.0, 4.0, clamp(roughness, 0.0, 1.0)));

    vec3 color = base.rgb * shade * (1.0 - 0.5 * metallic) + mix(vec3(1.0), base.rgb, metallic) * highlight;
    color *= texture(Sampler2, clamp(lightCoord / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0))).rgb;

    if (GwoEnvironmentLightOnly == 0 && MuzzleFlashIntensity > 0.0) {
        float reach = clamp(1.0 - distance(viewPosition, MuzzleFlashPosition) / max(MuzzleFlashRadius, 0.001), 0.0, 1.0);
        color += base.rgb * vec3(1.0, 0.72, 0.42) * (MuzzleFlashIntensity * reach * reach);
    }
    if (GwoHasEmissiveMap != 0) {
        color += texture(Sampler6, texCoord0).rgb * GwoEmissiveStrength;
    }

    float fog = FogEnd > FogStart ? smoothstep(FogStart, FogEnd, length(viewPosition)) : 0.0;
    fragColor = vec4(mix(color, FogColor.rgb, fog * FogColor.a), base.a * GwoAlpha);
}
