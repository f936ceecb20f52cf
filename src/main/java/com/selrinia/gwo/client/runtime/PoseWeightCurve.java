/*
 * Named easing curves for pose-layer weights. Each curve clamps its input to [0,1] before shaping
 * it, and require resolves a trimmed, case-insensitive id or throws an error naming the owner.
 */
package com.selrinia.gwo.client.runtime;

import java.util.Locale;

public enum PoseWeightCurve {
    LINEAR("linear") { public float apply(float t){ return clamp(t);} },
    /**
     * 3t² − 2t³: t=0.25 gives 0.0625 × 2.5 = 0.15625, and t=0.5 gives 0.5.
     */
    SMOOTHSTEP("smoothstep") { public float apply(float t){ t=clamp(t); return t*t*(3-2*t);} },
    SMOOTHERSTEP("smootherstep") { public float apply(float t){ t=clamp(t); return t*t*t*(t*(t*6-15)+10);} };

    private final String id;
    PoseWeightCurve(String id){this.id=id;}
    public String id(){return id;}
    public abstract float apply(float value);

    public static PoseWeightCurve require(String value,String owner){
        String normalized=value==null?"":value.trim().toLowerCase(Locale.ROOT);
        for(PoseWeightCurve c:values()) if(c.id.equals(normalized)) return c;
        throw new IllegalArgumentException((owner==null||owner.isBlank()?"pose layer":owner)+" uses unsupported weight_curve '"+value+"'");
    }
    private static float clamp(float v){ return Math.clamp(v,0f,1f); }
}
