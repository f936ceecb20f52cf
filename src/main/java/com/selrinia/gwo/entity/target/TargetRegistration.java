/*
 * Registers the training target block and its block entity type under the gwo namespace through
 * NeoForge deferred registers, which create the entries once register(bus) attaches both registers
 * to the event bus. BLOCK and ENTITY can be resolved with get() only after registration, and the
 * entity type is tied to BLOCK, so only that block may hold a TargetBlockEntity.
 */
package com.selrinia.gwo.entity.target;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TargetRegistration {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("gwo");
    /**
     * PushReaction.BLOCK stops pistons from moving the target, and noOcclusion keeps neighbouring
     * faces drawn beside its partial shapes.
     */
    public static final DeferredBlock<TargetBlock> BLOCK = BLOCKS.registerBlock("training_target",
            TargetBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "gwo");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TargetBlockEntity>> ENTITY = ENTITIES.register(
            "training_target",
            () -> BlockEntityType.Builder.of(TargetBlockEntity::new, BLOCK.get()).build(null));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
    }
}
