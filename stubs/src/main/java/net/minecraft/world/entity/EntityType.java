// Stand-in for Minecraft's EntityType: the kind of an entity with its size and factory.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean summonable;
    private final boolean serializable;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean summonable, boolean serializable) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.summonable = summonable;
        this.serializable = serializable;
    }

    public EntityType(float width, float height) { this(null, MobCategory.MISC, width, height, false, false); }

    @Nullable
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public boolean canSummon() { return summonable; }

    public boolean canSerialize() { return serializable; }

    public MobCategory getCategory() { return category; }

    public boolean is(TagKey<EntityType<?>> tag) { return tag.contains(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean summonable = true;
        private boolean serializable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> noSummon() {
            summonable = false;
            return this;
        }

        public Builder<T> noSave() {
            serializable = false;
            return this;
        }

        /**
         * Ignored here, so the built type is never fire immune; Minecraft's builder marks the type
         * fire immune.
         */
        public Builder<T> fireImmune() { return this; }

        /**
         * The tracking range and update interval are dropped here; Minecraft stores both on the
         * built type.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public Builder<T> updateInterval(int ticks) { return this; }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean velocityUpdates) { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory, category, width, height, summonable, serializable); }
    }
}
