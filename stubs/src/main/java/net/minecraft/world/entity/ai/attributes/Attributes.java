// Stand-in for Minecraft's Attributes: the attributes the mod reads, with the player's defaults.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = holder("generic.max_health", 20.0);
    /**
     * Minecraft's default is 0.7; players get 0.1.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = holder("generic.movement_speed", 0.1);
    public static final Holder<Attribute> ARMOR = holder("generic.armor", 0.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = holder("generic.armor_toughness", 0.0);

    private static Holder<Attribute> holder(String name, double defaultValue) {
        Attribute attribute = new Attribute(name, defaultValue);
        return () -> attribute;
    }
}
