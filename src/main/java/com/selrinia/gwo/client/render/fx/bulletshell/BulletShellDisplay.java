/*
 * Collects everything a thrown casing needs for one gun and ammo pairing, or for a gun's link
 * effect: the bone it spawns from, the model and material maps, and the launch and spin
 * parameters. The public factories read the gun's shell or link settings and the ammo's casing
 * model settings. The private factory then fills every gap with fixed defaults. The constructor
 * converts units and builds the render material once.
 */
package com.selrinia.gwo.client.render.fx.bulletshell;

import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Material, bind bone, and projectile dynamics for one cached bullet-shell model.
 */
public final class BulletShellDisplay {
    public final String bindBoneName;
    /**
     * These locations stay null when there is no renderable casing appearance, and the handler
     * then refuses to spawn a plain shell.
     */
    public final ResourceLocation modelId;
    public final ResourceLocation texture;
    public final ResourceLocation normal;
    public final ResourceLocation specular;
    public final ResourceLocation roughness;
    public final ResourceLocation metallic;
    public final ResourceLocation emissive;
    /**
     * Scalar material factors. Without a renderable casing they take the defaults 0.35, 0.45, 0.80
     * and 0.0 set in the private factory.
     */
    public final float specularStrength;
    public final float roughnessValue;
    public final float metallicValue;
    public final float emissiveStrength;
    public final float scale;
    /**
     * Launch parameters as supplied by the settings. Unlike the rotation offsets and speeds below,
     * the spreads upRandomDeg and frontRandomDeg are kept in degrees.
     */
    public final float front;
    public final float up;
    public final Vector3f localVelocity;
    public final float upRandomDeg;
    public final float frontRandomDeg;
    public final float velocity;
    public final float velocityRandom;
    /**
     * These four hold radians after construction; for example, the default yaw speed of 3600
     * becomes about 62.83. The two SpeedRandom values are stored unconverted.
     */
    public final float rotatePitchRandomOffset;
    public final float rotateYawRandomOffset;
    public final float rotateYawSpeed;
    public final float rotateYawSpeedRandom;
    public final float rotatePitchSpeed;
    public final float rotatePitchSpeedRandom;
    /**
     * Lifetime in milliseconds, at least 1. The default of 0.5 seconds gives 500, while 0.0004
     * seconds would round to 0 and be raised to 1.
     */
    public final int lifeTime;
    public final float drop;
    /**
     * Built once in the constructor from the map locations and factors above, so every shell
     * spawned from this display shares one material object.
     */
    private final GltfRenderMaterial material;

    private BulletShellDisplay(String bindBoneName, ResourceLocation modelId,
                               ResourceLocation texture, ResourceLocation normal,
                               ResourceLocation specular, ResourceLocation roughness,
                               ResourceLocation metallic, ResourceLocation emissive,
                               float specularStrength, float roughnessValue,
                               float metallicValue, float emissiveStrength, float scale,
                               float front, float up, Vector3f localVelocity,
                               float upRandomDeg, float frontRandomDeg, float velocity,
                               float velocityRandom, float rotatePitchRandomOffset,
                               float rotateYawRandomOffset, float rotateYawSpeed,
                               float rotateYawSpeedRandom, float rotatePitchSpeed,
                               float rotatePitchSpeedRandom, int lifeTime, float drop) {
        this.bindBoneName = bindBoneName;
        this.modelId = modelId;
        this.texture = texture;
        this.normal = normal;
        this.specular = specular;
        this.roughness = roughness;
        this.metallic = metallic;
        this.emissive = emissive;
        this.specularStrength = specularStrength;
        this.roughnessValue = roughnessValue;
        this.metallicValue = metallicValue;
        this.emissiveStrength = emissiveStrength;
        this.scale = scale;
        this.front = front;
        this.up = up;
        // Copies the vector so that later changes to the caller's vector cannot alter this
        // display.
        this.localVelocity = new Vector3f(localVelocity);
        this.upRandomDeg = upRandomDeg;
        this.frontRandomDeg = frontRandomDeg;
        this.velocity = velocity;
        this.velocityRandom = velocityRandom;
        // Angles and angular speeds arrive in degrees and are converted here, while the random
        // speed multipliers are left as given.
        this.rotatePitchRandomOffset = (float) Math.toRadians(rotatePitchRandomOffset);
        this.rotateYawRandomOffset = (float) Math.toRadians(rotateYawRandomOffset);
        this.rotateYawSpeed = (float) Math.toRadians(rotateYawSpeed);
        this.rotateYawSpeedRandom = rotateYawSpeedRandom;
        this.rotatePitchSpeed = (float) Math.toRadians(rotatePitchSpeed);
        this.rotatePitchSpeedRandom = rotatePitchSpeedRandom;
        this.lifeTime = lifeTime;
        this.drop = drop;
        material = new GltfRenderMaterial(texture, normal, specular, roughness, metallic,
                emissive, specularStrength, roughnessValue, metallicValue,
                emissiveStrength);
    }

    /**
     * Either argument may be null. The bind bone prefers the shell settings' anchor bone, then the
     * gun skeleton's brass bone. It falls back to "tag_brass" only when gun is null. Appearance
     * comes from the ammo's casing model settings when they exist.
     */
    public static BulletShellDisplay from(GunDefinition gun, AmmoDefinition ammo) {
        GunDefinition.ShellEffectSettings settings = gun == null ? null : gun.shellEffect();
        AmmoDefinition.ModelSettings casingSettings = ammo == null || ammo.models() == null
                ? null
                : ammo.models().casing();
        String bindBone = settings != null && settings.anchorBone() != null
                ? settings.anchorBone()
                : gun == null ? "tag_brass" : gun.skeleton().brassBone();
        return from(settings, casingSettings, bindBone);
    }

    /**
     * Returns null when the gun is null or has no link effect. Otherwise it builds a display from
     * the link's motion settings, its own appearance and the motion settings' anchor bone.
     */
    public static BulletShellDisplay link(GunDefinition gun) {
        GunDefinition.LinkEffectSettings settings = gun == null ? null : gun.linkEffect();
        return settings == null
                ? null
                : from(settings.motion(), settings.appearance(), settings.motion().anchorBone());
    }

    private static BulletShellDisplay from(GunDefinition.ShellEffectSettings settings,
                                           AmmoDefinition.ModelSettings appearance,
                                           String bindBone) {
        // A casing counts only when its settings exist and report renderable. Otherwise every
        // appearance field falls back, so a non-renderable casing is treated like a missing one.
        boolean customCasingEnabled = appearance != null && appearance.renderable();
        // Without shell settings the launch uses fixed defaults: front 15, up 25, velocity 6 with
        // 0.2 random, local velocity +X, gravity 18, and a lifeTime of Math.max(1, round(0.5 ×
        // 1000)) = 500 ms.
        return new BulletShellDisplay(bindBone,
                customCasingEnabled ? appearance.model() : null,
                customCasingEnabled ? appearance.texture() : null,
                customCasingEnabled ? appearance.normal() : null,
                customCasingEnabled ? appearance.specular() : null,
                customCasingEnabled ? appearance.roughness() : null,
                customCasingEnabled ? appearance.metallic() : null,
                customCasingEnabled ? appearance.emissive() : null,
                customCasingEnabled ? appearance.specularStrength() : 0.35F,
                customCasingEnabled ? appearance.roughnessValue() : 0.45F,
                customCasingEnabled ? appearance.metallicValue() : 0.80F,
                customCasingEnabled ? appearance.emissiveStrength() : 0.0F,
                customCasingEnabled ? appearance.scale() : 1.0F,
                settings == null ? 15.0F : settings.front(),
                settings == null ? 25.0F : settings.up(),
                settings == null
                        ? new Vector3f(1.0F, 0.0F, 0.0F)
                        : vector(settings.velocity()),
                settings == null ? 20.0F : settings.upRandomDeg(),
                settings == null ? 5.0F : settings.frontRandomDeg(),
                settings == null ? 6.0F : settings.shellVelocity(),
                settings == null ? 0.2F : settings.velocityRandom(),
                settings == null ? 10.0F : settings.rotatePitchRandomOffset(),
                settings == null ? 90.0F : settings.rotateYawRandomOffset(),
                settings == null ? 3600.0F : settings.rotateYawSpeed(),
                settings == null ? 0.25F : settings.rotateYawSpeedRandom(),
                settings == null ? 360.0F : settings.rotatePitchSpeed(),
                settings == null ? 0.8F : settings.rotatePitchSpeedRandom(),
                Math.max(1, Math.round((settings == null ? 0.5F : settings.lifeSeconds()) * 1000.0F)),
                settings == null ? 18.0F : settings.gravity());
    }

    public GltfRenderMaterial material() {
        return material;
    }

    /**
     * Reads the first three entries as x, y and z. A null or shorter array yields the +X unit
     * vector, and entries past the third are ignored.
     */
    private static Vector3f vector(float[] value) {
        return value == null || value.length < 3
                ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(value[0], value[1], value[2]);
    }
}
