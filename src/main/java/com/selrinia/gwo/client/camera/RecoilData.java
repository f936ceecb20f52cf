/*
 * Pairs a gun definition with its recoil settings and picks the recoil profile for a given aiming
 * progress.
 */
package com.selrinia.gwo.client.camera;

import com.selrinia.gwo.content.GunDefinition;

public record RecoilData(GunDefinition definition, GunDefinition.RecoilSettings settings) {
    public static RecoilData from(GunDefinition definition) {
        return new RecoilData(definition, definition.recoilSettings());
    }

    public GunDefinition.RecoilProfile profile(float aimingProgress) {
        return settings.profile(aimingProgress);
    }
}
