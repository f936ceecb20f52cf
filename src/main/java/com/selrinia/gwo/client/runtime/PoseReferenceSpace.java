/*
 * Maps the blend or reference-space ids that pose layers name onto fixed constants, and rejects
 * any id it does not know.
 */
package com.selrinia.gwo.client.runtime;

import java.util.Locale;

public enum PoseReferenceSpace {
    OVERRIDE("override"), BASE_ADDITIVE("additive"), BIND_ADDITIVE("bind_additive"),
    DELTA_ADDITIVE("delta_additive"), CLIP_START_ADDITIVE("clip_start_additive");

    private final String id;
    PoseReferenceSpace(String id){this.id=id;}
    public String id(){return id;}

    /**
     * Matching trims and lower-cases the input first, so " Additive " resolves to BASE_ADDITIVE.
     * Null becomes empty, which matches no id and throws. A blank owner is reported as "pose
     * layer".
     */
    public static PoseReferenceSpace require(String value, String owner) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (PoseReferenceSpace space : values()) if (space.id.equals(normalized)) return space;
        throw new IllegalArgumentException((owner == null || owner.isBlank() ? "pose layer" : owner)
            + " uses unsupported blend/reference space '" + value + "'");
    }
}
