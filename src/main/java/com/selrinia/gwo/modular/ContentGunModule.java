/*
 * Backs a data-driven firearm whose stats, fire modes, tracers and sounds come from the
 * GunDefinition registered for the stack's content id. Reloading turns a reload plan into an ammo
 * exchange with the player's inventory and then a commit, cooldown and optional animation echo.
 * Shooting goes through serverShoot, which hands off to the selected fire mode strategy; that
 * strategy calls back into fireSingle to spawn bullet entities. fireSingle writes the shot's
 * center direction and tracer flag into lastShotResults, and consumeLastShotResult reads it back
 * and removes it, so a shot must happen before its result can be taken. Sound choices prefer
 * per-module state overrides over the definition's defaults.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunCooldowns;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.GunTransformation;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.entity.ModEntities;
import com.selrinia.gwo.entity.projectile.BulletEntity;
import com.selrinia.gwo.entity.projectile.ResolvedBallisticProfile;
import com.selrinia.gwo.entity.projectile.TracerCadence;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.fire.GwoFireModes;
import com.selrinia.gwo.modular.fire.IGwoFireMode;
import com.selrinia.gwo.modular.fire.ServerGunFireContext;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.sound.GwoSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ContentGunModule extends Gun {
	/**
	 * Latest shot per player and gun identity. put replaces any earlier entry, so only the most
	 * recent shot is kept, and entries leave the map only through consumeLastShotResult.
	 */
	private final Map<ShotKey, ShotResult> lastShotResults = new HashMap<>();
	public ContentGunModule() {
		super(ResourceLocation.fromNamespaceAndPath("gwo", "content_gun"));
	}
	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		// A stack with no content id has no definition to describe, so it gets a red
		// "unconfigured" line instead of the weapon lore.
		ResourceLocation id = this.contentId(stack);
		if(id == null) {
			tooltip.add(Component.translatable("tooltip.gwo.unconfigured").withStyle(ChatFormatting.RED));
			return;
		}
		WeaponLore.append(this, stack, id, this.definition(stack), tooltip, flag);
	}
	@Override
	public void serverInitData(ItemStack stack, ResourceLocation contentId, GunDefinition definition) {
		GunData.initialize(stack, contentId, definition);
	}
	@Override
	public void reload(ItemStack stack, ServerPlayer player) {
		// Uses a default action time of 1500 ms, which the full overload clamps and adds as a
		// cooldown.
		this.reload(stack, player, 1500L);
	}
	@Override
	public IAmmoSource.ReloadPlan reloadPlan(ItemStack stack, boolean aiming) {
		int ammo = this.getAmmoLeft(stack);
		int capacity = this.getAmmoCapacity(stack);
		GunDefinition definition = this.definition(stack);
		boolean changingType = GunAmmoResolver.ammoChangePending(stack, definition);
		if(ammo >= capacity && !changingType) return IAmmoSource.ReloadPlan.full(ammo, capacity);
		String state = ammo <= 0 ? "reload_empty" : "reload";
		if(aiming) state = definition.pairedAimActions().getOrDefault(state, state + "_ads");
		return IAmmoSource.ReloadPlan.allowed(state, capacity, ammo, capacity);
	}
	public void reload(ItemStack stack, ServerPlayer player, long actionRemainingMs) {
		ResourceLocation contentId = this.contentId(stack);
		// Quietly does nothing for stacks that are not registered firearms.
		if(contentId == null || WeaponContentRegistry.firearm(contentId) == null) return;
		IAmmoSource.ReloadPlan plan = this.reloadPlan(stack, false);
		// Only the FULL reason stops the reload here; a plan refused for any other reason carries
		// on to the exchange checks below.
		if(!plan.allowed() && plan.reason() == IAmmoSource.ReloadPlan.Reason.FULL) return;
		GunDefinition definition = this.definition(stack);
		ResourceLocation reloadAmmoId = GunAmmoResolver.reloadAmmo(stack, definition);
		int reserveAmmo = GunPlayerModePolicy.matchingAmmoCount(player, reloadAmmoId);
		boolean changingType = GunAmmoResolver.ammoChangePending(stack, definition);
		AmmoRefitTransaction.Plan exchangePlan = AmmoRefitTransaction.plan(player.isCreative(), changingType, plan.ammoLeft(), plan.capacity(), reserveAmmo);
		if(reloadAmmoId == null || !exchangePlan.accepted()) return;
		// Rebuilds the plan with the round count the refit plan accepted, so commitReload loads
		// what the reserve allows rather than the full capacity.
		plan = IAmmoSource.ReloadPlan.allowed(plan.stateName(), exchangePlan.loadedAmmo(), plan.ammoLeft(), plan.capacity());
		// Inventory exchange runs before the commit, and a refused exchange leaves the gun's ammo
		// untouched.
		AmmoRefitTransaction.Result exchange = AmmoRefitTransaction.exchangeForReload(player, stack, definition, reloadAmmoId, plan.capacity());
		if(!exchange.accepted()) return;
		this.commitReload(stack, plan, player);
		// Mechanically cycled guns get their chamber marked loaded only if rounds remain after the
		// commit.
		if(definition.cycleAction() != null && definition.cycleAction().enabled()) GunData.setChamberState(stack, GunData.ammo(stack) > 0, false);
		// Clamps the action time to 0 to 10,000 ms, so 1500 stays 1500 and 20,000 becomes 10,000.
		GunCooldowns.addCooldownMs(player, stack, Math.clamp(actionRemainingMs, 0L, 10_000L));
		// The animation task is sent back to the shooter only for state names the payload policy
		// selects.
		if(ModPayloads.shouldEchoFirstPersonAnimationToShooter(plan.stateName())) PacketDistributor.sendToPlayer(player, new ModPayloads.AnimationTaskPayload(plan.stateName()), new CustomPacketPayload[0]);
	}
	@Override
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks) {
		return this.serverShoot(player, stack, chargeTicks, 0F, 0F);
	}
	/**
	 * Overloads below fill in defaults step by step: no kick, not aiming, no explicit aim
	 * direction, event id 0.
	 */
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks, float gunKickPitch, float gunKickYaw) {
		return this.serverShoot(player, stack, chargeTicks, false, gunKickPitch, gunKickYaw);
	}
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks, boolean aiming,
			float gunKickPitch, float gunKickYaw) {
		return this.serverShoot(player, stack, chargeTicks, aiming, gunKickPitch, gunKickYaw, null);
	}
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks, boolean aiming,
			float gunKickPitch, float gunKickYaw, Vec3 aimDirection) {
		return this.serverShoot(player, stack, chargeTicks, aiming, gunKickPitch, gunKickYaw, aimDirection, 0L);
	}
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks, boolean aiming,
			float gunKickPitch, float gunKickYaw, Vec3 aimDirection, long fireEventId) {
		// Aiming progress is derived as 1 when aiming and 0 otherwise.
		return this.serverShoot(player, stack, chargeTicks, aiming, aiming ? 1F : 0F, gunKickPitch, gunKickYaw, aimDirection, fireEventId);
	}
	/**
	 * Refuses to shoot without a definition, for unregistered firearms, for a locked
	 * transformation, or when the stack's mode is not among the definition's modes; otherwise the
	 * fire mode decides how many times fireSingle runs.
	 */
	public boolean serverShoot(ServerPlayer player, ItemStack stack, int chargeTicks, boolean aiming,
			float aimingProgress, float gunKickPitch, float gunKickYaw, Vec3 aimDirection, long fireEventId) {
		GunDefinition definition = this.definition(stack);
		if(definition == null || WeaponContentRegistry.firearm(this.contentId(stack)) == null || GunTransformation.locked(stack)) return false;
		FireMode mode = this.getFireMode(stack);
		if(!definition.fireModes().contains(mode)) return false;
		IGwoFireMode fireMode = GwoFireModes.get(mode);
		return fireMode.triggerServerShoot(this, player, stack, definition,
				new ServerGunFireContext(chargeTicks, aiming, aimingProgress, gunKickPitch, gunKickYaw, aimDirection, fireEventId));
	}
	@Override
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation) {
		return this.fireSingle(player, stack, definition, charge, burstContinuation, 0F, 0F);
	}
	/**
	 * Overloads below mirror serverShoot's defaults down to the full fireSingle.
	 */
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation,
			float gunKickPitch, float gunKickYaw) {
		return this.fireSingle(player, stack, definition, charge, burstContinuation, false, gunKickPitch, gunKickYaw);
	}
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation,
			boolean aiming, float gunKickPitch, float gunKickYaw) {
		return this.fireSingle(player, stack, definition, charge, burstContinuation, aiming, gunKickPitch, gunKickYaw, null);
	}
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation,
			boolean aiming, float gunKickPitch, float gunKickYaw, Vec3 aimDirection) {
		return this.fireSingle(player, stack, definition, charge, burstContinuation, aiming, gunKickPitch, gunKickYaw, aimDirection, 0L);
	}
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation,
			boolean aiming, float gunKickPitch, float gunKickYaw, Vec3 aimDirection, long fireEventId) {
		return this.fireSingle(player, stack, definition, charge, burstContinuation, aiming, aiming ? 1F : 0F, gunKickPitch, gunKickYaw, aimDirection, fireEventId);
	}
	/**
	 * Fires one trigger pull, spawning one or more bullets, and returns false without firing when
	 * the shooter is dead, a spectator or a FakePlayer, is cooling down, or has nothing to fire.
	 */
	public boolean fireSingle(ServerPlayer player, ItemStack stack, GunDefinition definition, float charge, boolean burstContinuation,
			boolean aiming, float aimingProgress, float gunKickPitch, float gunKickYaw, Vec3 aimDirection, long fireEventId) {
		if(!player.isAlive() || player.isSpectator() || player instanceof FakePlayer) return false;
		// Burst continuation rounds skip the cooldown check, since the burst's own earlier shot
		// set that cooldown.
		if(!burstContinuation && GunCooldowns.isOnCooldown(player, stack)) return false;
		int available = this.getAmmoLeft(stack);
		boolean mechanicalCycle = definition.cycleAction() != null && definition.cycleAction().enabled();
		// Dry fire covers no ammo, and for mechanically cycled guns also an empty chamber or a
		// pending cycle. It plays a throttled click with 90 ms throttle on the "dry_fire" key and
		// adds an 8-tick cooldown.
		if(!GunPlayerModePolicy.canFire(available)
				|| (mechanicalCycle && (!GunData.chamberLoaded(stack) || GunData.cycleRequired(stack)))) {
			GwoSounds.playThrottled(1F, 1F, player, dryFireSound(stack, definition, aiming), "dry_fire", 90L);
			GunCooldowns.addCooldown(player, stack, 8);
			return false;
		}
		ServerLevel level = player.serverLevel();
		ResourceLocation loadedAmmoId = GunData.loadedAmmoType(stack);
		AmmoDefinition ammoDefinition = AmmoContentRegistry.get(loadedAmmoId);
		// With no ammo definition for the loaded type, inaccuracy is not scaled.
		float ammoInaccuracyMultiplier = ammoDefinition == null ? 1F : ammoDefinition.inaccuracyMultiplier();
		float inaccuracy = GunSpreadSystem.resolve(player, stack, definition, ammoInaccuracyMultiplier, aimingProgress);
		// A null aim direction falls back to the player's current pitch and yaw; a given one is
		// normalized.
		Vec3 centerDirection = aimDirection == null
				? Vec3.directionFromRotation(player.getXRot(), player.getYRot())
				: aimDirection.normalize();
		Vec3 start = player.getEyePosition();
		ResolvedBallisticProfile ballistics = this.resolveBallistics(
				stack, definition, ammoDefinition, charge);
		GunDefinition.TracerEffectSettings gunTracer = definition.tracerEffect();
		// Without an ammo definition a default tracer is used: interval 0 and unit length and size
		// multipliers.
		AmmoDefinition.TracerSettings ammoTracer = ammoDefinition == null
				? new AmmoDefinition.TracerSettings(0, 0xFFFFEBA0, 1.0F, 1.0F)
				: ammoDefinition.tracer();
		// Tracers are on unless the gun explicitly disables them; whether this shot shows one then
		// depends on the fire event id and the ammo's count interval.
		boolean tracerEnabled = gunTracer == null || gunTracer.enabled();
		boolean tracerVisible = tracerEnabled && TracerCadence.visible(fireEventId, ammoTracer.countInterval());
		// Ammo and gun multipliers combine by product, so ammo 1.5 and gun 2 give 3.
		float lengthMultiplier = ammoTracer.lengthMultiplier()
				* (gunTracer == null ? 1F : gunTracer.lengthMultiplier());
		float sizeMultiplier = ammoTracer.sizeMultiplier()
				* (gunTracer == null ? 1F : gunTracer.sizeMultiplier());
		// A gun color override beats the ammo's color.
		int tracerColor = gunTracer != null && gunTracer.colorOverride() != null
				? gunTracer.colorOverride()
				: ammoTracer.color();
		// Fires at least one projectile even when the definition gives zero or less. Each pellet
		// gets its own spread sample around the same center direction and shares the same
		// ballistics and tracer settings.
		int projectileCount = Math.max(1, definition.projectilesPerShot());
		for(int projectileIndex = 0; projectileIndex < projectileCount; projectileIndex++) {
			Vec3 direction = GunSpreadSystem.sample(centerDirection, inaccuracy, player.getRandom());
			BulletEntity bullet = new BulletEntity(ModEntities.BULLET.get(), level);
			bullet.setPos(start);
			bullet.configure(player, ballistics, direction,
					tracerVisible, fireEventId, loadedAmmoId, lengthMultiplier, sizeMultiplier, tracerColor);
			bullet.setEnergyImpactColor(definition.energyEffects().impactColor());
			level.addFreshEntity(bullet);
		}
		// Stores the center direction, not any single pellet's sampled direction.
		this.lastShotResults.put(shotKey(player, stack), new ShotResult(centerDirection, tracerVisible));
		// Ammo drops once per trigger pull regardless of pellet count; the policy decides the
		// resulting count.
		this.setAmmoLeft(stack, GunPlayerModePolicy.ammoAfterShot(available, this.getAmmoCapacity(stack)));
		// Mechanically cycled guns update chamber and cycle state after each shot.
		if(mechanicalCycle) PerRoundReloadTransaction.afterShot(stack, definition);
		FireMode mode = GunData.mode(stack);
		// AUTO and BURST use the fire cooldown and other modes the shot cooldown, both with the
		// same millisecond value.
		if(mode == FireMode.AUTO || mode == FireMode.BURST) GunCooldowns.addFireCooldownMs(player, stack, definition.shotCooldownMs());
		else GunCooldowns.addShotCooldownMs(player, stack, definition.shotCooldownMs());
		return true;
	}
	/**
	 * Resolves ballistics for whatever ammo type is currently loaded in the stack.
	 */
	public ResolvedBallisticProfile resolveBallistics(ItemStack stack,
			GunDefinition definition, float charge) {
		return this.resolveBallistics(stack, definition, AmmoContentRegistry.get(GunData.loadedAmmoType(stack)), charge);
	}

	private ResolvedBallisticProfile resolveBallistics(ItemStack stack,
			GunDefinition definition, AmmoDefinition ammunition, float charge) {
		// Stack properties are read through the lambda so per-gun float properties can replace
		// definition values, with the given fallback when absent.
		return ResolvedBallisticProfile.resolve(definition, ammunition, charge,
				(key, fallback) -> this.property(stack, key, fallback));
	}

	/**
	 * Removes as it reads, so each shot's result can be taken at most once. A null player or an
	 * absent entry yields null.
	 */
	public ShotResult consumeLastShotResult(ServerPlayer player, ItemStack stack) {
		return player == null ? null : this.lastShotResults.remove(shotKey(player, stack));
	}

	private static ShotKey shotKey(ServerPlayer player, ItemStack stack) {
		String identity = GunData.identityId(stack);
		// Stacks without an identity id all map to "" for the same player, so their results share
		// one slot.
		return new ShotKey(player.getUUID(), identity == null ? "" : identity);
	}

	private record ShotKey(UUID playerId, String gunIdentity) {
	}

	public record ShotResult(Vec3 direction, boolean tracerVisible) {
	}
	@Override
	public FireMode cycleFireMode(ItemStack stack) {
		GunDefinition definition = this.definition(stack);
		// Without a definition the current mode is returned unchanged.
		return definition == null ? this.getFireMode(stack) : GunData.cycleMode(stack, definition);
	}
	/**
	 * Picks the first matching module override in a fixed order, then the definition's default;
	 * BURST counts as automatic. A last round while aiming tries fire_last_ads_sound,
	 * fire_last_sound, then fire_sound. A non-last automatic shot while aiming tries
	 * fire_auto_ads_sound, fire_auto_sound, fire_ads_sound, then fire_sound.
	 */
	public static ResourceLocation fireSound(ItemStack stack, GunDefinition definition, boolean lastRound, boolean aiming) {
		ResourceLocation override = null;
		FireMode mode = GunData.mode(stack);
		boolean automatic = mode == FireMode.AUTO || mode == FireMode.BURST;
		if(lastRound && aiming) override = soundOverride(stack, definition, "fire_last_ads_sound");
		if(override == null && lastRound) override = soundOverride(stack, definition, "fire_last_sound");
		if(override == null && !lastRound && automatic && aiming) override = soundOverride(stack, definition, "fire_auto_ads_sound");
		if(override == null && !lastRound && automatic) override = soundOverride(stack, definition, "fire_auto_sound");
		if(override == null && !lastRound && aiming) override = soundOverride(stack, definition, "fire_ads_sound");
		if(override == null) override = soundOverride(stack, definition, "fire_sound");
		return override == null ? definition.soundEvents().fire(lastRound, aiming, automatic) : override;
	}
	public static ResourceLocation fireInterruptSound(ItemStack stack, GunDefinition definition) {
		ResourceLocation override = soundOverride(stack, definition, "fire_interrupt_sound");
		return override == null ? definition.soundEvents().fireInterrupt() : override;
	}
	private static ResourceLocation dryFireSound(ItemStack stack, GunDefinition definition, boolean aiming) {
		// The aiming key is tried only while aiming, then the plain dry fire key, then the
		// definition.
		ResourceLocation override = aiming ? soundOverride(stack, definition, "dry_fire_ads_sound") : null;
		if(override == null) override = soundOverride(stack, definition, "dry_fire_sound");
		return override == null ? definition.soundEvents().dryFire(aiming) : override;
	}
	/**
	 * Walks installed modules in the order stored on the stack. Ids absent from the definition's
	 * module tree, blank values and unparseable values are skipped, and the first parseable sound
	 * wins.
	 */
	private static ResourceLocation soundOverride(ItemStack stack, GunDefinition definition, String key) {
		if(definition == null || key == null) return null;
		for(ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
			GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
			if(module == null) continue;
			String value = module.states().get(key);
			if(value == null || value.isBlank()) continue;
			ResourceLocation sound = ResourceLocation.tryParse(value);
			if(sound != null) return sound;
		}
		return null;
	}
}
