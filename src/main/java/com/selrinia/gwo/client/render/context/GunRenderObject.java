/*
 * Holds everything needed to draw one gun with its assembled modules, prepared once and then only
 * read. The cache calls build with a definition, module snapshot, baked model and fallback
 * texture. build derives the material, module render plan, visual state and slot visibility, and
 * wraps them in a modular model. The constructor then compiles the first-person context, weapon
 * scene and direct frame plan from those parts. A missing definition or model yields one shared
 * EMPTY instance, and null parts are swapped for their EMPTY counterparts.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.direct.CompiledWeaponScene;
import com.selrinia.gwo.client.render.direct.DirectFramePlan;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable render object for one gun model + assembled module graph, keyed in
 * the cache by its render identity.
 */
public final class GunRenderObject {
	/**
	 * Blank root and no units; used wherever a null snapshot arrives, so signature() and
	 * occupiedSlots() can be called without null checks.
	 */
	private static final ClientModuleTreeCache.Snapshot EMPTY_SNAPSHOT = ClientModuleTreeCache.Snapshot.of("", List.of());
	/**
	 * All strings blank and reload version 0; also what the constructor substitutes for a null
	 * identity.
	 */
	public static final RenderObjectIdentity EMPTY_IDENTITY = new RenderObjectIdentity("", "", "", 0L, "", "");
	/**
	 * Declared after the two constants it uses, since static fields initialise in textual order.
	 * Its definition, model, texture and material are null, so callers holding EMPTY must not
	 * assume those getters return values.
	 */
	private static final GunRenderObject EMPTY = new GunRenderObject(null, null, null, EMPTY_IDENTITY,
			ModularRenderModel.EMPTY, ModuleRenderPlan.EMPTY, EMPTY_SNAPSHOT, null, GunVisualState.EMPTY, GunSlotVisibilityState.EMPTY);

	private final GunDefinition definition;
	private final GltfModelCache.BakedGltfModel model;
	private final ResourceLocation fallbackTexture;
	private final RenderObjectIdentity identity;
	private final ModularRenderModel modularModel;
	/**
	 * Taken from modularModel.compiledModel(), so it always belongs to the same modular model this
	 * object exposes.
	 */
	private final CompiledGltfRenderModel gunModel;
	private final ModuleRenderPlan moduleRenderPlan;
	private final ClientModuleTreeCache.Snapshot moduleSnapshot;
	private final GltfRenderMaterial material;
	private final GunVisualState visualState;
	private final GunSlotVisibilityState slotVisibilityState;
	private final FirstPersonGunRenderContext firstPersonGunContext;
	private final CompiledWeaponScene compiledWeaponScene;
	private final DirectFramePlan directFramePlan;
	/**
	 * Created per instance, and render objects are reused from the cache across frames, so
	 * whatever it holds is shared by every render that gets this same object.
	 */
	private final MagazineVisibilityFrameCache magazineVisibility = new MagazineVisibilityFrameCache();

	MagazineVisibilityFrameCache magazineVisibility() {
		return magazineVisibility;
	}

	private GunRenderObject(
			GunDefinition definition,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			RenderObjectIdentity identity,
			ModularRenderModel modularModel,
			ModuleRenderPlan moduleRenderPlan,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfRenderMaterial material,
			GunVisualState visualState,
			GunSlotVisibilityState slotVisibilityState) {
		this.definition = definition;
		this.model = model;
		this.fallbackTexture = fallbackTexture;
		// Null arguments are normalised first, because the compile steps below read these fields
		// rather than the raw parameters.
		this.identity = identity == null ? EMPTY_IDENTITY : identity;
		this.modularModel = modularModel == null ? ModularRenderModel.EMPTY : modularModel;
		this.gunModel = this.modularModel.compiledModel();
		this.moduleRenderPlan = moduleRenderPlan == null ? ModuleRenderPlan.EMPTY : moduleRenderPlan;
		this.moduleSnapshot = moduleSnapshot == null ? EMPTY_SNAPSHOT : moduleSnapshot;
		this.material = material;
		this.visualState = visualState == null ? GunVisualState.EMPTY : visualState;
		this.slotVisibilityState = slotVisibilityState == null ? GunSlotVisibilityState.EMPTY : slotVisibilityState;
		// Order matters: the weapon scene is compiled from the identity, the modular model and the
		// plan's render nodes, and the frame plan is then compiled from that scene plus the
		// snapshot's occupied slots.
		this.firstPersonGunContext = new FirstPersonGunRenderContext(this.modularModel, this.moduleRenderPlan, this.moduleSnapshot, this.visualState, this.slotVisibilityState, this.identity);
		this.compiledWeaponScene = CompiledWeaponScene.compile(this.identity, this.modularModel, this.moduleRenderPlan.renderNodes());
		this.directFramePlan = DirectFramePlan.compile(this.compiledWeaponScene, this.moduleRenderPlan, this.moduleSnapshot.occupiedSlots());
	}

	static GunRenderObject empty() {
		return EMPTY;
	}

	/**
	 * Builds without the cache. It uses an identity with a blank item identity and shader state
	 * and reload version 0, so it never matches identities that the cache creates after a reload.
	 */
	static GunRenderObject build(
			GunDefinition definition,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			String armProfileKey) {
		ClientModuleTreeCache.Snapshot snapshot = moduleSnapshot == null ? EMPTY_SNAPSHOT : moduleSnapshot;
		return build(definition, snapshot, model, fallbackTexture, armProfileKey,
				new RenderObjectIdentity(gunId(definition, snapshot), snapshot.signature(), "", 0L, armProfileKey, ""));
	}

	static GunRenderObject build(
			GunDefinition definition,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			String armProfileKey,
			RenderObjectIdentity identity) {
		// Returns the shared placeholder and ignores the snapshot and texture, so no module plan
		// is fetched.
		if (definition == null || model == null) {
			return EMPTY;
		}
		ClientModuleTreeCache.Snapshot snapshot = moduleSnapshot == null ? EMPTY_SNAPSHOT : moduleSnapshot;
		// One material instance is passed to the visual state, the modular model and the stored
		// field, so all of them describe the same surface.
		GltfRenderMaterial material = material(definition, fallbackTexture);
		ModuleRenderPlan moduleRenderPlan = ModuleRenderPlanCache.get(definition, snapshot, fallbackTexture);
		GunVisualState visualState = GunVisualState.of(definition, material, model);
		// Visibility combines the definition's per-bone rules with the slots the snapshot says are
		// occupied.
		GunSlotVisibilityState slotVisibilityState = GunSlotVisibilityState.of(definition.gunBoneVisibility(), snapshot.occupiedSlots());
		ModularRenderModel modularModel = ModularRenderModel.ofGun(
				model, material, visualState, slotVisibilityState);
		return new GunRenderObject(definition, model, fallbackTexture, identity, modularModel, moduleRenderPlan, snapshot,
				material, visualState, slotVisibilityState);
	}

	/**
	 * Same mapping as GunRenderMaterialResolver.fromDefinition: the given texture as base map,
	 * then the definition's glTF maps and factors.
	 */
	static GltfRenderMaterial material(GunDefinition definition, ResourceLocation texture) {
		return new GltfRenderMaterial(
				texture,
				definition.gltfNormalTexture(),
				definition.gltfSpecularTexture(),
				definition.gltfRoughnessTexture(),
				definition.gltfMetallicTexture(),
				definition.gltfEmissiveTexture(),
				definition.gltfSpecularStrength(),
				definition.gltfRoughnessValue(),
				definition.gltfMetallicValue(),
				definition.gltfEmissiveStrength());
	}

	public GunDefinition definition() {
		return definition;
	}

	public GltfModelCache.BakedGltfModel model() {
		return model;
	}

	public ResourceLocation fallbackTexture() {
		return fallbackTexture;
	}

	/**
	 * The arm profile is kept only inside the identity, not as its own field.
	 */
	public String armProfileKey() {
		return identity.armProfileKey();
	}

	public RenderObjectIdentity identity() {
		return identity;
	}

	public CompiledGltfRenderModel gunModel() {
		return gunModel;
	}

	public ModularRenderModel modularModel() {
		return modularModel;
	}

	public ModuleRenderPlan moduleRenderPlan() {
		return moduleRenderPlan;
	}

	public ModuleRenderGraph moduleRenderGraph() {
		return moduleRenderPlan.graph();
	}

	public ClientModuleTreeCache.Snapshot moduleSnapshot() {
		return moduleSnapshot;
	}

	public GltfRenderMaterial material() {
		return material;
	}

	public GunVisualState visualState() {
		return visualState;
	}

	public GunSlotVisibilityState slotVisibilityState() {
		return slotVisibilityState;
	}

	public FirstPersonGunRenderContext firstPersonGunContext() {
		return firstPersonGunContext;
	}

	public CompiledWeaponScene compiledWeaponScene() {
		return compiledWeaponScene;
	}

	public DirectFramePlan directFramePlan() {
		return directFramePlan;
	}

	/**
	 * Prefers the module id of the unit whose node id equals the snapshot root. For example, root
	 * "n0" with units (n1, "scope") and (n0, "rifle_a") gives "rifle_a". If there is no such unit,
	 * or its module id is blank, it falls back to the definition's glTF model location, then to
	 * "".
	 */
	static String gunId(GunDefinition definition, ClientModuleTreeCache.Snapshot snapshot) {
		if (snapshot != null && snapshot.rootNodeId() != null && !snapshot.rootNodeId().isBlank()) {
			for (ModuleTree.Unit unit : snapshot.units()) {
				if (unit != null && snapshot.rootNodeId().equals(unit.nodeId())
						&& unit.moduleId() != null && !unit.moduleId().isBlank()) {
					return unit.moduleId();
				}
			}
		}
		if (definition != null && definition.gltfModel() != null) {
			return definition.gltfModel().toString();
		}
		return "";
	}

	/**
	 * Equality over these components decides whether two builds describe the same render.
	 */
	public record RenderObjectIdentity(
			String gunId,
			String moduleSignature,
			String itemIdentity,
			long resourceReloadVersion,
			String armProfileKey,
			String shaderPackState) {
		/**
		 * Nulls become "", so a null string and a blank one compare equal.
		 */
		public RenderObjectIdentity {
			gunId = gunId == null ? "" : gunId;
			moduleSignature = moduleSignature == null ? "" : moduleSignature;
			itemIdentity = itemIdentity == null ? "" : itemIdentity;
			armProfileKey = armProfileKey == null ? "" : armProfileKey;
			shaderPackState = shaderPackState == null ? "" : shaderPackState;
		}
	}

}
