// Stand-in for Minecraft's Player: inventory, game mode and abilities, the open menu, and items in hand.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>(0.6F, 1.8F);
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private float exhaustion;
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public GameType gameMode() { return gameMode; }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        gameMode.updatePlayerAbilities(abilities);
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public boolean mayBuild() { return abilities.mayBuild; }

    /** Building rights at a block: the game mode allows building and the block is inside the world border. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        // The stack is ignored here and the world border is checked; Minecraft instead returns
        // true when mayBuild is set and otherwise asks the stack's adventure-mode placement rule.
        return mayBuild() && level().getWorldBorder().isWithinBounds(pos.relative(face.getOpposite()));
    }

    @Override
    public float getEyeHeight() { return 1.62F; }

    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    @Override
    public ItemStack getOffhandItem() { return inventory.offhand.getFirst(); }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }

    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable) exhaustion += amount; }

    public float exhaustion() { return exhaustion; }

    /** Throws the stack in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty() || level().isClientSide) return null;
        // randomly is ignored and the entity gets no throw motion or pickup delay, unlike
        // Minecraft.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Nothing is read or written here, unlike Minecraft, which saves the inventory and abilities.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
