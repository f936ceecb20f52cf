#version 150

// Entity cut-out shader of GWO's GPU model paths. With GwoDoTransformOverride off it is a plain
// entity shader. With it on, vertices are in bone space and take their transform, normal matrix,
// light and visibility from the GwoBoneUBO palette: slot GwoBoneBase + UV1.x, or + the instance
// id for instanced cartridges, or a blend of four joints when GwoUseSkinning is set.
// GwoWeaponRoot, when enabled, is applied after the palette transform.
// The Sampler order in the JSON matches the texture units the renderers bind (0 base colour,
// 1 normal, 2 lightmap, 3 specular, 4 roughness, 5 metallic, 6 emissive).

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;
in vec4 GwoSkinJoints;
in vec4 GwoSkinWeights;

struct GwoBone {
    mat4 transform;
    // Columns 0 to 2 hold the normal matrix; column 3 holds block light, sky light and the
    // visibility flag (1 shown, 0 hidden).
    mat4 normalLight;
};

layout(std140) uniform GwoBoneUBO {
    GwoBone GwoBones[256];
};

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int GwoDoTransformOverride;
uniform int GwoUseWeaponRoot;
uniform mat4 GwoWeaponRoot;
uniform int GwoBoneBase;
uniform int GwoUseInstanceBoneSlot;
uniform int GwoUseSkinning;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 lightCoord;
out vec3 posePosition;
out vec3 viewPosition;
out vec3 poseNormal;

void main() {
    vec4 position = vec4(Position, 1.0);
    vec3 normal = Normal;
    vec4 extra = vec4(vec2(UV2), 1.0, 0.0);
    if (GwoDoTransformOverride != 0) {
        if (GwoUseSkinning != 0) {
            vec4 skinned = vec4(0.0);
            vec3 skinnedNormal = vec3(0.0);
            float total = 0.0;
            float strongest = -1.0;
            for (int i = 0; i < 4; i++) {
                float weight = GwoSkinWeights[i];
                GwoBone joint = GwoBones[GwoBoneBase + int(GwoSkinJoints[i])];
                skinned += weight * (joint.transform * position);
                skinnedNormal += weight * (mat3(joint.normalLight) * normal);
                total += weight;
                // Light and visibility follow the joint with the largest weight.
                if (weight > strongest) {
                    strongest = weight;
                    extra = joint.normalLight[3];
                }
            }
            if (total > 0.0001) {
                position = skinned / total;
                normal = skinnedNormal;
            }
        } else {
            int slot = GwoBoneBase + (GwoUseInstanceBoneSlot != 0 ? gl_InstanceID : UV1.x);
            position = GwoBones[slot].transform * position;
            normal = mat3(GwoBones[slot].normalLight) * normal;
            extra = GwoBones[slot].normalLight[3];
        }
        if (GwoUseWeaponRoot != 0) {
            position = GwoWeaponRoot * position;
            normal = mat3(GwoWeaponRoot) * normal;
        }
    }
    vec4 view = ModelViewMat * position;
    posePosition = position.xyz;
    viewPosition = view.xyz;
    poseNormal = normal;
    vertexColor = Color;
    texCoord0 = UV0;
    lightCoord = extra.xy;
    // A hidden bone's vertices all land on one point outside the view, so its triangles have no
    // area and draw nothing.
    gl_Position = extra.z > 0.5 ? ProjMat * view : vec4(2.0, 2.0, 2.0, 1.0);
}
