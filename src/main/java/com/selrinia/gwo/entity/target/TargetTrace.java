/*
 * Keeps a per-level registry of loaded target block entities and uses it to trace shots against
 * the animated target model rather than the target block's own shape. Block entities enter and
 * leave the registry through add and remove. clip first runs the ordinary level trace with target
 * blocks treated as empty. It then tests each registered target the shortened segment can reach
 * and keeps the closest model hit. Every read and write of the registry, including the iteration
 * in clip, holds the outer map's lock.
 */
package com.selrinia.gwo.entity.target;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TargetTrace {
    /**
     * Levels are weak keys and entities weak values, so the registry alone keeps neither alive;
     * cleared references are skipped in clip rather than purged.
     */
    private static final Map<Level, Map<BlockPos, WeakReference<TargetBlockEntity>>> LOADED =
        Collections.synchronizedMap(new WeakHashMap<>());

    public static void add(TargetBlockEntity blockEntity) {
        if (blockEntity.getLevel() == null) return;
        synchronized (LOADED) {
            // A later entity at the same position replaces the earlier entry.
            LOADED.computeIfAbsent(blockEntity.getLevel(), level -> new HashMap<>())
                .put(blockEntity.getBlockPos(), new WeakReference<>(blockEntity));
        }
    }

    public static void remove(TargetBlockEntity blockEntity) {
        synchronized (LOADED) {
            Map<BlockPos, WeakReference<TargetBlockEntity>> level = LOADED.get(blockEntity.getLevel());
            if (level == null) return;
            WeakReference<TargetBlockEntity> current = level.get(blockEntity.getBlockPos());
            // Removes the entry only if it still points to this exact entity, so removing a stale
            // entity leaves a newer one at the same position registered.
            if (current != null && current.get() == blockEntity) level.remove(blockEntity.getBlockPos());
        }
    }

    public static BlockHitResult clip(Level level, ClipContext context) {
        Vec3 start = context.getFrom();
        Vec3 end = context.getTo();
        // Target blocks are skipped here and traced against their model below.
        BlockHitResult normal = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty()) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
                return state.getBlock() instanceof TargetBlock ? Shapes.empty() : context.getBlockShape(state, level, pos);
            }
            @Override public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
                // Fluids follow the caller's context even though this context is built with
                // Fluid.NONE.
                return context.getFluidShape(state, level, pos);
            }
        });
        // The ordinary hit, or the segment end on a miss, caps the search, so a target behind a
        // solid block cannot win.
        Vec3 limit = normal.getType() == HitResult.Type.MISS ? end : normal.getLocation();
        double nearest = start.distanceToSqr(limit);
        BlockHitResult result = normal;
        synchronized (LOADED) {
            Map<BlockPos, WeakReference<TargetBlockEntity>> loaded = LOADED.get(level);
            if (loaded == null) return result;
            for (WeakReference<TargetBlockEntity> ref : loaded.values()) {
                TargetBlockEntity target = ref.get();
                if (target == null || target.isRemoved()) continue;
                AABB bounds = target.traceBounds();
                // Cheap box test first: skip unless the segment starts inside the target's bounds
                // or crosses them before the limit.
                if (!bounds.contains(start) && bounds.clip(start, limit).isEmpty()) continue;
                Optional<Vec3> shape = TrainingTargetModel.INSTANCE.clip(start, limit, target.position(),
                    target.yaw(), target.angle(0.0F));
                // With <=, a target hit exactly as far away as the block hit wins, and each
                // accepted hit lowers the cap for later targets.
                if (shape.isPresent() && start.distanceToSqr(shape.get()) <= nearest) {
                    nearest = start.distanceToSqr(shape.get());
                    Vec3 n = target.normal(shape.get());
                    result = new BlockHitResult(shape.get(), Direction.getNearest(n.x, n.y, n.z), target.getBlockPos(), false);
                }
            }
        }
        return result;
    }

    public static Vec3 normal(Level level, BlockHitResult hit) {
        // Targets give the model's exact surface normal; any other block falls back to the unit
        // vector of the hit face.
        return level.getBlockEntity(hit.getBlockPos()) instanceof TargetBlockEntity target
            ? target.normal(hit.getLocation()) : Vec3.atLowerCornerOf(hit.getDirection().getNormal());
    }
}
