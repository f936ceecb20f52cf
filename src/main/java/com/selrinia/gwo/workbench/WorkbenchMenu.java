package com.selrinia.gwo.workbench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu slot 0 is the bench's take-only output; slots 1 to 27 are the main inventory and 28 to 36
 * the hotbar. The recipe list is fixed when the menu opens and is addressed by index.
 */
public final class WorkbenchMenu extends AbstractContainerMenu {
    /**
     * These bounds follow the order in which the constructor adds the slots: output, then the main
     * inventory, then the hotbar. Reordering one requires changing the other.
     */
    private static final int INVENTORY_START = 1;
    private static final int HOTBAR_START = 28;
    /**
     * Exclusive end, as moveItemStackTo expects.
     */
    private static final int SLOT_END = 37;

    public final List<WorkbenchRecipe> recipes;
    /** One display result per recipe, in the same order. */
    public final List<ItemStack> results;
    /** 0 progress, 1 total (ticks), 2 active (1 or 0). */
    public final ContainerData data;
    /** The bench on the server; null on the client, which never crafts. */
    private final WorkbenchEntity workbench;
    private final Container container;

    /** What the client reads from the opening buffer. */
    private record Decoded(List<WorkbenchRecipe> recipes, List<ItemStack> results) {}

    /** Server side: the menu WorkbenchBlock opens over the origin's block entity. */
    public WorkbenchMenu(int id, Inventory inventory, WorkbenchEntity workbench, List<WorkbenchRecipe> recipes) {
        // result() throws for a recipe whose content is not loaded, so the list passed here must
        // hold only loaded recipes.
        this(id, inventory, workbench, workbench, new Decoded(List.copyOf(recipes),
                recipes.stream().map(WorkbenchRecipe::result).toList()), new ContainerData() {
                    @Override
                    public int get(int index) {
                        // The indices follow the layout documented on data; any other index reads
                        // 0.
                        return switch (index) {
                            case 0 -> workbench.progress;
                            case 1 -> workbench.total;
                            case 2 -> workbench.active ? 1 : 0;
                            default -> 0;
                        };
                    }

                    @Override
                    public void set(int index, int value) {
                        // Read-only view: the bench's own tick drives these values.
                    }

                    @Override
                    public int getCount() {
                        // This must equal the client's SimpleContainerData(3), so the synced data
                        // slots pair up one to one.
                        return 3;
                    }
                });
    }

    /**
     * Client side, through the menu type: the output is mirrored into a local one-slot container
     * and the progress values arrive as data slots.
     */
    public WorkbenchMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // With a null workbench, craft always returns false on the client.
        this(id, inventory, null, new SimpleContainer(1), decode(buf), new SimpleContainerData(3));
    }

    private WorkbenchMenu(int id, Inventory inventory, WorkbenchEntity workbench, Container container,
                          Decoded decoded, ContainerData data) {
        super(WorkbenchRegistration.MENU.get(), id);
        this.workbench = workbench;
        this.container = container;
        this.recipes = decoded.recipes();
        this.results = decoded.results();
        this.data = data;
        // Positions are placeholders until the screen calls layout; the server never uses them.
        addSlot(new OutputSlot(container, 0, 0));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 are the main inventory; 0 to 8, added next, are the
                // hotbar.
                addSlot(new Slot(inventory, 9 + row * 9 + column, 0, 0));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 0, 0));
        }
        addDataSlots(data);
    }

    /**
     * Reads exactly what WorkbenchBlock.useWithoutItem writes: the origin position, the recipe
     * count, then each recipe's JSON and its encoded result.
     */
    private static Decoded decode(RegistryFriendlyByteBuf buf) {
        // The origin position leads the payload; the client menu does not need it.
        buf.readBlockPos();
        int count = buf.readVarInt();
        List<WorkbenchRecipe> recipes = new ArrayList<>();
        List<ItemStack> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Reads must follow the writer's order exactly. A string longer than 8192 fails the
            // read, and fromJson throws for a recipe that no longer validates here.
            recipes.add(WorkbenchRecipe.fromJson(buf.readUtf(8192)));
            results.add(ItemStack.STREAM_CODEC.decode(buf));
        }
        return new Decoded(List.copyOf(recipes), List.copyOf(results));
    }

    /**
     * Places the output slot at (outputX, outputY) and the player inventory at (inventoryX,
     * inventoryY): three rows of nine, 18 pixels apart, with the hotbar 58 pixels below the first
     * row. Slot positions are final, so each slot is replaced by an equal one at its new position.
     */
    public void layout(int inventoryX, int inventoryY, int outputX, int outputY) {
        place(0, outputX, outputY);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                place(INVENTORY_START + row * 9 + column, inventoryX + column * 18, inventoryY + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            place(HOTBAR_START + column, inventoryX + column * 18, inventoryY + 58);
        }
    }

    private void place(int index, int x, int y) {
        Slot old = slots.get(index);
        // When nothing moved, the slot object is kept, so repeated layout calls with the same
        // values change nothing.
        if (old.x == x && old.y == y) {
            return;
        }
        Slot moved = old instanceof OutputSlot ? new OutputSlot(old.container, x, y)
                : new Slot(old.container, old.getContainerSlot(), x, y);
        // The replacement must carry the menu index, since clicks and syncing address slots by it.
        moved.index = index;
        slots.set(index, moved);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /**
     * Shift-click: the output goes to the inventory, hotbar first from the end; inventory stacks
     * move between the main inventory and the hotbar. Nothing can be moved into the output.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index == 0) {
            // reverse is true, so the output fills from the end of the hotbar back toward the main
            // inventory.
            if (!moveItemStackTo(stack, INVENTORY_START, SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved. Returning empty tells the caller to stop repeating the shift-click.
        if (stack.getCount() == moved.getCount()) {
            return ItemStack.EMPTY;
        }
        // onTake runs only after something actually left the slot.
        slot.onTake(player, stack);
        return moved;
    }

    /**
     * Server only: starts the recipe at this index of the list sent to the client. The bench
     * revalidates the recipe, the batches and the materials.
     */
    public boolean craft(Player player, int recipeIndex, int batches) {
        // Also rejects every call on the client, and any index a client sends outside the list
        // fixed at opening.
        if (workbench == null || recipeIndex < 0 || recipeIndex >= recipes.size()) {
            return false;
        }
        return workbench.start(player, recipes.get(recipeIndex), batches);
    }

    /** Take-only view of the bench's single output slot. */
    private static final class OutputSlot extends Slot {
        OutputSlot(Container container, int x, int y) {
            super(container, 0, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
