// Stand-in for Minecraft's LivingEntity: health, armor, attributes, hurting and knockback.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    private float absorption;

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
    private final Map<Attribute, AttributeInstance> attributes = new java.util.HashMap<>();
    private final Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /** Living entities can be picked (hit by rays and bullets) until removed. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return getMainHandItem();
        return armor.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { armor.put(slot, stack); }

    /** Feet, legs, chest, head. */
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> slots = new ArrayList<>();
        for (EquipmentSlot slot : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) slots.add(getItemBySlot(slot));
        return slots;
    }

    /** The ARMOR attribute plus the defense of the armor worn. */
    public int getArmorValue() {
        double value = getAttributeValue(Attributes.ARMOR);
        for (ItemStack stack : getArmorSlots()) {
            if (stack.getItem() instanceof ArmorItem item) value += item.getDefense();
        }
        return (int) Math.floor(value);
    }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }

    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }

    /** Entities in the same level within 128 blocks with no block's collision shape between the eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || other.getEyePosition().distanceToSqr(getEyePosition()) > 128.0 * 128.0) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Armor reduces the damage, and for 10 ticks after a hit only damage above the last hit gets
     * through (the hurt cooldown of 20 ticks, counted down by tick).
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying() || isInvulnerableTo(source) || amount <= 0.0F) return false;
        boolean cooling = invulnerableTime > 10;
        if (cooling && amount <= lastHurt) return false;
        float applied = cooling ? amount - lastHurt : amount;
        applied = CombatRules.getDamageAfterAbsorb(this, applied, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        lastHurt = amount;
        if (!cooling) invulnerableTime = 20;
        hurtMarked = true;
        setHealth(health - applied);
        return true;
    }

    /** Pushes the entity away from the direction (x, z) the hit came from. */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, Math.min(0.4, motion.y / 2.0 + strength), motion.z / 2.0 - push.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying() && !(this instanceof net.minecraft.world.entity.player.Player)) discard();
    }
}
