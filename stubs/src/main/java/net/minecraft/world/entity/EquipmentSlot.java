// Stand-in for Minecraft's EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    /** The armor slots' index into the armor list (feet 0 to head 3). */
    public int getIndex() { return ordinal() - 2; }

    public boolean isArmor() { return ordinal() >= 2; }
}
