/*
 * A single client-wide hub that owns the runtime gun subsystems and wires them together when it is
 * built. tick advances the animation channels, then the tasks, then enforces animation ownership,
 * then retries buffered inputs for the identity of the item in the main hand. reset clears every
 * subsystem and the shared RuntimeActionSync, restores the default snapshot and debug lines, and
 * registers the default listeners again.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunAnimationController;
import com.selrinia.gwo.item.GunData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class RuntimeGunClient {

    /**
     * Created eagerly when the class loads. Its constructor already registers the default
     * listeners.
     */
    public static final RuntimeGunClient INSTANCE = new RuntimeGunClient();

    private final RuntimeAnimationChannelHandler animations =
            new RuntimeAnimationChannelHandler();

    private final RuntimeAnimationEventBus events =
            new RuntimeAnimationEventBus();

    /**
     * Field initializers run in written order, so events and animations must stay declared above
     * this line because the task handler receives both.
     */
    private final RuntimeGunTaskHandler tasks =
            new RuntimeGunTaskHandler(events, animations);

    private final RuntimeInputBuffer inputs =
            new RuntimeInputBuffer();

    private final IdleActivePlayback idleActive =
            new IdleActivePlayback();

    IdleActivePlayback idleActive() {
        return idleActive;
    }

    /**
     * The continuous handler's sink forwards activity to the task handler, which must already be
     * initialized above.
     */
    private final RuntimeContinuousActionHandler continuousActions =
            new RuntimeContinuousActionHandler(tasks::updateContinuousAction);

    private final RuntimeGunProperties properties =
            new RuntimeGunProperties();

    /**
     * Never null, because the setter and reset both fall back to the empty snapshot.
     */
    private RuntimeAnimationSnapshot lastPoseSnapshot =
            RuntimeAnimationSnapshot.empty();

    private List<String> lastModuleDebugLines = List.of("module.graph: none");

    private ResetReason lastResetReason = ResetReason.MANUAL;

    private RuntimeGunClient() {
        registerDefaultListeners();
    }

    public RuntimeAnimationChannelHandler animations() {
        return animations;
    }

    public RuntimeAnimationEventBus events() {
        return events;
    }

    public RuntimeGunTaskHandler tasks() {
        return tasks;
    }

    public RuntimeInputBuffer inputs() {
        return inputs;
    }

    public RuntimeContinuousActionHandler continuousActions() {
        return continuousActions;
    }

    public RuntimeGunProperties properties() {
        return properties;
    }

    public RuntimeAnimationSnapshot lastPoseSnapshot() {
        return lastPoseSnapshot;
    }

    public List<String> lastModuleDebugLines() {
        return lastModuleDebugLines;
    }

    public void setLastPoseSnapshot(RuntimeAnimationSnapshot snapshot) {
        lastPoseSnapshot = snapshot == null
                ? RuntimeAnimationSnapshot.empty()
                : snapshot;
    }

    public void setLastModuleDebugLines(List<String> lines) {
        // A null or empty list becomes the placeholder line. Any other list is stored as an
        // unmodifiable copy, so later changes by the caller have no effect here.
        lastModuleDebugLines = lines == null || lines.isEmpty()
                ? List.of("module.graph: none")
                : List.copyOf(lines);
    }

    public void tick() {
        animations.tick();
        tasks.tick();
        tasks.enforceAnimationOwnership();
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, such as outside a world, the identity is empty. The buffer then
        // drops entries bound to an identity and still runs entries that have no identity.
        inputs.tick(player == null ? "" : GunData.identityId(player.getMainHandItem()));
    }

    public void clear() {
        reset(ResetReason.MANUAL);
    }

    public void reset(ResetReason reason) {
        // A null reason is recorded as MANUAL.
        lastResetReason = reason == null ? ResetReason.MANUAL : reason;
        animations.clearAll();
        idleActive.clear();
        tasks.clear();
        inputs.clear();
        continuousActions.clear();
        RuntimeActionSync.INSTANCE.clear();
        events.clear();
        properties.clear();
        lastPoseSnapshot = RuntimeAnimationSnapshot.empty();
        lastModuleDebugLines = List.of("module.graph: none");
        // Listeners are registered last, after the bus and the task handler have been cleared, so
        // the default handlers are attached again.
        registerDefaultListeners();
    }

    private void registerDefaultListeners() {
        GunAnimationController.INSTANCE.register(events);
        RuntimeModuleAnimationEventHandler.INSTANCE.register(events);
        tasks.addLifecycleListener(RuntimeActionSync.INSTANCE);
    }
}
