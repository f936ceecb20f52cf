/*
 * Measures the distance along the player's line of sight for a scope module that has a rangefinder
 * screen, and keeps an optional locked reading. refresh samples at most every two game ticks
 * unless forced: it casts a ray cut short at the first unloaded chunk column, clips it against
 * blocks, then takes the nearest entity box or training-target hit before that block. The static
 * fields below are shared, and a change of level, held gun identity, active sight or module
 * discards the cached distance and the lock. handleLockInput forces a fresh sample and toggles the
 * lock, while onTick drops a lock once the main-hand item or level stops matching the last
 * refresh.
 */
package com.selrinia.gwo.client.render.scope;

import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.ModuleStateValues;
import com.selrinia.gwo.entity.target.TargetTrace;
import com.selrinia.gwo.entity.target.TrainingTargetEntity;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleTree;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class RangefinderClient {

    /**
     * Gun identity and active sight of the stack last passed to refresh, compared by onTick
     * against the main-hand item.
     */
    private static String heldSelection = "";
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    /**
     * The selection plus module id; any change resets the sample and the lock.
     */
    private static String key = "";
    /**
     * Long.MIN_VALUE means no sample yet, so the next refresh always casts.
     */
    private static long sampledTick = Long.MIN_VALUE;
    private static double distance = Double.NaN;
    private static final RangefinderLockState LOCK = new RangefinderLockState();

    private RangefinderClient() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Only a lock needs watching here, because unlocked readings are reset by refresh's own
        // key check.
        if (!LOCK.locked()) return;
        var mc = Minecraft.getInstance();
        // If the sampled level reference has been collected, get() returns null, so any loaded
        // level counts as a mismatch and clears.
        if (mc.player == null || mc.level != level.get() ||
                !heldSelection.equals(selection(mc.player.getMainHandItem()))) {
            LOCK.clear();
            key = "";
            distance = Double.NaN;
            sampledTick = Long.MIN_VALUE;
        }
    }

    /**
     * Produces "identity|sight", so the same gun with another sight selected gives a different
     * key.
     */
    private static String selection(ItemStack stack) {
        return GunData.identityId(stack) + "|" + GunData.rootNodeTag(stack).getString("using_sight");
    }

    static String reading(GunDefinition.ModuleDefinition module, GunRenderContext context) {
        refresh(module, context.stack(), context.partialTick(), false);
        // A locked distance is shown in place of the live sample.
        return RangefinderReading.text(LOCK.locked() ? LOCK.distance() : distance, maximum(module));
    }

    static boolean locked() {
        return LOCK.locked();
    }

    public static String displayText(GunDefinition.ModuleDefinition module, GunRenderContext context) {
        // Modules without a screen node show nothing and never sample.
        if (module.states().getOrDefault("rangefinder_screen_node", "").isBlank()) return "";
        var text = reading(module, context);
        return (locked() ? "L " : "  ") + text;
    }

    /**
     * Returns true when the active sight resolves to a rangefinder module, even if nothing is
     * toggled because a screen is open. Returns false when not aiming, with no definition, or with
     * no matching module, leaving the input unconsumed.
     */
    public static boolean handleLockInput(ItemStack gun, GunDefinition definition, boolean aiming) {
        if (!aiming || definition == null) return false;
        var active = GunData.rootNodeTag(gun).getString("using_sight");
        GunDefinition.ModuleDefinition selected = null;
        for (var unit : ModuleTree.read(GunData.modulesTag(gun))) {
            // The stored sight may name either a node or a module, so both ids are tried.
            if (!matches(active, unit.nodeId()) && !matches(active, unit.moduleId())) continue;
            var module = definition.moduleTree().modules().get(unit.moduleId());
            if (module != null && !module.states().getOrDefault("rangefinder_screen_node", "").isBlank()) {
                selected = module;
                break;
            }
        }
        if (selected == null) return false;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return true;
        // force bypasses the two-tick throttle so the lock captures a current distance.
        refresh(selected, gun, 1F, true);
        LOCK.toggle(aiming, distance, maximum(selected));
        // Makes the next display refresh cast again right after the toggle.
        sampledTick = Long.MIN_VALUE;
        return true;
    }

    /**
     * Compares only the text after the first ':'; indexOf gives -1 when there is none, so
     * substring(0) keeps the whole string and "gwo:scope" matches "scope". A blank active sight
     * never matches.
     */
    private static boolean matches(String active, String candidate) {
        return active != null && candidate != null && !active.isBlank() &&
                active.substring(active.indexOf(':') + 1).equals(candidate.substring(candidate.indexOf(':') + 1));
    }

    private static double maximum(GunDefinition.ModuleDefinition module) {
        // Default 320, clamped to 1..1024, so 5000 becomes 1024.
        return Math.clamp(ModuleStateValues.decimal(module.states(), "rangefinder_max_distance", 320F), 1F, 1024F);
    }

    private static void refresh(
            GunDefinition.ModuleDefinition module, ItemStack stack, float partialTick, boolean force) {
        var mc = Minecraft.getInstance();
        var maximum = maximum(module);
        if (mc.level == null || mc.player == null) {
            level.clear();
            key = "";
            distance = Double.NaN;
            LOCK.clear();
            return;
        }
        long tick = mc.level.getGameTime();
        var nextSelection = selection(stack);
        var nextKey = nextSelection + '|' + module.id();
        heldSelection = nextSelection;
        // tick < sampledTick catches game time moving backwards, which would otherwise stall the
        // throttle.
        if (level.get() != mc.level || !key.equals(nextKey) || tick < sampledTick) {
            level = new WeakReference<>(mc.level);
            key = nextKey;
            sampledTick = Long.MIN_VALUE;
            distance = Double.NaN;
            LOCK.clear();
        }
        // A lock freezes the value, so no ray is cast.
        if (LOCK.locked()) return;
        // With a screen open the reading blanks and is resampled as soon as it closes.
        if (mc.screen != null) {
            distance = Double.NaN;
            sampledTick = Long.MIN_VALUE;
            return;
        }
        // Example: sampled at tick 100, calls at ticks 100 and 101 reuse it and tick 102 casts
        // again.
        if (!force && sampledTick != Long.MIN_VALUE && tick - sampledTick < 2L) return;
        sampledTick = tick;
        Vec3 start = mc.player.getEyePosition(partialTick);
        Vec3 direction = mc.player.getViewVector(partialTick).normalize();
        // Shortening the ray keeps the block clip and entity query inside loaded chunk columns.
        double range = RangefinderReading.loadedRange(
                start,
                direction,
                maximum,
                (x, z) -> mc.level.getChunkSource().hasChunk(x, z));
        Vec3 end = start.add(direction.scale(range));
        var block = TargetTrace.clip(mc.level, new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mc.player));
        double blockDistance = block.getType() == HitResult.Type.MISS ? Double.NaN : start.distanceTo(block.getLocation());
        Vec3 visibleEnd = Double.isFinite(blockDistance) ? block.getLocation() : end;
        // The search box spans the ray up to the block hit, inflated by 0.05, and excludes
        // anything on the player's own root vehicle.
        List<Entity> targets = mc.level.getEntities(mc.player, new AABB(start, visibleEnd).inflate(0.05),
                entity -> entity.isPickable() && !entity.isSpectator() && entity.isAlive() &&
                        entity.getRootVehicle() != mc.player.getRootVehicle());
        // Training targets are left out of the box test and checked below with their own clipShot,
        // so their shot shape decides the hit.
        distance = RangefinderReading.nearest(start, visibleEnd, blockDistance, targets.stream()
                .filter(entity -> !(entity instanceof TrainingTargetEntity))
                .map(Entity::getBoundingBox)
                .toList());
        for (Entity entity : targets) {
            if (entity instanceof TrainingTargetEntity target) {
                var hit = target.clipShot(start, visibleEnd);
                if (hit.isPresent()) {
                    double meters = start.distanceTo(hit.get());
                    // Overrides the box result only when closer or when there was no reading.
                    if (!Double.isFinite(distance) || meters < distance) distance = meters;
                }
            }
        }
    }
}
