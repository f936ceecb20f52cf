/*
 * Holds one shot's effect data: source gun and fire event, game time, direction, ray endpoint,
 * flash and brass poses, muzzle settings, ammo id and whether to draw a tracer. Matrices are
 * copied on the way in and on every read, so no outside reference can change the stored poses. The
 * of overloads fill missing parts with null and default includeTracer to true, and withResolvedFx
 * builds a successor once endpoint, poses and settings are known.
 */
package com.selrinia.gwo.client.render.delayed;

import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public record ShotFxEvent(
        String sourceGunId,
        long sourceFireEventId,
        long gameTime,
        Vec3 direction,
        Vec3 rayEndpoint,
        Matrix4f flashPoseSnapshot,
        Matrix4f brassPoseSnapshot,
        GunDefinition.MuzzleEffectSettings muzzleSettings,
        ResourceLocation firedAmmoId,
        boolean includeTracer
)
{
    public ShotFxEvent
    {
        // A null gun id becomes "", so sourceGunId() never returns null.
        sourceGunId = sourceGunId == null ? "" : sourceGunId;
        flashPoseSnapshot = copy(flashPoseSnapshot);
        brassPoseSnapshot = copy(brassPoseSnapshot);
    }

    public ShotFxEvent(String sourceGunId, long sourceFireEventId, long gameTime, Vec3 direction,
                       Vec3 rayEndpoint, Matrix4f flashPoseSnapshot, Matrix4f brassPoseSnapshot,
                       GunDefinition.MuzzleEffectSettings muzzleSettings)
    {
        // The short form leaves firedAmmoId null and includeTracer true.
        this(sourceGunId, sourceFireEventId, gameTime, direction, rayEndpoint, flashPoseSnapshot, brassPoseSnapshot,
                muzzleSettings, null, true);
    }

    public static ShotFxEvent of(String sourceGunId, long sourceFireEventId, long gameTime, Vec3 direction)
    {
        // Only identity, time and direction are set; endpoint, poses, settings and ammo id are
        // null.
        return new ShotFxEvent(sourceGunId, sourceFireEventId, gameTime, direction, null, null, null, null, null, true);
    }

    public static ShotFxEvent of(String sourceGunId, long sourceFireEventId, long gameTime, Vec3 direction,
                                 Vec3 rayEndpoint, Matrix4f flashPose, Matrix4f brassPose,
                                 GunDefinition.MuzzleEffectSettings muzzleSettings)
    {
        return new ShotFxEvent(sourceGunId, sourceFireEventId, gameTime, direction, rayEndpoint, flashPose, brassPose,
                muzzleSettings, null, true);
    }

    public static ShotFxEvent of(String sourceGunId, long sourceFireEventId, long gameTime, Vec3 direction,
                                 Vec3 rayEndpoint, Matrix4f flashPose, Matrix4f brassPose,
                                 GunDefinition.MuzzleEffectSettings muzzleSettings, boolean includeTracer)
    {
        return new ShotFxEvent(sourceGunId, sourceFireEventId, gameTime, direction, rayEndpoint, flashPose,
                brassPose, muzzleSettings, null, includeTracer);
    }

    public static ShotFxEvent of(String sourceGunId, long sourceFireEventId, long gameTime, Vec3 direction,
                                 Vec3 rayEndpoint, Matrix4f flashPose, Matrix4f brassPose,
                                 GunDefinition.MuzzleEffectSettings muzzleSettings,
                                 ResourceLocation firedAmmoId, boolean includeTracer)
    {
        return new ShotFxEvent(sourceGunId, sourceFireEventId, gameTime, direction, rayEndpoint, flashPose,
                brassPose, muzzleSettings, firedAmmoId, includeTracer);
    }

    public Matrix4f flashPose()
    {
        return copy(flashPoseSnapshot);
    }

    public Matrix4f brassPose()
    {
        return copy(brassPoseSnapshot);
    }

    public ShotFxEvent withResolvedFx(Vec3 endpoint, Matrix4f flashPose, Matrix4f brassPose,
                                      GunDefinition.MuzzleEffectSettings settings)
    {
        // Keeps gun id, fire event id, time, direction, ammo id and tracer flag, and replaces
        // endpoint, poses and settings; the new poses pass through the canonical constructor and
        // are copied there.
        return new ShotFxEvent(sourceGunId, sourceFireEventId, gameTime, direction, endpoint, flashPose,
                brassPose, settings, firedAmmoId, includeTracer);
    }

    public Matrix4f flashPoseSnapshot()
    {
        // Overrides the record accessor to return a copy, as flashPose() does; the brass accessors
        // match.
        return copy(flashPoseSnapshot);
    }

    public Matrix4f brassPoseSnapshot()
    {
        return copy(brassPoseSnapshot);
    }

    private static Matrix4f copy(Matrix4f pose)
    {
        return pose == null ? null : new Matrix4f(pose);
    }
}
