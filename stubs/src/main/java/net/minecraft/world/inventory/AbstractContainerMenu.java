// Stand-in for Minecraft's AbstractContainerMenu: a screen's slots and synced data, with the
// player's click on a slot (take the whole stack to the cursor) and shift-click (quickMoveStack).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    public Slot getSlot(int index) { return slots.get(index); }

    /** How many data slots the menu's ContainerData hold together (what the game's data packets number). */
    public int dataSlotCount() { return dataSlots.stream().mapToInt(ContainerData::getCount).sum(); }

    /** The value of a data slot, numbered across the ContainerData in the order they were added. */
    public int getData(int id) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) return data.get(id);
            id -= data.getCount();
        }
        throw new IndexOutOfBoundsException(id);
    }

    /** Sets a data slot, as the client does when the server sends a changed value. */
    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) {
                data.set(id, value);
                return;
            }
            id -= data.getCount();
        }
        throw new IndexOutOfBoundsException(id);
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /** Sends changed slots and data to the client; the launcher mirrors them on the client's menu of the same id. */
    public void broadcastChanges() {}

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /** A left click on a slot with an empty cursor takes the stack; a shift-click moves it. */
    public void clicked(int slotIndex, boolean shift, Player player) {
        Slot slot = getSlot(slotIndex);
        if (shift) {
            quickMoveStack(player, slotIndex);
        } else if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
            ItemStack taken = slot.remove(slot.getItem().getCount());
            slot.onTake(player, taken);
            carried = taken;
        }
    }

    /** Moves the stack into the slots from start (inclusive) to end (exclusive); true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            ItemStack present = slot.getItem();
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack) && slot.mayPlace(stack)) {
                int room = Math.min(present.getMaxStackSize(), 64) - present.getCount();
                int add = Math.min(room, stack.getCount());
                if (add > 0) {
                    present.grow(add);
                    stack.shrink(add);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                // The whole rest goes into one slot, past any stack limit, while Minecraft caps it
                // at the slot's limit.
                slot.set(stack.split(stack.getCount()));
                moved = true;
            }
        }
        return moved;
    }
}
