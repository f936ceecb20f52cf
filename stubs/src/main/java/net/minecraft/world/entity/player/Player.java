// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>(0.6F, 1.8F);

    protected Player(Level level) {
        super(TYPE, level);
    }

    @Override
    public float getEyeHeight() { return 1.62F; }

    private final Inventory inventory = new Inventory(this);

    public Inventory getInventory() { return inventory; }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }
}
