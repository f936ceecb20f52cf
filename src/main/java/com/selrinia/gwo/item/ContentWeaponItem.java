/*
 * Base item for content-driven weapons that binds a ContentGunModule into GunItem and sets a long
 * hold with no use animation. use reports failure when the held stack carries no content id and
 * otherwise reports the interaction as consumed, without changing the stack.
 */
package com.selrinia.gwo.item;

import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public abstract class ContentWeaponItem extends GunItem<ContentGunModule> {
    protected ContentWeaponItem(ContentGunModule module, Properties properties) {
        super(module, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // A missing content id means the stack has no weapon definition.
        ItemStack stack = player.getItemInHand(hand);
        if (GunData.contentId(stack) == null) return InteractionResultHolder.fail(stack);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * 72,000 ticks is one hour at 20 ticks per second, so a held use does not time out in normal
     * play.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72_000; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
}
