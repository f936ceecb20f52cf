// Stand-in for Minecraft's SoundType: the sound group of a block, with its break sound.
package net.minecraft.world.level.block;

public class SoundType {
    /**
     * Only the break sound is kept here, while Minecraft's SoundType also carries step, place, hit
     * and fall sounds.
     */
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType NETHER_WOOD = new SoundType(1.0F, 1.0F, "nether_wood");
    public static final SoundType BAMBOO_WOOD = new SoundType(1.0F, 1.0F, "bamboo_wood");
    public static final SoundType CHERRY_WOOD = new SoundType(1.0F, 1.0F, "cherry_wood");
    public static final SoundType LADDER = new SoundType(1.0F, 1.0F, "ladder");
    public static final SoundType BAMBOO = new SoundType(1.0F, 1.0F, "bamboo");
    public static final SoundType METAL = new SoundType(1.0F, 1.0F, "metal");
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F, "netherite_block");
    /**
     * Minecraft gives the anvil group a volume of 0.3, not 1.0.
     */
    public static final SoundType ANVIL = new SoundType(1.0F, 1.0F, "anvil");
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F, "chain");
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F, "lantern");
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F, "copper");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "glass");
    /**
     * Minecraft's amethyst group breaks with block.amethyst_block.break, not the event name this
     * constructor builds.
     */
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F, "amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F, "amethyst_cluster");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "gravel");
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, "sand");
    public static final SoundType SOUL_SAND = new SoundType(1.0F, 1.0F, "soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType(1.0F, 1.0F, "soul_soil");
    public static final SoundType MUD = new SoundType(1.0F, 1.0F, "mud");
    public static final SoundType ROOTED_DIRT = new SoundType(1.0F, 1.0F, "rooted_dirt");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "grass");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F, "deepslate");
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F, "tuff");
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F, "basalt");
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F, "calcite");
    public static final SoundType NETHERRACK = new SoundType(1.0F, 1.0F, "netherrack");
    public static final SoundType NETHER_BRICKS = new SoundType(1.0F, 1.0F, "nether_bricks");
    private final float volume;
    private final float pitch;
    private final net.minecraft.sounds.SoundEvent breakSound;

    public SoundType(float volume, float pitch, String group) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = net.minecraft.sounds.SoundEvents.vanilla("block." + group + ".break");
    }

    public net.minecraft.sounds.SoundEvent getBreakSound() { return breakSound; }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }
}
