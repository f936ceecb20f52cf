// Stand-in for Minecraft's EntityType: the kind of an entity with its size.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
