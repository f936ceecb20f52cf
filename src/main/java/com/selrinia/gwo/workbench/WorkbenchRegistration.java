package com.selrinia.gwo.workbench;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the gunsmith workbench's block, block entity type, block item and menu type, all under
 * the "gwo" namespace.
 */
public final class WorkbenchRegistration {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("gwo");
    /**
     * The bench is drawn by its block entity renderer over a partial shape, so it must not
     * occlude its neighbours; its four cells must not be pushed apart by pistons.
     */
    public static final DeferredBlock<WorkbenchBlock> BLOCK = BLOCKS.registerBlock("gunsmith_workbench",
            WorkbenchBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "gwo");
    /**
     * The supplier calls BLOCK.get(), so it must stay lazy: it runs only once the block registry
     * has been filled. Passing null to build gives the type no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkbenchEntity>> ENTITY = ENTITIES.register(
            "gunsmith_workbench",
            () -> BlockEntityType.Builder.of(WorkbenchEntity::new, BLOCK.get()).build(null));
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("gwo");
    /**
     * BLOCK.get() is inside the factory for the same reason: the item is built after the block
     * exists.
     */
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerItem("gunsmith_workbench",
            properties -> new BlockItem(BLOCK.get(), properties), new Item.Properties());
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "gwo");
    /** The client side of the menu is built from the buffer written in WorkbenchBlock.useWithoutItem. */
    public static final DeferredHolder<MenuType<?>, MenuType<WorkbenchMenu>> MENU = MENUS.register(
            "gunsmith_workbench",
            () -> IMenuTypeExtension.create(WorkbenchMenu::new));

    /**
     * All four registers must be attached to the mod bus during construction, before the registry
     * events fire.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        ITEMS.register(bus);
        MENUS.register(bus);
    }
}
