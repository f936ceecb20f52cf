/*
 * Builds a per-frame muzzle-effect snapshot for a gun render. effectiveSettings takes the gun
 * definition's base muzzle settings and lays the states of the first qualifying muzzle module over
 * them. currentMuzzlePose gets the muzzle marker's model matrix from RenderGraphMarkerResolver and
 * left-multiplies it by the gun matrix. The result is the raw pose, which muzzleLightPosition uses
 * to place the light. A copy with its scale flattened and a fixed rotation applied becomes the
 * effect pose. Every resolve overload ends in fromSnapshot, and emission turns the settings into
 * per-channel flags and alphas; the class keeps no state between calls.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.FirstPersonGunRenderContext;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 枪械渲染链中“枪口特效”的计算入口。
 *
 * <p>三段式职责</p>
 * <ul>
 *   <li>{@link JmeBonePoseSampler}：采样骨骼矩阵</li>
 *   <li>{@link MuzzleEffect#rawPose()}：动画变形枪口，用于灯光 / 坐标定位</li>
 *   <li>{@link MuzzleEffect#pose()}：压平缩放的稳定枪口，用于特效渲染</li>
 * </ul>
 *
 * <p>模块可写入 {@code muzzle_flash_override} /
 * {@code muzzle_smoke_override}，由本类优先于枪械基础模板合并。</p>
 */
public final class MuzzleEffectResolver {

    /**
     * Only static entry points; no instances.
     */
    private MuzzleEffectResolver() {}


    // ✅ 统一入口
    public static MuzzleEffect resolve(
            ItemStack stack,
            GunDefinition definition,
            JmeBonePoseSampler boneSampler,
            PoseStack poseStack
    )
    {
        // With no PoseStack the gun matrix is null, and currentMuzzlePose then returns the marker
        // matrix alone. last().pose() is the live top matrix, but it is only read:
        // currentMuzzlePose multiplies a copy, so the stack is never changed.
        Matrix4f gunPose = poseStack == null
                ? null
                : poseStack.last().pose();

        return resolve(stack, definition, boneSampler, gunPose);
    }

    /** 解析不带 render graph 上下文的枪口特效快照。 */
    public static MuzzleEffect resolve(ItemStack stack,
                                        GunDefinition definition,
                                        JmeBonePoseSampler boneSampler,
                                        Matrix4f gunMatrix)
    {
        // A null render context makes preferredMuzzleNode return null, so marker resolution gets
        // no preferred node from a module render plan.
        return resolve(stack, definition, boneSampler, null, gunMatrix);
    }

    /** 使用统一 render graph 中当前项的 marker 结果解析枪口特效。 */
    public static MuzzleEffect resolve(ItemStack stack,
                                        GunDefinition definition,
                                        JmeBonePoseSampler boneSampler,
                                        FirstPersonGunRenderContext renderContext,
                                        Matrix4f gunMatrix)
    {
        // Settings are merged from the stack's module tree on every call, so a module swap shows
        // up on the next frame.
        GunDefinition.MuzzleEffectSettings settings = effectiveSettings(stack, definition);
        Matrix4f rawPose = currentMuzzlePose(definition, boneSampler, renderContext, gunMatrix);
        return fromSnapshot(rawPose, settings);
    }

    /** 使用已捕获的设置和当前枪口姿态生成特效快照。 */
    public static MuzzleEffect resolve(ItemStack stack,
                                        GunDefinition definition,
                                        JmeBonePoseSampler boneSampler,
                                        FirstPersonGunRenderContext renderContext,
                                        Matrix4f gunMatrix,
                                        GunDefinition.MuzzleEffectSettings capturedSettings)
    {
        // The pose is recomputed, but the settings are the caller's captured ones and the stack is
        // not read. An effect therefore keeps the configuration it started with even if the
        // modules change.
        Matrix4f rawPose = currentMuzzlePose(definition, boneSampler, renderContext, gunMatrix);
        return fromSnapshot(rawPose, capturedSettings);
    }

    /** 从已捕获的原始枪口姿态构造稳定特效姿态。 */
    public static MuzzleEffect fromSnapshot(Matrix4f rawPose, GunDefinition.MuzzleEffectSettings settings)
    {
        // No marker was resolved, so there is neither an effect pose nor a raw pose; callers can
        // place neither flash nor light.
        if (rawPose == null)
        {
            return MuzzleEffect.hidden(settings, null);
        }
        // Null settings count as enabled. Disabled settings still keep rawPose, so a hidden effect
        // can still report where the muzzle is.
        if (settings != null && !settings.enabled())
        {
            return MuzzleEffect.hidden(settings, rawPose);
        }
        // The effect pose is derived from a copy of rawPose; rawPose itself is stored as given.
        return new MuzzleEffect(
                settings,
                currentEffectPose(rawPose),
                rawPose,
                true
        );
    }

    /** 合并“模块覆盖 / 枪械模板”两级枪口特效设置。 */
    public static GunDefinition.MuzzleEffectSettings effectiveSettings(ItemStack stack, GunDefinition definition)
    {
        // base is null only when the definition is null; every later fallback then uses the
        // literal defaults below.
        GunDefinition.MuzzleEffectSettings base = definition == null ? null : definition.muzzleEffect();

        // With no usable stack, or with the module tree disabled, module states are never
        // consulted and the template settings pass through unchanged.
        if (stack == null
                || stack.isEmpty()
                || definition == null
                || !definition.moduleTree().enabled())
        {
            return base;
        }

        ClientModuleTreeCache.Snapshot snapshot = ClientModuleTreeCache.get(stack);

        // Only the first muzzle unit that has an override is used, because the loop returns from
        // inside. Later matching units are ignored, so unit order decides which module wins.
        for (ModuleTree.Unit unit : snapshot.units())
        {
            // A unit qualifies if either its slot name or its type equals "muzzle", ignoring case.
            if (!"muzzle".equalsIgnoreCase(unit.slotName())
                    && !"muzzle".equalsIgnoreCase(unit.type()))
            {
                continue;
            }

            GunDefinition.ModuleDefinition module =
                    definition.moduleTree().modules().get(unit.moduleId());
            // A unit whose module id is not in the definition's module table is skipped rather
            // than failing.
            if (module == null)
            {
                continue;
            }

            Map<String, String> states = module.states();

            boolean flashOverride =
                    booleanState(states, "muzzle_flash_override", false);

            boolean smokeOverride =
                    booleanState(states, "muzzle_smoke_override", false);

            // A muzzle module with neither override flag set leaves the search going, so a later
            // muzzle unit can still supply overrides.
            if (!flashOverride && !smokeOverride)
            {
                continue;
            }

            // Each field takes the module state only when its channel's override flag is set, with
            // the base value (or a literal default) as fallback. Example: flashOverride true and
            // muzzle_flash_enabled="false" gives flameEnabled false, whatever the base says.
            boolean flameEnabled =
                    flashOverride
                            ? booleanState(
                            states,
                            "muzzle_flash_enabled",
                            base == null || base.flameEnabled()
                    )
                            : (base == null || base.flameEnabled());

            boolean smokeEnabled =
                    smokeOverride
                            ? booleanState(
                            states,
                            "muzzle_smoke_enabled",
                            base == null || base.smokeEnabled()
                    )
                            : (base == null || base.smokeEnabled());

            // resolveVisualSettings reads fields from its base without null checks, so the
            // defaults stand in when the template has no muzzle settings.
            GunDefinition.MuzzleVisualSettings visual =
                    resolveVisualSettings(
                            states,
                            base == null
                                    ? GunDefinition.MuzzleVisualSettings
                                    .defaults()
                                    : base.visual(),
                            flashOverride,
                            smokeOverride
                    );

            // enabled is recomputed from the two channels rather than copied from base. A base
            // with enabled=false but flameEnabled=true therefore merges to enabled=true once any
            // override applies.
            boolean enabled = flameEnabled || smokeEnabled;

            // Argument order must match the record. Flame counts, speed and scales follow
            // flashOverride; smoke counts, speed, scale, alpha and also spread follow
            // smokeOverride. Example: with base null and muzzle_flash_flame_particles="abc",
            // intState fails to parse and 4 is used.
            return new GunDefinition.MuzzleEffectSettings(
                    enabled,
                    flameEnabled,
                    smokeEnabled,

                    flashOverride
                            ? intState(
                            states,
                            "muzzle_flash_flame_particles",
                            base == null ? 4 : base.flameParticles()
                    )
                            : (base == null ? 4 : base.flameParticles()),

                    smokeOverride
                            ? intState(
                            states,
                            "muzzle_smoke_particles",
                            base == null ? 3 : base.smokeParticles()
                    )
                            : (base == null ? 3 : base.smokeParticles()),

                    flashOverride
                            ? floatState(
                            states,
                            "muzzle_flash_flame_speed",
                            base == null ? 0.075F : base.flameSpeed()
                    )
                            : (base == null ? 0.075F : base.flameSpeed()),

                    smokeOverride
                            ? floatState(
                            states,
                            "muzzle_smoke_speed",
                            base == null ? 0.028F : base.smokeSpeed()
                    )
                            : (base == null ? 0.028F : base.smokeSpeed()),

                    smokeOverride
                            ? floatState(
                            states,
                            "muzzle_smoke_spread",
                            base == null ? 0.018F : base.spread()
                    )
                            : (base == null ? 0.018F : base.spread()),

                    flashOverride
                            ? floatState(
                            states,
                            "muzzle_flash_scale",
                            base == null ? 2.0F : base.scale()
                    )
                            : (base == null ? 2.0F : base.scale()),

                    flashOverride
                            ? floatState(
                            states,
                            "muzzle_flash_flame_scale",
                            base == null ? 2.0F : base.flameScale()
                    )
                            : (base == null ? 2.0F : base.flameScale()),

                    smokeOverride
                            ? floatState(
                            states,
                            "muzzle_smoke_scale",
                            base == null ? 1.0F : base.smokeScale()
                    )
                            : (base == null ? 1.0F : base.smokeScale()),

                    flashOverride
                            ? floatState(
                            states,
                            "muzzle_flash_flame_alpha",
                            base == null ? 0.9F : base.flameAlpha()
                    )
                            : (base == null ? 0.9F : base.flameAlpha()),

                    smokeOverride
                            ? floatState(
                            states,
                            "muzzle_smoke_alpha",
                            base == null ? 1.0F : base.smokeAlpha()
                    )
                            : (base == null ? 1.0F : base.smokeAlpha()),

                    visual
            );
        }

        // No muzzle module carried overrides, so the result is the template itself, which may be
        // null.
        return base;
    }


    /**
     * Turns merged settings into the flags a renderer needs. Null settings mean everything on,
     * with flame alpha 0.9 and smoke alpha 1.0.
     */
    public static MuzzleEmission emission(GunDefinition.MuzzleEffectSettings settings)
    {
        boolean flame =
                settings == null || settings.hasVisibleFlame();

        // Smoke needs all four conditions. Example: smokeEnabled true but smokeParticles 0 gives
        // smoke false, and its alpha is reported as 0.
        boolean smoke =
                settings == null
                        || (settings.enabled()
                        && settings.smokeEnabled()
                        && settings.smokeParticles() > 0
                        && settings.smokeAlpha() > 0.0F);

        // The light flag mirrors the flame flag. An alpha is forced to 0 whenever its channel is
        // off, so downstream code can use it directly.
        return new MuzzleEmission(
                flame,
                smoke,
                flame,
                flame
                        ? (settings == null ? 0.9F : settings.flameAlpha())
                        : 0.0F,
                smoke
                        ? (settings == null ? 1.0F : settings.smokeAlpha())
                        : 0.0F
        );
    }


    /**
     * ✅ 灯位只用 rawPose（纯算）
     */
    public static Vector3f muzzleLightPosition(Matrix4f rawMuzzlePose)
    {
        // With no raw pose there is no light position; callers get null rather than a default
        // point.
        if (rawMuzzlePose == null)
        {
            return null;
        }

        // The offset is applied to a copy so the caller's raw pose stays unchanged.
        Matrix4f lightPose =
                new Matrix4f(rawMuzzlePose);

        // The offset is in the muzzle's local frame and is scaled by that frame: 1/16 along +Y and
        // 1/16 along -Z. With an identity raw pose the light lands at (0, 0.0625, -0.0625).
        lightPose.translate(0.0F, 0.0625F, -0.0625F);

        Vector3f position =
                lightPose.getTranslation(new Vector3f());

        // 把灯位的 X 分量归零
        position.x = 0.0F;

        // The result is a new vector in the raw pose's target space; only its Y and Z reflect the
        // muzzle.
        return position;
    }


    // =========================================================
    // pose
    // =========================================================

    private static Matrix4f muzzlePose(
            GunDefinition definition,
            JmeBonePoseSampler sampler,
            FirstPersonGunRenderContext renderContext
    )
    {
        // A null definition gives no configured bone name; resolution still runs with null.
        String configured = definition == null
                ? null : definition.skeleton().muzzleBone();
        // The render context, sampler, configured bone and preferred node all go to the marker
        // resolver. Whatever it returns is the only source of the muzzle matrix here.
        RenderGraphMarkerResolver.ResolvedMarker graphResolved =
                RenderGraphMarkerResolver.resolveIndexedModuleFirst(
                        renderContext, sampler, configured,
                        preferredMuzzleNode(renderContext, configured),
                        false
                );
        if (graphResolved != null) {
            // The model matrix is copied so the returned matrix belongs to the caller, apart from
            // the resolver's own instance.
            return new Matrix4f(graphResolved.modelMatrix());
        }

        // An unresolved marker yields null, which fromSnapshot turns into a hidden effect with no
        // raw pose.
        return null;
    }

    private static String preferredMuzzleNode(
            FirstPersonGunRenderContext renderContext,
            String configuredBoneName
    ) {
        // A preferred node is asked for only when there is a render plan and a non-blank bone name
        // to match against.
        if (renderContext == null
                || renderContext.moduleRenderPlan() == null
                || configuredBoneName == null
                || configuredBoneName.isBlank()) {
            return null;
        }
        // The plan is asked with the configured bone plus the "muzzle" and "barrel" names as
        // hints.
        return renderContext.moduleRenderPlan().preferredMarkerNode(
                configuredBoneName, "muzzle", "barrel"
        );
    }


    // =========================================================
    // current pose
    // =========================================================

    private static Matrix4f currentMuzzlePose(
            GunDefinition definition,
            JmeBonePoseSampler sampler,
            FirstPersonGunRenderContext renderContext,
            Matrix4f gunMatrix
    )
    {
        Matrix4f muzzlePose =
                muzzlePose(definition, sampler, renderContext);

        if (muzzlePose == null)
        {
            return null;
        }

        // With no gun matrix the muzzle matrix stands alone, for example when the PoseStack
        // overload got null.
        if (gunMatrix == null)
        {
            return new Matrix4f(muzzlePose);
        }

        // JOML mul multiplies on the right, giving gun × muzzle on a copy of the gun matrix.
        // Example: a gun translated to (0,0,-1) and a muzzle at (0,0,0.5) with no rotation give a
        // raw translation of (0,0,-0.5).
        return new Matrix4f(gunMatrix).mul(muzzlePose);
    }

    /**
     * ✅ 只用于特效渲染 pose（关键：压 scale + 朝向修正）
     */
    private static Matrix4f currentEffectPose(Matrix4f rawMuzzlePose)
    {
        // All later steps change this copy, so the raw pose kept in MuzzleEffect is not altered.
        Matrix4f initialPose =
                new Matrix4f(rawMuzzlePose);

        // Scale comes first: the matrix is rebuilt from translation and rotation only. Example: a
        // muzzle scaled ×3 at (1,2,3) keeps its position and orientation at scale 1, so animation
        // scale does not stretch the effect.
        normalizeEffectScale(initialPose, 1.0F);

        // The rotation must follow the rebuild, because the rebuild would otherwise discard it.
        alignGcrMuzzleEffectToPositiveX(initialPose);

        return initialPose;
    }

    private static void normalizeEffectScale(
            Matrix4f pose,
            float scale
    )
    {
        // Translation is read from the fourth column before the matrix is overwritten.
        Vector3f translation =
                pose.getTranslation(new Vector3f());

        // The unnormalized extraction tolerates scaled axes, and normalize() removes the leftover
        // scale from the quaternion. Any shear in the source matrix is lost.
        Quaternionf rotation =
                pose.getUnnormalizedRotation(
                        new Quaternionf()
                ).normalize();

        // translationRotateScale sets every element as T·R·S with a uniform scale. The max() keeps
        // the scale at least 0.001, so zero or negative input never collapses the matrix.
        pose.identity()
                .translationRotateScale(
                        translation,
                        rotation,
                        Math.max(0.001F, scale)
                );
    }

    /**
     * 将特效坐标系绕 Y 轴旋转 -90°，对齐到 +X 朝向。
     */
    private static void alignGcrMuzzleEffectToPositiveX(Matrix4f pose)
    {
        // rotate() multiplies on the right, so the turn happens in the muzzle's local frame. Under
        // a -90° Y turn the local (1,0,0) maps to (0,0,1), so geometry drawn along effect +X runs
        // along the muzzle's +Z.
        pose.rotate(
                new Quaternionf().rotationY(
                        (float) Math.toRadians(-90.0D)
                )
        );
    }


    // =========================================================
    // state
    // =========================================================

    private static boolean booleanState(
            Map<String, String> states,
            String key,
            boolean fallback
    )
    {
        // A null or blank entry uses the fallback, but any other text is parsed by
        // Boolean.parseBoolean. "yes" or "1" therefore give false, not the fallback.
        String value = states.get(key);
        return value == null || value.isBlank()
                ? fallback
                : Boolean.parseBoolean(value);
    }

    private static int intState(
            Map<String, String> states,
            String key,
            int fallback
    )
    {
        String value = states.get(key);

        if (value == null || value.isBlank())
        {
            return fallback;
        }

        try
        {
            // Integer.parseInt does not trim, so " 4" or "4.0" throw and fall back to the default.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ignored)
        {
            return fallback;
        }
    }

    private static float floatState(
            Map<String, String> states,
            String key,
            float fallback
    )
    {
        String value = states.get(key);

        if (value == null || value.isBlank())
        {
            return fallback;
        }

        try
        {
            // Float.parseFloat trims whitespace and also accepts "NaN" and "Infinity", which pass
            // through unchanged.
            return Float.parseFloat(value);
        }
        catch (NumberFormatException ignored)
        {
            return fallback;
        }
    }

    private static GunDefinition.MuzzleVisualSettings resolveVisualSettings(
            Map<String, String> states,
            GunDefinition.MuzzleVisualSettings base,
            boolean flashOverride,
            boolean smokeOverride
    )
    {
        // Flame fields follow flashOverride and smoke puff, sustained and density fields follow
        // smokeOverride. The last three arguments, flameLayers, flameLight and flameLod, always
        // come from base and cannot be overridden by a module.
        return new GunDefinition.MuzzleVisualSettings(
                flashOverride
                        ? resourceState(
                        states,
                        "muzzle_flash_flame_front_texture",
                        base.flameFrontTexture()
                )
                        : base.flameFrontTexture(),
                flashOverride
                        ? resourceState(
                        states,
                        "muzzle_flash_flame_side_texture",
                        base.flameSideTexture()
                )
                        : base.flameSideTexture(),
                flashOverride
                        ? intState(
                        states,
                        "muzzle_flash_flame_columns",
                        base.flameColumns()
                )
                        : base.flameColumns(),
                flashOverride
                        ? intState(
                        states,
                        "muzzle_flash_flame_rows",
                        base.flameRows()
                )
                        : base.flameRows(),
                flashOverride
                        ? intState(
                        states,
                        "muzzle_flash_flame_frames",
                        base.flameFrames()
                )
                        : base.flameFrames(),
                flashOverride
                        ? floatState(
                        states,
                        "muzzle_flash_flame_fps",
                        base.flameFps()
                )
                        : base.flameFps(),
                flashOverride
                        ? intState(
                        states,
                        "muzzle_flash_flame_duration_ms",
                        base.flameDurationMs()
                )
                        : base.flameDurationMs(),
                flashOverride
                        ? floatState(
                        states,
                        "muzzle_flash_flame_front_scale",
                        base.flameFrontScale()
                )
                        : base.flameFrontScale(),
                flashOverride
                        ? floatState(
                        states,
                        "muzzle_flash_flame_side_scale",
                        base.flameSideScale()
                )
                        : base.flameSideScale(),

                smokeOverride
                        ? resourceState(
                        states,
                        "muzzle_smoke_puff_texture",
                        base.smokePuffTexture()
                )
                        : base.smokePuffTexture(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_puff_columns",
                        base.smokePuffColumns()
                )
                        : base.smokePuffColumns(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_puff_rows",
                        base.smokePuffRows()
                )
                        : base.smokePuffRows(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_puff_frames",
                        base.smokePuffFrames()
                )
                        : base.smokePuffFrames(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_puff_fps",
                        base.smokePuffFps()
                )
                        : base.smokePuffFps(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_puff_duration_ms",
                        base.smokePuffDurationMs()
                )
                        : base.smokePuffDurationMs(),

                smokeOverride
                        ? resourceState(
                        states,
                        "muzzle_smoke_sustained_texture",
                        base.smokeSustainedTexture()
                )
                        : base.smokeSustainedTexture(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_sustained_columns",
                        base.smokeSustainedColumns()
                )
                        : base.smokeSustainedColumns(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_sustained_rows",
                        base.smokeSustainedRows()
                )
                        : base.smokeSustainedRows(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_sustained_frames",
                        base.smokeSustainedFrames()
                )
                        : base.smokeSustainedFrames(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_sustained_fps",
                        base.smokeSustainedFps()
                )
                        : base.smokeSustainedFps(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_sustained_duration_ms",
                        base.smokeSustainedDurationMs()
                )
                        : base.smokeSustainedDurationMs(),

                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_density_per_shot",
                        base.smokeDensityPerShot()
                )
                        : base.smokeDensityPerShot(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_max_density",
                        base.smokeMaxDensity()
                )
                        : base.smokeMaxDensity(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_sustained_shots",
                        base.smokeSustainedShots()
                )
                        : base.smokeSustainedShots(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_render_scale",
                        base.smokeRenderScale()
                )
                        : base.smokeRenderScale(),
                smokeOverride
                        ? intState(
                        states,
                        "muzzle_smoke_max_particles_first_person",
                        base.smokeMaxParticlesFirstPerson()
                )
                        : base.smokeMaxParticlesFirstPerson(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_drag",
                        base.smokeDrag()
                )
                        : base.smokeDrag(),
                smokeOverride
                        ? floatState(
                        states,
                        "muzzle_smoke_buoyancy",
                        base.smokeBuoyancy()
                )
                        : base.smokeBuoyancy(),

                base.flameLayers(),
                base.flameLight(),
                base.flameLod()
        );
    }

    private static ResourceLocation resourceState(
            Map<String, String> states,
            String key,
            ResourceLocation fallback
    )
    {
        String value = states.get(key);

        if (value == null || value.isBlank())
        {
            return fallback;
        }

        // tryParse returns null for malformed ids, so a bad texture string keeps the template
        // texture instead of failing.
        ResourceLocation parsed =
                ResourceLocation.tryParse(value);

        return parsed == null ? fallback : parsed;
    }


    // =========================================================
    // result
    // =========================================================

    public record MuzzleEffect(
            GunDefinition.MuzzleEffectSettings settings,
            Matrix4f pose,
            Matrix4f rawPose,
            boolean visible
    )
    {
        /**
         * A hidden effect always has a null effect pose. rawPose is null only when no marker was
         * found.
         */
        private static MuzzleEffect hidden(
                GunDefinition.MuzzleEffectSettings settings,
                Matrix4f rawPose
        )
        {
            return new MuzzleEffect(
                    settings,
                    null,
                    rawPose,
                    false
            );
        }
    }

    /**
     * Produced by emission(). light always equals flame there, and each alpha is 0 when its
     * channel is off.
     */
    public record MuzzleEmission(
            boolean flame,
            boolean smoke,
            boolean light,
            float flameAlpha,
            float smokeAlpha
    )
    {
    }
}
