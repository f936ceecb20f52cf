package com.selrinia.gwo.client.render.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * The tracer mesh: a box centred on the origin, one unit long along Z and two units across in X
 * and Y, so a caller scales X and Y by the half width and Z by the length. Drawn as quads in the
 * entity vertex layout, every face mapped over the whole texture.
 */
public final class CommonTracer {
    public static final CommonTracer INSTANCE = new CommonTracer();

    /**
     * Each face as its outward normal followed by four corners, counter-clockwise seen from
     * outside.
     */
    private static final float[][] FACES = {
            {0, 0, 1, -1, -1, 0.5F, 1, -1, 0.5F, 1, 1, 0.5F, -1, 1, 0.5F},
            {0, 0, -1, 1, -1, -0.5F, -1, -1, -0.5F, -1, 1, -0.5F, 1, 1, -0.5F},
            {1, 0, 0, 1, -1, 0.5F, 1, -1, -0.5F, 1, 1, -0.5F, 1, 1, 0.5F},
            {-1, 0, 0, -1, -1, -0.5F, -1, -1, 0.5F, -1, 1, 0.5F, -1, 1, -0.5F},
            {0, 1, 0, -1, 1, 0.5F, 1, 1, 0.5F, 1, 1, -0.5F, -1, 1, -0.5F},
            {0, -1, 0, -1, -1, -0.5F, 1, -1, -0.5F, 1, -1, 0.5F, -1, -1, 0.5F}
    };
    /**
     * Texture coordinates per corner: corner 0 gets (0, 1) and corner 2 gets (1, 0), so the whole
     * texture spans each face.
     */
    private static final float[] U = {0, 1, 1, 0};
    private static final float[] V = {1, 1, 0, 0};

    private CommonTracer() {
    }

    /** The colour is ARGB, as in Model.renderToBuffer. */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                               int packedOverlay, int color) {
        // One pose for the whole box; normals go through the same pose as the positions.
        PoseStack.Pose pose = poseStack.last();
        for (float[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                // Skips the normal in slots 0 to 2, so corner 0 starts at 3 and corner 3 at 12,
                // three floats each.
                int at = 3 + corner * 3;
                consumer.addVertex(pose, face[at], face[at + 1], face[at + 2])
                        .setColor(color)
                        .setUv(U[corner], V[corner])
                        .setOverlay(packedOverlay)
                        .setLight(packedLight)
                        .setNormal(pose, face[0], face[1], face[2]);
            }
        }
    }
}
