package com.selrinia.gwo.client.render.delayed;

import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shot effect request that is still waiting for its flash and brass poses; {@link #resolve}
 * turns it into a {@link ShotFxEvent}.
 */
public record PendingShotFxEvent(
        String sourceGunId,
        long sourceFireEventId,
        long gameTime,
        Vec3 direction,
        Vec3 rayEndpoint,
        GunDefinition.MuzzleEffectSettings muzzleSettings,
        ResourceLocation firedAmmoId,
        boolean includeTracer
)
{
    public PendingShotFxEvent
    {
        // Null gun id becomes "" so drainPendingForGun can compare with equals.
        sourceGunId = sourceGunId == null ? "" : sourceGunId;
    }

    public ShotFxEvent resolve(Matrix4f flashPose, Matrix4f brassPose)
    {
        // The resolved event copies the given poses, so the caller may reuse its matrices
        // afterwards.
        return ShotFxEvent.of(sourceGunId, sourceFireEventId, gameTime, direction, rayEndpoint, flashPose, brassPose,
                muzzleSettings, firedAmmoId, includeTracer);
    }
}
