/*
 * Runs a workbench crafting job on the server. start checks the request, moves the player's
 * materials into refund and records the pending result. tick counts progress until that result
 * moves into output, and dropContents returns refunds and output if the bench is broken. The
 * output is a one-slot container that can be emptied but not filled. Clients receive only the
 * active flag, start time, type and total, while NBT keeps the whole job so it resumes after
 * loading.
 */
package com.selrinia.gwo.workbench;

import com.selrinia.gwo.content.AmmoContentRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class WorkbenchEntity extends BlockEntity implements Container {
    /**
     * The finished item waiting to be taken; no new job can start while it is non-empty.
     */
    private ItemStack output = ItemStack.EMPTY;
    /**
     * Result of the running job, moved to output only when the job finishes.
     */
    private ItemStack pending = ItemStack.EMPTY;
    /** Materials taken for the running job; dropped again if the bench is broken mid-craft. */
    private final List<ItemStack> refund = new ArrayList<>();
    public String animationType = "ammo";
    /**
     * Ticks elapsed and job length in ticks; total is recipe ticks times batches.
     */
    public int progress;
    public int total;
    /**
     * Game time when the job started; sent to clients along with total and type.
     */
    public long animationStart;
    public boolean active;
    public boolean suppressItemDrop;

    public WorkbenchEntity(BlockPos pos, BlockState state) {
        super(WorkbenchRegistration.ENTITY.get(), pos, state);
    }

    public Component getDisplayName() {
        return Component.translatable("block.gwo.gunsmith_workbench");
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WorkbenchEntity workbench) {
        if (level.isClientSide || !workbench.active) {
            return;
        }
        // Completes on the tick progress reaches total, e.g. the 100th tick of a 100-tick job.
        // refund is cleared because the materials are now spent.
        if (++workbench.progress >= workbench.total) {
            workbench.output = workbench.pending;
            workbench.pending = ItemStack.EMPTY;
            workbench.refund.clear();
            workbench.active = false;
            workbench.progress = workbench.total;
            workbench.sync();
            level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.6F, 1.0F);
        }
        // Marked dirty on every active tick so saved progress stays current.
        workbench.setChanged();
    }

    /** Consumes the displayed recipe only after server-side revalidation. */
    public boolean start(Player player, WorkbenchRecipe recipe) {
        return start(player, recipe, 1);
    }

    public boolean start(Player player, WorkbenchRecipe recipe, int batches) {
        // stillValid keeps out players who are out of range or at a bench that was replaced.
        // Uncollected output and a recipe that is no longer current also refuse the job.
        if (level == null || level.isClientSide || player.isSpectator() || !stillValid(player)
            || active || !output.isEmpty() || !WorkbenchRecipes.current(recipe)) {
            return false;
        }
        // Only ammo may run more than one batch, up to 64, and the combined time must not exceed
        // 32,000 ticks; the long multiply keeps large tick counts from overflowing.
        if (batches < 1 || batches > 64 || !recipe.resultType().equals("ammo") && batches != 1
            || (long) recipe.ticks() * batches > 32_000) {
            return false;
        }
        ItemStack result;
        try {
            result = recipe.result();
            // The result must fit one stack: the item's own limit, further capped by the ammo
            // registry's limit for ammo or at 1 otherwise. Example: 8 per batch times 10 batches
            // is 80, over a cap of 64, so it is refused.
            int cap = Math.min(result.getMaxStackSize(), recipe.resultType().equals("ammo")
                    ? AmmoContentRegistry.get(recipe.resultId()).maxStackSize() : 1);
            if ((long) result.getCount() * batches > cap) {
                return false;
            }
            result.setCount(result.getCount() * batches);
        } catch (Exception ignored) {
            return false;
        }
        // Creative players spend nothing; otherwise allocation gives an amount per inventory slot,
        // or null when materials are short.
        int[] used = player.isCreative() ? new int[0] : recipe.allocation(player.getInventory(), batches);
        if (used == null) {
            return false;
        }
        refund.clear();
        for (int slot = 0; slot < used.length; slot++) {
            if (used[slot] > 0) {
                refund.add(player.getInventory().removeItem(slot, used[slot]));
            }
        }
        player.getInventory().setChanged();
        pending = result;
        progress = 0;
        total = recipe.ticks() * batches;
        active = true;
        // The raw result type is kept here; it goes through WorkbenchAnimations.type only when
        // read back from a tag.
        animationType = recipe.resultType();
        animationStart = level.getGameTime();
        setChanged();
        sync();
        return true;
    }

    /**
     * sendBlockUpdated makes the server send this entity's getUpdatePacket to clients watching the
     * block.
     */
    private void sync() {
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Server only. Refunded materials and any output are dropped, while the pending result is
     * discarded because the refund already returns its inputs.
     */
    public void dropContents() {
        if (level == null || level.isClientSide) {
            return;
        }
        for (ItemStack stack : refund) {
            Block.popResource(level, worldPosition, stack);
        }
        refund.clear();
        Block.popResource(level, worldPosition, output);
        output = ItemStack.EMPTY;
        pending = ItemStack.EMPTY;
        active = false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Empty stacks are not written; an absent key loads as an empty compound, which parses
        // back to an empty stack.
        if (!output.isEmpty()) {
            tag.put("Output", output.save(registries));
        }
        if (!pending.isEmpty()) {
            tag.put("Pending", pending.save(registries));
        }
        ListTag refundTag = new ListTag();
        for (ItemStack stack : refund) {
            refundTag.add(stack.save(registries));
        }
        tag.put("Refund", refundTag);
        tag.putInt("Progress", progress);
        tag.putInt("Total", total);
        tag.putBoolean("Active", active);
        tag.putLong("AnimationStart", animationStart);
        tag.putString("AnimationType", animationType);
        tag.putInt("Total", total);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        output = ItemStack.parseOptional(registries, tag.getCompound("Output"));
        pending = ItemStack.parseOptional(registries, tag.getCompound("Pending"));
        refund.clear();
        for (Tag stack : tag.getList("Refund", Tag.TAG_COMPOUND)) {
            refund.add(ItemStack.parseOptional(registries, (CompoundTag) stack));
        }
        progress = tag.getInt("Progress");
        total = tag.getInt("Total");
        // A job only resumes if its pending result was saved with it.
        active = tag.getBoolean("Active") && !pending.isEmpty();
        animationStart = tag.getLong("AnimationStart");
        // Unknown or missing types become ammo, so the animation lookup finds one of the three
        // clips.
        animationType = WorkbenchAnimations.type(tag.getString("AnimationType"));
        total = tag.getInt("Total");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Output, pending, refund and progress stay on the server.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Active", active);
        tag.putLong("AnimationStart", animationStart);
        tag.putString("AnimationType", animationType);
        tag.putInt("Total", total);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        active = tag.getBoolean("Active");
        animationStart = tag.getLong("AnimationStart");
        animationType = WorkbenchAnimations.type(tag.getString("AnimationType"));
        total = tag.getInt("Total");
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // Data packets are applied the same way as the chunk's update tag.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return output.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        // Slot 0 is the output; any other index reads as empty.
        return slot == 0 ? output : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot != 0) {
            return ItemStack.EMPTY;
        }
        // split takes at most what is there and leaves the rest in output.
        ItemStack taken = output.split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = output;
        output = ItemStack.EMPTY;
        setChanged();
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) {
            output = stack;
            setChanged();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Nothing can be inserted; the slot only gives out finished items.
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // The same entity must still be at this position and the player within 8 blocks of its
        // centre (64 is 8 squared).
        return level != null && level.getBlockEntity(worldPosition) == this
            && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                                    worldPosition.getZ() + 0.5) <= 64;
    }

    @Override
    public void clearContent() {
        output = ItemStack.EMPTY;
        setChanged();
    }
}
