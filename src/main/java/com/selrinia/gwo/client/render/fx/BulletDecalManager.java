/*
 * Keeps client-side bullet-hole decals on block faces, from server impact payloads to drawn quads.
 * accept checks the payload against the current block and snaps the hit onto a face of the block's
 * collision shape. It then trims old decals to the per-face, per-chunk and global caps and stores
 * the new one in both ALL (global age order) and a per-chunk bucket in BY_CHUNK. tick expires and
 * revalidates decals from ALL, and render walks the buckets around the camera each frame. Both
 * collections must change together, which remove and removeFromChunk do, and init must run once
 * for render to be called.
 */
package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;
import com.selrinia.gwo.client.render.delayed.Stage;
import com.selrinia.gwo.client.render.delayed.Task;
import com.selrinia.gwo.entity.projectile.BulletImpactMaterial;
import com.selrinia.gwo.network.ModPayloads;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class BulletDecalManager {
    /**
     * Caps enforced in accept, which drops oldest decals first: checked per block face, then per
     * chunk, then overall.
     */
    static final int MAX_GLOBAL = 512;
    static final int MAX_PER_CHUNK = 48;
    static final int MAX_PER_FACE = 6;
    /**
     * Decals farther than this from the camera are skipped; the last 16 blocks of this range fade
     * out (see fadeAlpha).
     */
    static final double MAX_RENDER_DISTANCE = 96.0;

    /**
     * Lifetime is MIN_LIFETIME_TICKS plus 0 to LIFETIME_JITTER_TICKS taken from the seed, so 600
     * to 1200 ticks.
     */
    private static final int MIN_LIFETIME_TICKS = 600;
    private static final int LIFETIME_JITTER_TICKS = 600;
    private static final int VALIDATION_INTERVAL_TICKS = 10;
    private static final int LIGHT_INTERVAL_TICKS = 5;
    /**
     * ceil(96 / 16) + 1 = 7, so render scans a 15 by 15 grid of chunks centred on the camera's
     * chunk.
     */
    private static final int RENDER_CHUNK_RADIUS = (int) Math.ceil(MAX_RENDER_DISTANCE / 16.0) + 1;
    /**
     * Tolerance for a hit to count as lying on a collision box face, both on the face axis and
     * along the face's extent.
     */
    private static final double FACE_EPSILON = 0.035D;
    private static final float MIN_HALF_SIZE = 0.018F;
    /**
     * Pushes the decal off the face along its normal so the quad is drawn in front of the block
     * surface.
     */
    private static final float SURFACE_OFFSET = 0.0025F;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("gwo", "textures/effects/bullet_decals.png");
    /**
     * Every live decal in insertion order, so the head is the oldest; accept also adds each one to
     * the bucket in BY_CHUNK keyed by its chunkKey.
     */
    private static final Deque<Decal> ALL = new ArrayDeque<>();
    private static final Long2ObjectOpenHashMap<ChunkBucket> BY_CHUNK = new Long2ObjectOpenHashMap<>();
    private static boolean initialized;

    private BulletDecalManager() {
    }

    /**
     * Registers render as a never-ending task on the NORMAL delayed stage; the flag makes repeated
     * calls register it only once.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Stage.NORMAL.addTask(new Task(BulletDecalManager::render).forever());
    }

    /**
     * Turns a block-impact payload into a decal. It is dropped if there is no world, the block is
     * air, or the block's state id no longer matches the one sent in the payload, so hits on
     * changed blocks leave no mark.
     */
    public static void accept(ModPayloads.BlockImpactPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (payload == null || minecraft.level == null) {
            return;
        }

        BlockPos pos = payload.blockPos();
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir() || Block.getId(state) != payload.blockStateId()) {
            return;
        }

        Direction face = payload.direction();
        Vec3 hit = payload.hitLocation();
        // Hit point in block-local coordinates (0 to 1 across a full block), the same space the
        // collision boxes use.
        Vec3 local = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        // Null means no collision box has a face under this hit, so no decal is made.
        Surface surface = supportingSurface(state.getCollisionShape(minecraft.level, pos), face, local);
        if (surface == null) {
            return;
        }

        Vec3 clamped = surface.snapToPlane(local, face);
        // Shrinks the requested size so the rotated quad stays on the box face. A hit 0.1 from a
        // face edge allows at most 0.1 / √2 ≈ 0.071, and anything below MIN_HALF_SIZE is dropped.
        float safeHalfSize = Math.min(payload.halfSizeBlocks(), surface.safeHalfSize(clamped, face));
        if (safeHalfSize < MIN_HALF_SIZE) {
            return;
        }

        // Shifting right by 4 divides by 16, rounding toward negative infinity, so x = -1 lands in
        // chunk -1.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        ChunkBucket bucket = BY_CHUNK.get(chunkKey);
        if (bucket == null) {
            // New buckets get bounds spanning the world's build height, used for frustum tests in
            // render.
            bucket = new ChunkBucket(chunkX, chunkZ, minecraft.level.getMinBuildHeight(), minecraft.level.getMaxBuildHeight());
            BY_CHUNK.put(chunkKey, bucket);
        }

        // Bucket deques keep insertion order, so oldestOnFace returns the oldest match; this
        // evicts until the face has room for one more.
        while (countOnFace(bucket.decals, pos, face) >= MAX_PER_FACE) {
            Decal oldest = oldestOnFace(bucket.decals, pos, face);
            if (oldest == null) {
                break;
            }
            remove(oldest);
        }
        // Next comes the chunk cap, dropping the chunk's oldest decal. Evictions go through remove
        // so ALL stays in step.
        while (bucket.decals.size() >= MAX_PER_CHUNK) {
            remove(bucket.decals.peekFirst());
        }
        // Last comes the global cap, dropping the oldest decal anywhere, which may belong to
        // another chunk.
        while (ALL.size() >= MAX_GLOBAL) {
            remove(ALL.peekFirst());
        }
        // Evictions above can empty this bucket, and removeFromChunk then removes it from
        // BY_CHUNK. Putting it back keeps the new decal reachable by render and later removals.
        if (BY_CHUNK.get(chunkKey) != bucket) {
            BY_CHUNK.put(chunkKey, bucket);
        }

        long now = minecraft.level.getGameTime();
        // floorMod keeps the jitter in 0..600 even for negative seeds; for example, seed -1 gives
        // 600 + 600 = 1200 ticks.
        int randomLifetime = MIN_LIFETIME_TICKS + Math.floorMod(payload.seed(), LIFETIME_JITTER_TICKS + 1);
        // World-space centre: block origin plus the snapped local point plus SURFACE_OFFSET along
        // the face normal.
        double centerX = pos.getX() + clamped.x + face.getStepX() * SURFACE_OFFSET;
        double centerY = pos.getY() + clamped.y + face.getStepY() * SURFACE_OFFSET;
        double centerZ = pos.getZ() + clamped.z + face.getStepZ() * SURFACE_OFFSET;
        // The first validation is staggered by the seed (0 to 9 ticks from now), so decals made
        // together are not all rechecked in the same tick.
        Decal decal = new Decal(
                pos.immutable(),
                clamped,
                centerX,
                centerY,
                centerZ,
                face,
                BulletImpactMaterial.byNetworkId(payload.material()),
                safeHalfSize,
                rotation(payload.seed()),
                payload.blockStateId(),
                now + randomLifetime,
                now + Math.floorMod(payload.seed(), VALIDATION_INTERVAL_TICKS),
                chunkKey
        );
        // Light is sampled now so the first frame has a value before render's periodic refresh.
        decal.refreshLight(minecraft.level, now);
        ALL.addLast(decal);
        bucket.decals.addLast(decal);
    }

    /**
     * Does nothing when there is no world or no decals.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || ALL.isEmpty()) {
            return;
        }
        tickProfiled(minecraft);
    }

    /**
     * Walks ALL once, removing each dropped decal through the iterator and then from its chunk
     * bucket. Expired decals go first. The rest are rechecked only once nextValidation is reached,
     * then every VALIDATION_INTERVAL_TICKS. A decal is dropped if its block became air or changed
     * state id, or if the collision shape no longer has a face under the stored hit point.
     */
    private static void tickProfiled(Minecraft minecraft) {
        long now = minecraft.level.getGameTime();
        Iterator<Decal> iterator = ALL.iterator();
        while (iterator.hasNext()) {
            Decal decal = iterator.next();
            if (now >= decal.expiresAt) {
                iterator.remove();
                removeFromChunk(decal);
                continue;
            }
            if (now < decal.nextValidation) {
                continue;
            }
            decal.nextValidation = now + VALIDATION_INTERVAL_TICKS;
            BlockState current = minecraft.level.getBlockState(decal.blockPos);
            if (current.isAir() || Block.getId(current) != decal.blockStateId) {
                iterator.remove();
                removeFromChunk(decal);
                continue;
            }
            Surface currentSurface = supportingSurface(current.getCollisionShape(minecraft.level, decal.blockPos), decal.face, decal.surfaceLocal);
            if (currentSurface == null) {
                iterator.remove();
                removeFromChunk(decal);
            }
        }
    }

    /**
     * Both collections are cleared together so no bucket outlives ALL.
     */
    public static void clear() {
        ALL.clear();
        BY_CHUNK.clear();
    }

    static int size() {
        return ALL.size();
    }

    /**
     * Draws only in the AFTER_LEVEL stage; other stages are ignored.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ALL.isEmpty()) {
            return;
        }
        renderProfiled(event);
    }

    /**
     * Draws decals from buckets within RENDER_CHUNK_RADIUS chunks of the camera whose bounds pass
     * the frustum test. Within those, it keeps decals inside MAX_RENDER_DISTANCE and skips nearly
     * transparent ones.
     */
    private static void renderProfiled(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        double maxDistanceSqr = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType renderType = GwoRenderTypes.getBulletDecal(TEXTURE);
        // Fetched only when the first decal is drawn, so no batch is ended when nothing was
        // emitted.
        VertexConsumer consumer = null;

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Vertices are stored in world space, so the pose applies the view matrix and then shifts
        // the world by minus the camera position.
        poseStack.mulPose(event.getModelViewMatrix());
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();

        long now = minecraft.level.getGameTime();
        // Flooring before the shift puts negative coordinates in the right chunk; for example,
        // -0.5 gives -1, then chunk -1.
        int cameraChunkX = (int) Math.floor(camera.x) >> 4;
        int cameraChunkZ = (int) Math.floor(camera.z) >> 4;
        Frustum frustum = event.getFrustum();

        for (int z = cameraChunkZ - RENDER_CHUNK_RADIUS; z <= cameraChunkZ + RENDER_CHUNK_RADIUS; z++) {
            for (int x = cameraChunkX - RENDER_CHUNK_RADIUS; x <= cameraChunkX + RENDER_CHUNK_RADIUS; x++) {
                ChunkBucket bucket = BY_CHUNK.get(ChunkPos.asLong(x, z));
                // A null frustum means every bucket in range is drawn.
                if (bucket == null || (frustum != null && !frustum.isVisible(bucket.bounds))) {
                    continue;
                }
                for (Decal decal : bucket.decals) {
                    double dx = decal.centerX - camera.x;
                    double dy = decal.centerY - camera.y;
                    double dz = decal.centerZ - camera.z;
                    double distanceSqr = dx * dx + dy * dy + dz * dz;
                    if (distanceSqr > maxDistanceSqr) {
                        continue;
                    }
                    float alpha = fadeAlpha(decal, now, distanceSqr);
                    if (alpha <= 0.01F) {
                        continue;
                    }
                    if (consumer == null) {
                        consumer = buffers.getBuffer(renderType);
                    }
                    // Light is refreshed lazily, only for decals actually drawn, and at most once
                    // every LIGHT_INTERVAL_TICKS.
                    if (now >= decal.nextLightUpdate) {
                        decal.refreshLight(minecraft.level, now);
                    }
                    emitDecal(consumer, pose, matrix, decal, alpha, decal.cachedLight);
                }
            }
        }

        if (consumer != null) {
            // Flushes the decal render type at once, while the pushed pose is still active.
            buffers.endBatch(renderType);
        }
        poseStack.popPose();
    }

    /**
     * Emits one quad in the vertex order of precomputeVertices, so each corner gets its matching
     * UV corner; the face direction is the normal for all four vertices.
     */
    private static void emitDecal(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f matrix, Decal decal, float alpha, int light) {
        float[] v = decal.vertices;
        float normalX = decal.face.getStepX();
        float normalY = decal.face.getStepY();
        float normalZ = decal.face.getStepZ();
        emitVertex(consumer, pose, matrix, v[0], v[1], v[2], decal.u0, decal.v1, alpha, light, normalX, normalY, normalZ);
        emitVertex(consumer, pose, matrix, v[3], v[4], v[5], decal.u1, decal.v1, alpha, light, normalX, normalY, normalZ);
        emitVertex(consumer, pose, matrix, v[6], v[7], v[8], decal.u1, decal.v0, alpha, light, normalX, normalY, normalZ);
        emitVertex(consumer, pose, matrix, v[9], v[10], v[11], decal.u0, decal.v0, alpha, light, normalX, normalY, normalZ);
    }

    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f matrix, float x, float y, float z, float u, float v, float alpha, int light, float normalX, float normalY, float normalZ) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(1.0F, 1.0F, 1.0F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Multiplies a lifetime fade over the last 100 ticks by a distance fade from 80 to 96 blocks.
     * For example, 50 ticks left at 88 blocks gives 0.5 × (96 − 88) / 16 = 0.25.
     */
    private static float fadeAlpha(Decal decal, long now, double distanceSqr) {
        float lifetimeFade = Math.clamp((decal.expiresAt - now) / 100.0F, 0.0F, 1.0F);
        double distance = Math.sqrt(distanceSqr);
        float distanceFade = distance <= 80.0D ? 1.0F : (float) Math.clamp((MAX_RENDER_DISTANCE - distance) / 16.0D, 0.0D, 1.0D);
        return lifetimeFade * distanceFade;
    }

    /**
     * Picks the collision box whose face plane, on the side named by face, lies within
     * FACE_EPSILON of the hit along that axis, and whose face extent (widened by FACE_EPSILON)
     * contains the hit. Among several candidates the closest plane wins, and on equal distance the
     * earlier box stays. Returns null for an empty shape or when nothing matches.
     */
    private static Surface supportingSurface(VoxelShape shape, Direction face, Vec3 local) {
        if (shape == null || shape.isEmpty()) {
            return null;
        }
        Surface best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            double plane = switch (face) {
                case WEST -> box.minX;
                case EAST -> box.maxX;
                case DOWN -> box.minY;
                case UP -> box.maxY;
                case NORTH -> box.minZ;
                case SOUTH -> box.maxZ;
            };
            double coordinate = switch (face.getAxis()) {
                case X -> local.x;
                case Y -> local.y;
                case Z -> local.z;
            };
            double distance = Math.abs(coordinate - plane);
            if (distance > FACE_EPSILON || distance >= bestDistance || !insideFace(box, face, local)) {
                continue;
            }
            best = new Surface(box);
            bestDistance = distance;
        }
        return best;
    }

    private static boolean insideFace(AABB box, Direction face, Vec3 point) {
        return switch (face.getAxis()) {
            case X -> between(point.y, box.minY, box.maxY) && between(point.z, box.minZ, box.maxZ);
            case Y -> between(point.x, box.minX, box.maxX) && between(point.z, box.minZ, box.maxZ);
            case Z -> between(point.x, box.minX, box.maxX) && between(point.y, box.minY, box.maxY);
        };
    }

    private static boolean between(double value, double min, double max) {
        return value >= min - FACE_EPSILON && value <= max + FACE_EPSILON;
    }

    /**
     * Builds the four world-space corners of a square with side 2 × halfSize, centred on the given
     * point, lying in the face plane and turned by rotation radians within it. Returns 12 floats,
     * x y z per corner.
     */
    static float[] precomputeVertices(double centerX, double centerY, double centerZ, Direction face, float halfSize, float rotation) {
        double tangentX;
        double tangentY;
        double tangentZ;
        double bitangentX;
        double bitangentY;
        double bitangentZ;

        switch (face.getAxis()) {
            case X:
                // face is WEST or EAST (perpendicular to X axis).
                tangentX = 0.0D; tangentY = 1.0D; tangentZ = 0.0D;
                bitangentX = 0.0D; bitangentY = 0.0D; bitangentZ = 1.0D;
                break;
            case Y:
                // face is UP or DOWN (perpendicular to Y axis).
                tangentX = 1.0D; tangentY = 0.0D; tangentZ = 0.0D;
                bitangentX = 0.0D; bitangentY = 0.0D; bitangentZ = 1.0D;
                break;
            case Z:
                // face is NORTH or SOUTH (perpendicular to Z axis).
                tangentX = 1.0D; tangentY = 0.0D; tangentZ = 0.0D;
                bitangentX = 0.0D; bitangentY = 1.0D; bitangentZ = 0.0D;
                break;
            default:
                throw new IllegalStateException("Unknown axis");
        }

        // Rotates the in-plane axes: t = T·cos + B·sin and b = B·cos − T·sin, both scaled by
        // halfSize. At rotation 0 they are just T and B times halfSize.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double tx = (tangentX * cos + bitangentX * sin) * halfSize;
        double ty = (tangentY * cos + bitangentY * sin) * halfSize;
        double tz = (tangentZ * cos + bitangentZ * sin) * halfSize;
        double bx = (bitangentX * cos - tangentX * sin) * halfSize;
        double by = (bitangentY * cos - tangentY * sin) * halfSize;
        double bz = (bitangentZ * cos - tangentZ * sin) * halfSize;

        // Order: bottom-left, bottom-right, top-right, top-left in UV-space
        return new float[]{
                (float) (centerX - tx - bx), (float) (centerY - ty - by), (float) (centerZ - tz - bz), // bottom-left  (u0, v1)
                (float) (centerX + tx - bx), (float) (centerY + ty - by), (float) (centerZ + tz - bz), // bottom-right (u1, v1)
                (float) (centerX + tx + bx), (float) (centerY + ty + by), (float) (centerZ + tz + bz), // top-right    (u1, v0)
                (float) (centerX - tx + bx), (float) (centerY - ty + by), (float) (centerZ - tz + bz)  // top-left     (u0, v0)
        };
    }

    /**
     * Maps the seed to an angle in [0, 2π). The seed is widened to long and multiplied by a fixed
     * 64-bit constant with wraparound, then its top 53 bits become a fraction in [0, 1).
     */
    private static float rotation(int seed) {
        long mixed = seed * 0x9E3779B97F4A7C15L;
        double unit = (mixed >>> 11) * (1.0D / (1L << 53));
        return (float) (2.0D * Math.PI * unit);
    }

    /**
     * Linear scan over one bucket, whose size is bounded by MAX_PER_CHUNK.
     */
    private static int countOnFace(Deque<Decal> decals, BlockPos pos, Direction face) {
        int count = 0;
        for (Decal decal : decals) {
            if (decal.blockPos.equals(pos) && decal.face == face) {
                count++;
            }
        }
        return count;
    }

    private static Decal oldestOnFace(Deque<Decal> decals, BlockPos pos, Direction face) {
        for (Decal decal : decals) {
            if (decal.blockPos.equals(pos) && decal.face == face) {
                return decal;
            }
        }
        return null;
    }

    /**
     * Removes the decal from both ALL and its bucket; null is ignored.
     */
    private static void remove(Decal decal) {
        if (decal == null) {
            return;
        }
        ALL.remove(decal);
        removeFromChunk(decal);
    }

    /**
     * Empty buckets are removed from BY_CHUNK, and accept recreates them on demand.
     */
    private static void removeFromChunk(Decal decal) {
        ChunkBucket bucket = BY_CHUNK.get(decal.chunkKey);
        if (bucket == null) {
            return;
        }
        bucket.decals.remove(decal);
        if (bucket.decals.isEmpty()) {
            BY_CHUNK.remove(decal.chunkKey);
        }
    }

    /**
     * One decal: the block and face it sits on, the state id and snapped hit point used for
     * revalidation, precomputed world vertices and atlas UVs, and the mutable schedule for
     * validation and light refresh.
     */
    private static final class Decal {
        private final BlockPos blockPos;
        /**
         * Light is read from the block the face looks into, where the quad sits, rather than from
         * the hit block itself.
         */
        private final BlockPos lightPos;
        private final Vec3 surfaceLocal;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final Direction face;
        private final float[] vertices;
        private final float u0;
        private final float u1;
        private final float v0;
        private final float v1;
        private final int blockStateId;
        private final long expiresAt;
        private long nextValidation;
        private int cachedLight;
        private long nextLightUpdate;
        private final long chunkKey;

        private Decal(BlockPos blockPos, Vec3 surfaceLocal, double centerX, double centerY, double centerZ,
                      Direction face, BulletImpactMaterial material, float halfSize,
                      float rotation, int blockStateId, long expiresAt, long nextValidation, long chunkKey) {
            this.blockPos = blockPos;
            this.lightPos = blockPos.relative(face);
            this.surfaceLocal = surfaceLocal;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.face = face;
            this.vertices = precomputeVertices(centerX, centerY, centerZ, face, halfSize, rotation);
            // The atlas is a 3 by 2 grid indexed by material ordinal, row by row. Ordinal 4, for
            // example, gives column 1 and row 1, so u spans 1/3 to 2/3 and v spans 1/2 to 1. Each
            // range is inset by 0.5/384 in u and 0.5/256 in v so sampling stays inside the cell.
            int index = material.ordinal();
            int column = index % 3;
            int row = index / 3;
            float pixelU = 0.5F / 384.0F;
            float pixelV = 0.5F / 256.0F;
            this.u0 = column / 3.0F + pixelU;
            this.u1 = (column + 1) / 3.0F - pixelU;
            this.v0 = row / 2.0F + pixelV;
            this.v1 = (row + 1) / 2.0F - pixelV;
            this.blockStateId = blockStateId;
            this.expiresAt = expiresAt;
            this.nextValidation = nextValidation;
            this.chunkKey = chunkKey;
        }

        private void refreshLight(Level level, long now) {
            // Packed light value, later passed to setLight in emitVertex.
            this.cachedLight = LevelRenderer.getLightColor(level, this.lightPos);
            this.nextLightUpdate = now + LIGHT_INTERVAL_TICKS;
        }
    }

    /**
     * Decals of one chunk column in insertion order, plus bounds for frustum culling.
     */
    private static final class ChunkBucket {
        private final ArrayDeque<Decal> decals = new ArrayDeque<>();
        private final AABB bounds;

        private ChunkBucket(int chunkX, int chunkZ, int minY, int maxY) {
            double minX = chunkX << 4;
            double minZ = chunkZ << 4;
            // Covers the full 16 by 16 column from minimum to maximum build height, padded by 0.1
            // on every side.
            this.bounds = new AABB(minX - 0.1D, minY - 0.1D, minZ - 0.1D, minX + 16.1D, maxY + 0.1D, minZ + 16.1D);
        }
    }

    /**
     * A collision box chosen by supportingSurface, in block-local coordinates.
     */
    private record Surface(AABB bounds) {
        /**
         * Moves the hit onto the box's face plane, keeping the two in-plane coordinates.
         */
        private Vec3 snapToPlane(Vec3 local, Direction face) {
            return switch (face) {
                case WEST -> new Vec3(bounds.minX, local.y, local.z);
                case EAST -> new Vec3(bounds.maxX, local.y, local.z);
                case DOWN -> new Vec3(local.x, bounds.minY, local.z);
                case UP -> new Vec3(local.x, bounds.maxY, local.z);
                case NORTH -> new Vec3(local.x, local.y, bounds.minZ);
                case SOUTH -> new Vec3(local.x, local.y, bounds.maxZ);
            };
        }

        /**
         * Distance from the point to the nearest edge of the face, divided by √2, because a square
         * of half size h turned by any angle reaches up to h√2 from its centre. At the centre of a
         * full block face this gives 0.5 / √2 ≈ 0.354; negative margins clamp to 0.
         */
        private float safeHalfSize(Vec3 local, Direction face) {
            double margin = switch (face.getAxis()) {
                case X -> Math.min(Math.min(local.y - bounds.minY, bounds.maxY - local.y), Math.min(local.z - bounds.minZ, bounds.maxZ - local.z));
                case Y -> Math.min(Math.min(local.x - bounds.minX, bounds.maxX - local.x), Math.min(local.z - bounds.minZ, bounds.maxZ - local.z));
                case Z -> Math.min(Math.min(local.x - bounds.minX, bounds.maxX - local.x), Math.min(local.y - bounds.minY, bounds.maxY - local.y));
            };
            return (float) Math.max(0.0D, margin / Math.sqrt(2.0D));
        }
    }
}
