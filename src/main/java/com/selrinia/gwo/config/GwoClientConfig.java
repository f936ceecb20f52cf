/*
 * Declares the client-side settings as one NeoForge config spec built in a static initialiser.
 * Each public field is a handle that the rest of the client reads for render warmup, tracer, cache
 * and debug overlay behaviour. Values are grouped under a "render" section and a "debug" section.
 * SPEC is built only after every handle is defined, so SPEC must be registered with the mod before
 * any handle is read.
 */
package com.selrinia.gwo.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class GwoClientConfig {
    /**
     * Built last in the static block; registering it is what ties every handle below to a value
     * from the config file.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue RENDER_WARMUP;
    public static final ModConfigSpec.BooleanValue WARMUP_CURRENT_GUN;
    public static final ModConfigSpec.BooleanValue WARMUP_HOTBAR_GUNS;
    public static final ModConfigSpec.BooleanValue WARMUP_OPTIONAL_ATTACHMENTS;
    public static final ModConfigSpec.BooleanValue WARMUP_SOUNDS;
    public static final ModConfigSpec.BooleanValue WARMUP_FX;
    public static final ModConfigSpec.BooleanValue FIRST_PERSON_BULLET_TRACER;
    public static final ModConfigSpec.BooleanValue PREPARE_MODULE_CACHE;
    public static final ModConfigSpec.BooleanValue PREPARE_MAGAZINE_ROOT;
    public static final ModConfigSpec.BooleanValue PREPARE_ANIMATION_CACHE;
    /**
     * Client ticks from 0 to 200, default 0, so warmup starts at once unless a delay is
     * configured.
     */
    public static final ModConfigSpec.IntValue WARMUP_DELAY_TICKS;
    /**
     * Megabytes from 64 to 2048, default 384; its own comment notes that the held and target
     * weapons are not held to this limit.
     */
    public static final ModConfigSpec.IntValue WARMUP_CACHE_BUDGET_MB;
    /**
     * Milliseconds from 0.1 to 10.0, default 2.0.
     */
    public static final ModConfigSpec.DoubleValue WARMUP_BUDGET_MS_PER_FRAME;
    public static final ModConfigSpec.EnumValue<DebugSummaryLanguage> DEBUG_SUMMARY_LANGUAGE;
    public static final ModConfigSpec.BooleanValue DEBUG_SHOW_RAW_LINES;

    /** How the runtime debug overlay presents its lines: as recorded, or summarised in Chinese. */
    public enum DebugSummaryLanguage {
        RAW,
        CHINESE
    }

    static {
        // Static final fields can only be assigned here, so each handle must be defined exactly
        // once in this block before SPEC is built.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push and pop scope the keys, so this one is stored as render.render_warmup; each push
        // needs its matching pop before the next section starts.
        b.push("render");
        RENDER_WARMUP = b.comment("Preload gun render resources after a gun is selected.")
                .define("render_warmup", true);
        WARMUP_CURRENT_GUN = b.comment("Preload the currently held gun and installed attachments.")
                .define("warmup_current_gun", true);
        WARMUP_HOTBAR_GUNS = b.comment("Predictively preload GWO weapons in the hotbar before they are selected.")
                .define("warmup_hotbar_guns", true);
        WARMUP_OPTIONAL_ATTACHMENTS = b.comment("Preload optional attachments not currently installed. Disable this to reduce background work.")
                .define("warmup_optional_attachments", false);
        WARMUP_SOUNDS = b.comment("Preload gun and attachment sounds.").define("warmup_sounds", true);
        WARMUP_FX = b.comment("Preload muzzle flash, smoke, shell, and tracer effect resources.").define("warmup_fx", true);
        FIRST_PERSON_BULLET_TRACER = b.comment("Render bullet tracers fired by the local player in first person.")
                .define("first_person_bullet_tracer", true);
        WARMUP_DELAY_TICKS = b.comment("Delay in client ticks before predictive render warmup starts.")
                .defineInRange("warmup_delay_ticks", 0, 0, 200);
        PREPARE_MODULE_CACHE = b.comment("Avoid full NBT copies on module-cache hits. Disabled by default after repeated A/B instability; restart required.")
                .define("prepare_module_cache", false);
        PREPARE_MAGAZINE_ROOT = b.comment("Read only the needed magazine root during visibility checks. Restart required.")
                .define("prepare_magazine_root", true);
        PREPARE_ANIMATION_CACHE = b.comment("Reuse resolved animation sets by model and immutable definition identity. Restart required.")
                .define("prepare_animation_cache", true);
        WARMUP_CACHE_BUDGET_MB = b.comment("Logical residency budget for predictively warmed weapons. Current and target weapons may exceed it.")
                .defineInRange("warmup_cache_budget_mb", 384, 64, 2048);
        WARMUP_BUDGET_MS_PER_FRAME = b.comment("Maximum render warmup time budget per frame in milliseconds.")
                .defineInRange("warmup_budget_ms_per_frame", 2.0, 0.1, 10.0);
        b.pop();

        b.push("debug");
        // With an enum default, the file value must name one of the two constants, RAW or CHINESE.
        DEBUG_SUMMARY_LANGUAGE = b.comment("Runtime debug overlay: RAW lines, or a CHINESE summary.")
                .defineEnum("summary_language", DebugSummaryLanguage.RAW);
        DEBUG_SHOW_RAW_LINES = b.comment("Keep the raw lines under the summary.")
                .define("show_raw_lines", true);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Holds static constants only and is never instantiated.
     */
    private GwoClientConfig() {
    }
}
