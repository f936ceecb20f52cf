/*
 * Registers the bullet and training-target entity types with a deferred register under the "gwo"
 * namespace. Each holder yields its type only after the register has run.
 */
package com.selrinia.gwo.entity;

import com.selrinia.gwo.entity.projectile.BulletEntity;
import com.selrinia.gwo.entity.target.TrainingTargetEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "gwo");

    /**
     * Bullets cannot be summoned by command and are not saved with the world. They are 1/16 block
     * wide, tracked within 5 chunks, synced every 5 ticks, and never sent velocity updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BulletEntity>> BULLET = ENTITIES.register(
            "bullet",
            () -> EntityType.Builder.<BulletEntity>of(BulletEntity::new, MobCategory.MISC)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(5)
                    .updateInterval(5)
                    .setShouldReceiveVelocityUpdates(false)
                    .sized(0.0625F, 0.0625F)
                    .build("bullet")
    );

    /**
     * The target is 1 by 2 blocks, tracked within 10 chunks, synced once a second (20 ticks), and
     * immune to fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrainingTargetEntity>> TRAINING_TARGET = ENTITIES.register(
            "training_target",
            () -> EntityType.Builder.<TrainingTargetEntity>of(TrainingTargetEntity::new, MobCategory.MISC)
                    .fireImmune()
                    .sized(1.0F, 2.0F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .setShouldReceiveVelocityUpdates(false)
                    .build("training_target")
    );

    private ModEntities() {}
}
