/*
 * Draws glTF meshes whose triangles blend across more than one joint. Each call picks one of three
 * paths: a prepared GPU renderer, a per-mesh GPU path that uploads a bone palette into a uniform
 * block, or CPU skinning into vanilla entity buffers. The set of deforming node names is found
 * once per model and cached. GPU meshes, shader locations and the shared uniform buffer live in
 * static caches that clear() releases; they are also dropped whenever shader-pack use toggles. The
 * GPU path reads the depth, culling, array-buffer and uniform-buffer state it changes first, then
 * restores it in finally blocks.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.DeformableModuleRenderer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.GltfModelCache.BakedGltfModel;
import com.selrinia.gwo.client.GltfModelCache.NodeMesh;
import com.selrinia.gwo.client.GltfModelCache.Skin;
import com.selrinia.gwo.client.GltfModelCache.Triangle;
import com.selrinia.gwo.client.GltfModelCache.Vertex;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunVisualState;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.mixin.VertexBufferAccessor;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.slf4j.Logger;

/**
 * Draws the supported linear-blend mesh-node skins on the GPU.  Skinned
 * primitives are regrouped into node-local meshes; every joint carries the
 * complete skin matrix including its inverse bind matrix. Unsupported skins
 * are decoded through CPU geometry.
 */
public final class WeightedGltfMeshRenderer {

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * GPU meshes per model, keyed by instance identity; upload builds them on the first GPU draw
	 * and clear() closes them.
	 */
	private static final Map<BakedGltfModel, List<Mesh>> CACHE = new IdentityHashMap<>();
	/**
	 * Names of deforming node meshes per model instance, filled lazily by deformingMeshes.
	 */
	private static final Map<BakedGltfModel, Set<String>> DEFORMING =
			Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Staging area for one mesh's joint palette: 256 joints times 32 floats (skin matrix, then
	 * normal matrix), which is 32768 bytes. This matches the uniform buffer size and the 256-slot
	 * limit in upload.
	 */
	private static final FloatBuffer PALETTE =
			BufferUtils.createFloatBuffer(256 * 32);
	/**
	 * Cached attribute, uniform and block locations by name for each GL program; negative results
	 * are cached too, so a missing input is queried only once per program.
	 */
	private static final Map<Integer, Map<String, Integer>> LOCATIONS = new HashMap<>();
	/**
	 * Shared uniform buffer for the bone palette; 0 means it has not been created yet.
	 */
	private static int ubo;
	/**
	 * Shader-pack state the caches were built under; a change triggers clear().
	 */
	private static boolean irisLayout;


	private WeightedGltfMeshRenderer() {}

	/**
	 * Releases every cached GPU resource and location. GL deletions must run on the render thread,
	 * so calls from any other thread are queued there and return at once.
	 */
	public static void clear() {
		if (!RenderSystem.isOnRenderThread()) {
			RenderSystem.recordRenderCall(WeightedGltfMeshRenderer::clear);
			return;
		}
		CACHE.values().forEach(list -> list.forEach(Mesh::close));
		CACHE.clear();
		PreparedWeightedRenderer.clear();
		DEFORMING.clear();
		LOCATIONS.clear();
		if (ubo != 0) GL15.glDeleteBuffers(ubo);
		ubo = 0;
	}

	/**
	 * True when at least one deforming mesh of the model is not marked transparent, so an opaque
	 * pass has something to draw.
	 */
	public static boolean hasOpaque(GunRenderContext ctx) {
		for (String nodeName : deformingMeshes(ctx.model()))
			if (!ctx.visualState().transparent(nodeName, nodeName)) return true;
		return false;
	}

	/**
	 * Draws the model's non-transparent deforming meshes as one entry built from the given
	 * material; returns true without drawing when every deforming mesh is transparent.
	 */
	public static boolean renderOpaque(GunRenderContext ctx,
			GltfRenderMaterial material, Predicate<String> hiddenBone) {
		Set<String> meshes = new HashSet<>(deformingMeshes(ctx.model()));
		meshes.removeIf(name -> ctx.visualState().transparent(name, name));
		if (meshes.isEmpty()) return true;
		GunVisualState.TransparentEntry entry =
				new GunVisualState.TransparentEntry(
						List.of(), material, material.forShaderPack(false),
						Set.copyOf(meshes), true);
		return render(ctx, entry, hiddenBone);
	}

	/**
	 * Computed once per model instance and cached; the set holds the node names for which
	 * deforms(NodeMesh) is true.
	 */
	public static Set<String> deformingMeshes(BakedGltfModel model) {
		return DEFORMING.computeIfAbsent(model, value -> value.nodeMeshes().stream()
				.filter(WeightedGltfMeshRenderer::deforms)
				.map(GltfModelCache.NodeMesh::nodeName)
				.collect(Collectors.toUnmodifiableSet()));
	}

	/**
	 * Meshes are selected by entry.matches and joints are posed by the context's pose sampler; the
	 * mesh name is ignored when testing hidden bones.
	 */
	public static boolean render(GunRenderContext context,
			GunVisualState.TransparentEntry entry, Predicate<String> hiddenBone) {
		return renderMeshes(context.model(), context,
				entry.material(true),
				context.texture(),
				name -> entry.matches(name, name),
				context.poseSampler()::global,
				(bone, mesh) -> hiddenBone.test(bone),
				BufferedGltfModelRenderer.renderPass() == GwoRenderPass.MODIFY_SCREEN);
	}

	public static boolean renderMeshes(BakedGltfModel model,
			GunRenderContext context, GltfRenderMaterial authored,
			ResourceLocation texture, Predicate<String> selected,
			Function<String, Matrix4f> globalPose,
			BiPredicate<String, String> hiddenBone, boolean modifyScreen) {
		return renderMeshesInternal(model, context, authored, texture, selected,
				globalPose, hiddenBone, modifyScreen);
	}

	/**
	 * Tries in order: return early if nothing selected deforms, then the prepared GPU renderer,
	 * then per-mesh GPU skinning. It falls back to CPU skinning when no shader resolves, when a
	 * skinning attribute, uniform or the bone block is missing, or when upload rejects the model.
	 */
	private static boolean renderMeshesInternal(BakedGltfModel model,
			GunRenderContext context, GltfRenderMaterial authored,
			ResourceLocation texture, Predicate<String> selected,
			Function<String, Matrix4f> globalPose,
			BiPredicate<String, String> hiddenBone, boolean modifyScreen) {
		if (deformingMeshes(model).stream().noneMatch(selected))
			return true; // no selected mesh deforms; nothing to draw here
		boolean iris = IrisCompat.isShaderPackInUse();
		// Cached meshes, locations and buffers depend on the shader layout, so switching
		// shader-pack use discards them before anything is drawn.
		if (irisLayout != iris) {
			clear();
			irisLayout = iris;
		}
		// modifyScreen takes precedence over first-person, which takes precedence over GUI;
		// anything else draws as a world item.
		GwoRenderPass pass = modifyScreen ? GwoRenderPass.MODIFY_SCREEN
				: context.firstPerson() ? GwoRenderPass.FIRST_PERSON
				: context.displayContext() == ItemDisplayContext.GUI
						? GwoRenderPass.GUI_ITEM : GwoRenderPass.WORLD_ITEM;
		GltfRenderMaterial material = PbrBindingPolicy.route(authored, iris);
		ShaderInstance shader = GltfShaderResolver.resolve(material, pass, iris);
		if (shader == null)
			return renderCpu(model, context, material, texture, selected, globalPose, hiddenBone);
		int program = shader.getId();
		if (PreparedWeightedRenderer.render(model, context, material, texture, selected, globalPose,
				hiddenBone, pass, iris, shader))
			return true;
		int joints = location(program, "GwoSkinJoints", true);
		int weights = location(program, "GwoSkinWeights", true);
		int enableLocation = location(program, "GwoUseSkinning", false);
		// glGetUniformBlockIndex reports a missing block as GL_INVALID_INDEX, with all bits set,
		// which reads as -1 in a Java int.
		int blockLocation = LOCATIONS.computeIfAbsent(program, ignored -> new HashMap<>())
				.computeIfAbsent("block",
						ignored -> GL31.glGetUniformBlockIndex(program, "GwoBoneUBO")).intValue();
		if (joints < 0 || weights < 0 || enableLocation < 0 || blockLocation == -1)
			return renderCpu(model, context, material, texture, selected, globalPose, hiddenBone);
		// computeIfAbsent stores nothing when upload returns null, so the cache only ever holds
		// accepted models.
		List<Mesh> meshes = CACHE.computeIfAbsent(model, WeightedGltfMeshRenderer::upload);
		if (meshes == null) return renderCpu(model, context, material, texture, selected, globalPose, hiddenBone);
		BufferedGltfModelRenderer.invalidateBatchAdjacency();
		// Slot 7's indexed binding and the generic uniform and array buffer bindings are saved
		// here and restored in the outer finally.
		int previousBufferBase =
				GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 7);
		int previousBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
		int previousArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		RenderType renderType = material.transparent()
				? RenderType.entityTranslucent(texture)
				: RenderType.entityCutout(texture);
		// Cull, depth mask and depth test are captured before the render type and the material
		// overrides change them.
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);

		renderType.setupRenderState();
		RenderSystem.depthMask(material.depthWrite());
		if (material.depthTest())
			RenderSystem.enableDepthTest();
		else
			RenderSystem.disableDepthTest();
		if (material.doubleSided()) RenderSystem.disableCull();
		try {
			if (PbrBindingPolicy.usesShaderPackMaterial(pass, iris))
				PbrTextureBinder.bindTrackedMaterial(material, texture);
			else
				for (int textureUnit : new int[]{0, 1, 3, 4, 5, 6})
					RenderSystem.setShaderTexture(textureUnit,
							material.textureOrDefault(textureUnit, texture));
			// Created lazily at 32768 bytes, so a palette of up to 256 joints fits at offset 0.
			if (ubo == 0) {
				ubo = GL15.glGenBuffers();
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
				GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 32768, GL15.GL_STREAM_DRAW);
			}
			// Rebind the bone block to the private slot 7 immediately before use.
			GL31.glUniformBlockBinding(program, blockLocation, 7);
			GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, ubo);

			for (Mesh mesh : meshes) {
				// Each mesh rebuilds and re-uploads the palette, because the slots index that
				// mesh's own compact joint list.
				if (!selected.test(mesh.name)) continue;
				PALETTE.clear();
				boolean anyVisible = false;
				// mesh.joints maps palette slot to skin joint index, so the n-th joint written
				// here fills the slot the weight buffer's joint indices refer to.
				for (int local : mesh.joints) {
					String nodeName = mesh.skin.joints().get(local);
					boolean visible = !hiddenBone.test(nodeName, mesh.name);
					anyVisible |= visible;
					Matrix4f world = globalPose.apply(nodeName);
					// Full skin matrix: the current pose stack, then the joint's global pose, then
					// its inverse bind matrix.
					Matrix4f matrix = new Matrix4f(context.poseStack().last().pose())
							.mul(world).mul(mesh.skin.inverseBindMatrices().get(local));
					// A near-singular matrix, such as a joint scaled to zero, gets identity
					// instead of an inverse for its normals.
					Matrix4f normal = Math.abs(matrix.determinant()) > 1.0e-12F
							? new Matrix4f(matrix).invert().transpose() : new Matrix4f();
					// JOML names elements column first, so m03, m13 and m23 are the bottom row and
					// m30 to m32 are the translation column. These slots carry the two halves of
					// packed light and a visibility flag; for example, light 0x00F000F0 gives m30
					// = 240 and m31 = 240.
					normal.m03(0f).m13(0f).m23(0f)
							.m30(context.packedLight() & 0xFFFF)
							.m31((context.packedLight() >>> 16) & 0xFFFF)
							.m32(visible ? 1f : 0f).m33(0f);
					// Each joint takes 32 floats: the skin matrix at start and the normal matrix
					// at start + 16.
					int start = PALETTE.position();
					matrix.get(start, PALETTE);
					normal.get(start + 16, PALETTE);
					PALETTE.position(start + 32);
				}
				// When every joint of the mesh is hidden, the draw is skipped and the staged
				// palette is discarded.
				if (!anyVisible) continue;
				PALETTE.flip();
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, PALETTE);
				// Binding the vertex buffer also binds its vertex array, so the two skinning
				// attributes set below are recorded there and read from the separate weight
				// buffer.
				mesh.vertices.bind();
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.weights);
				GL20.glEnableVertexAttribArray(joints);
				GL20.glEnableVertexAttribArray(weights);
				// Stride is 32 bytes per vertex: four palette slots as floats, then four weights
				// at byte 16, matching the layout written in upload.
				GL20.glVertexAttribPointer(joints, 4, GL11.GL_FLOAT, false, 32, 0L);
				GL20.glVertexAttribPointer(weights, 4, GL11.GL_FLOAT, false, 32, 16L);
				IrisTransparentBlendState.Scope blendScope = null;
				try {
					VertexBufferAccessor accessor = (VertexBufferAccessor) mesh.vertices;
					// During a shader-pack shadow pass the shadow projection replaces the regular
					// one.
					Matrix4f projection = RenderSystem.getProjectionMatrix();
					if (IrisCompat.isRenderingShadowPass())
						projection = IrisCompat.shadowProjectionMatrix(projection);
					shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES,
							RenderSystem.getModelViewMatrix(), projection,
							Minecraft.getInstance().getWindow());
					shader.apply();
				// setInt skips any uniform the program lacks; these calls fix the bone base at 0
				// and turn the transform override on for this draw only.
				setInt(program, "GwoUseWeaponRoot", 0);
				setInt(program, "GwoBoneBase", 0);
				setInt(program, "GwoUseInstanceBoneSlot", 0);
				setInt(program, "GwoDoTransformOverride", 1);
					GL20.glUniform1i(enableLocation, 1);
					GltfMaterialUniformUploader.upload(shader, material, 1f, false);
					if (PbrBindingPolicy.usesExtendedTargets(
							pass, iris, IrisCompat.isRenderingShadowPass()))
						IrisExtendRT.setUpDrawBuffers();
					// A transparent blend with neutral PBR textures is tried first; otherwise an
					// emission-only blend scope applies when extended targets are in use.
					if (PbrBindingPolicy.usesTransparentBlend(material, pass, iris, IrisCompat.isRenderingShadowPass())
							&& TransparencyPolicy.usesNeutralIrisPbr(true,
							material.opticalSurface())) {
						// Bind neutral PBR textures before the transparent blend.
						IrisCompat.bindNeutralPbrTextures();
						blendScope = IrisTransparentBlendState.begin(context.firstPerson());
					}
					if (blendScope == null && PbrBindingPolicy.usesExtendedTargets(
							pass, iris, IrisCompat.isRenderingShadowPass()))
						blendScope = IrisTransparentBlendState.beginEmissionOnly(
								material.transparent());
					GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.count,
							accessor.gwo$getIndexType().asGLType, 0L);
				} finally {
					// The skinning switches are reset and the attributes disabled even if the draw
					// throws, so later draws with this program are not skinned.
					if (blendScope != null) blendScope.close();
					GL20.glUniform1i(enableLocation, 0);
					setInt(program, "GwoDoTransformOverride", 0);
					shader.clear();
					GL20.glDisableVertexAttribArray(joints);
					GL20.glDisableVertexAttribArray(weights);
				}
			}
		} finally {
			// Runs whether or not any mesh was drawn, restoring the saved depth, cull and buffer
			// bindings.
			VertexBuffer.unbind();
			renderType.clearRenderState();
			RenderSystem.depthMask(depthMask);
			if (depthTest) RenderSystem.enableDepthTest();
			else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull();
			else RenderSystem.disableCull();
			GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 7, previousBufferBase);
			GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, previousBuffer);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArray);
			BufferedGltfModelRenderer.invalidateBatchAdjacency();
		}
		return true;
	}

	private static boolean renderCpu(BakedGltfModel model, GunRenderContext context,
			GltfRenderMaterial material, ResourceLocation texture,
			Predicate<String> selected, Function<String, Matrix4f> globalPose,
			BiPredicate<String, String> hiddenBone) {
		return renderCpuInternal(model, context, material, texture, selected, globalPose, hiddenBone);
	}

	/**
	 * Skins each selected deforming mesh on the CPU into the entity vertex consumer, dropping any
	 * triangle touched by a hidden joint.
	 */
	private static boolean renderCpuInternal(BakedGltfModel model,
			GunRenderContext context, GltfRenderMaterial material,
			ResourceLocation texture, Predicate<String> selected,
			Function<String, Matrix4f> globalPose,
			BiPredicate<String, String> hiddenBone) {
		// Double-sided opaque materials use the no-cull cutout type; translucent materials always
		// use entityTranslucent.
		RenderType type = material.transparent()
				? RenderType.entityTranslucent(texture)
				: material.doubleSided()
						? RenderType.entityCutoutNoCull(texture)
						: RenderType.entityCutout(texture);
		BufferedGltfModelRenderer.invalidateBatchAdjacency();
		VertexConsumer vertices = context.buffers().getBuffer(type);
		for (NodeMesh mesh : model.nodeMeshes()) {
			if (!deforms(mesh) || !selected.test(mesh.nodeName())) continue;
			Skin skin = model.skin(mesh.skinIndex());
			if (skin == null) continue;
			// These joint matrices omit the pose stack; emit applies it from poseStack().last().
			Matrix4f[] matrices = new Matrix4f[skin.joints().size()];
			boolean[] joints = new boolean[matrices.length];
			for (int i = 0; i < matrices.length; i++) {
				String nodeName = skin.joints().get(i);
				matrices[i] = new Matrix4f(globalPose.apply(nodeName))
						.mul(skin.inverseBindMatrices().get(i));
				joints[i] = hiddenBone.test(nodeName, mesh.nodeName());
			}
			// Identity cache, so a Vertex shared by several triangles is skinned only once.
			Map<Vertex, Vertex> cache = new IdentityHashMap<>();
			// Alpha is scaled to a byte; for example, 0.5 becomes round(127.5) = 128.
			int alpha = Math.round(material.alpha() * 255F);
			for (GltfModelCache.Triangle triangle : mesh.triangles()) {
				if (hidden(triangle.a(), joints) || hidden(triangle.b(), joints)
						|| hidden(triangle.c(), joints)) continue;
				// Entity render types draw quads, so the third corner is sent twice to turn each
				// triangle into a degenerate quad.
				for (Vertex source : List.of(triangle.a(), triangle.b(), triangle.c(),
						triangle.c())) {
					Vertex vertex = cache.computeIfAbsent(source,
							value -> DeformableModuleRenderer.skin(value, matrices));
					GltfCpuTriangleRenderer.emit(vertices, context.poseStack().last(), vertex,
							context.packedLight(), context.packedOverlay(), 255, 255, 255, alpha);
				}
			}
		}
		// When buffers is a BufferSource, this type's batch is flushed immediately.
		if (context.buffers() instanceof MultiBufferSource.BufferSource buffered)
			buffered.endBatch(type);
		BufferedGltfModelRenderer.invalidateBatchAdjacency();
		return true;
	}

	/**
	 * A vertex is hidden when any slot with positive weight names an in-range hidden joint; zero
	 * weights and out-of-range indices are ignored.
	 */
	private static boolean hidden(Vertex vertex, boolean[] joints) {
		for (int slot = 0; slot < vertex.weights().length; slot++) {
			int joint = vertex.joints()[slot];
			if (vertex.weights()[slot] > 0F && joint >= 0 && joint < joints.length
					&& joints[joint]) return true;
		}
		return false;
	}

	/**
	 * A mesh deforms when it has a skin and some triangle either has a corner blended across
	 * joints or has corners bound to different single joints. For example, corners rigid to joints
	 * 3, 3, 3 leave the triangle rigid, while 3, 3, 5 make the mesh deform.
	 */
	public static boolean deforms(NodeMesh mesh) {
		if (mesh.skinIndex() < 0) return false;
		for (Triangle triangle : mesh.triangles()) {
			int a = rigidJoint(triangle.a());
			int b = rigidJoint(triangle.b());
			int c = rigidJoint(triangle.c());
			if (a == -2 || b == -2 || c == -2 || a != b || b != c) return true;
		}
		return false;
	}

	/**
	 * Returns the single joint carrying all positive weight, -1 when no weight is positive, or -2
	 * when two distinct joints carry weight. For example, weights 0.5 and 0.5 both on joint 2
	 * return 2.
	 */
	private static int rigidJoint(Vertex vertex) {
		int result = -1;
		for (int i = 0; i < vertex.weights().length; i++) {
			if (vertex.weights()[i] <= 0F) continue;
			if (result >= 0 && result != vertex.joints()[i]) return -2;
			result = vertex.joints()[i];
		}
		return result;
	}

	public static boolean deforms(BakedGltfModel model, String nodeName) {
		return deformingMeshes(model).contains(nodeName);
	}

	/**
	 * Looks up an attribute or uniform location only once per program and name.
	 */
	private static int location(int program, String name, boolean attribute) {
		return LOCATIONS.computeIfAbsent(program, ignored -> new HashMap<>())
				.computeIfAbsent(name, ignored -> attribute
						? GL20.glGetAttribLocation(program, name)
						: GL20.glGetUniformLocation(program, name)).intValue();
	}

	private static void setInt(int program, String name, int value) {
		int location = location(program, name, false);
		if (location >= 0) GL20.glUniform1i(location, value);
	}

	/**
	 * Builds one GPU mesh per deforming node mesh: a compact joint palette, a non-indexed entity
	 * vertex buffer with three corners per triangle, and a parallel weight buffer. If any mesh
	 * needs more than 256 palette slots, it closes the meshes made so far and returns null.
	 */
	private static List<Mesh> upload(BakedGltfModel model) {
		List<Mesh> meshes = new ArrayList<>();
		for (NodeMesh source : model.nodeMeshes()) {
			if (!deforms(source)) continue;
			Skin skin = model.skin(source.skinIndex());
			// Maps skin joint index to compact slot in first-seen order. computeIfAbsent with
			// palette.size() hands out 0, 1, 2 and so on, so keySet order equals slot order.
			LinkedHashMap<Integer, Integer> palette = new LinkedHashMap<>();
			for (Triangle triangle : source.triangles())
				for (Vertex vertex : List.of(triangle.a(), triangle.b(), triangle.c()))
					for (int slot = 0; slot < 4; slot++)
						if (vertex.weights()[slot] > 0F)
							palette.computeIfAbsent(vertex.joints()[slot], ignored -> palette.size());
			if (palette.size() > 256) {
				meshes.forEach(Mesh::close);
				return null; // larger skeletons retain CPU skinning
			}
			// One vertex per corner; for example, 100 triangles give 300 vertices and 2400 weight
			// floats.
			int count = source.triangles().size() * 3;
			FloatBuffer weights = BufferUtils.createFloatBuffer(count * 8);
			VertexBuffer vertices = new VertexBuffer(VertexBuffer.Usage.STATIC);
			try (ByteBufferBuilder builderData = new ByteBufferBuilder(
					count * DefaultVertexFormat.NEW_ENTITY.getVertexSize())) {
				BufferBuilder builder = new BufferBuilder(builderData,
						VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
				for (Triangle triangle : source.triangles())
					for (Vertex vertex : List.of(triangle.a(), triangle.b(), triangle.c())) {
						// Light and overlay are stored as zero; lighting reaches the shader
						// through the palette's normal matrix instead.
						builder.addVertex(vertex.position().x, vertex.position().y,
										vertex.position().z)
								.setColor(255, 255, 255, 255)
								.setUv(vertex.uv().x, vertex.uv().y)
								.setOverlay(0)
								.setLight(0)
								.setNormal(vertex.normal().x, vertex.normal().y,
										vertex.normal().z);
						// A slot whose joint never got a palette entry falls back to slot 0; this
						// only happens when the slot's weight is not positive.
						for (int slot = 0; slot < 4; slot++)
							weights.put(palette.getOrDefault(vertex.joints()[slot], 0));
						for (int slot = 0; slot < 4; slot++)
							weights.put(vertex.weights()[slot]);
					}
				vertices.bind();
				vertices.upload(builder.buildOrThrow());
				VertexBuffer.unbind();
			}
			weights.flip();
			// The previous array buffer binding is restored after the weight buffer is filled.
			int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
			int weightBuffer = GL15.glGenBuffers();
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightBuffer);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, weights, GL15.GL_STATIC_DRAW);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
			meshes.add(new Mesh(source.nodeName(), skin,
					palette.keySet().stream().mapToInt(Integer::intValue).toArray(),
					vertices, weightBuffer, count));
		}
		return List.copyOf(meshes);
	}

	/**
	 * joints maps palette slot to skin joint index, weights is the GL name of the weight buffer,
	 * and count is the number of corners drawn.
	 */
	private record Mesh(String name, Skin skin, int[] joints, VertexBuffer vertices,
						int weights, int count) {

		/**
		 * Frees both GL buffers; this must run on the render thread, as clear() ensures.
		 */
		void close() {
			vertices.close();
			GL15.glDeleteBuffers(weights);
		}
	}
}
