/*
 * Holds the global map from module id to module instance, keeping registration order. The first
 * registration of an id wins and later ones return false, and a null lookup id returns null.
 */
package com.selrinia.gwo.modular;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * 模块全局注册表：ID → IModular 实例。
 */
public final class ModuleRegister {
    private static final Map<ResourceLocation, IModular> MODULES = new LinkedHashMap<>();
    private ModuleRegister() {}

    public static boolean register(IModular module) {
        if (MODULES.containsKey(module.id())) return false;
        MODULES.put(module.id(), module);
        return true;
    }

    public static IModular get(ResourceLocation id) {
        return id == null ? null : MODULES.get(id);
    }
}
