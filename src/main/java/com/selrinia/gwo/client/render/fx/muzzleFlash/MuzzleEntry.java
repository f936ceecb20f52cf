/*
 * Pairs a named bone and a scale factor with the MuzzleFlash that draws on it. All of that is
 * fixed at construction; only the enabled flag can change later.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

public final class MuzzleEntry
{
    private final String name;
    private final String boneName;
    private final float scale;
    private final MuzzleFlash muzzleFlash;

    /**
     * Public and mutable, default true. MuzzleFlashRenderer checks it on every render and skips
     * the entry when it is false.
     */
    public boolean enabled = true;

    public MuzzleEntry(String name, String boneName, float scale, MuzzleFlash muzzleFlash)
    {
        this.name = name;
        this.boneName = boneName;
        this.scale = scale;
        this.muzzleFlash = muzzleFlash;
    }

    public String name()
    {
        return name;
    }

    public String boneName()
    {
        return boneName;
    }

    public float scale()
    {
        return scale;
    }

    public MuzzleFlash muzzleFlash()
    {
        return muzzleFlash;
    }
}
