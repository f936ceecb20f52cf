/*
 * Base class for modules that registers itself in ModuleRegister on construction and lets itself
 * be bound to at most one item.
 */
package com.selrinia.gwo.modular;

import net.minecraft.resources.ResourceLocation;

/**
 * 所有模块的快速基类：自动注册 + 单物品唯一绑定。
 * 继承即可获得 {@link IModular} 全部默认实现。
 */
public abstract class Module implements IModular {
    private final ResourceLocation id;
    private Object boundItem;

    protected Module(ResourceLocation id) {
        this.id = id;
        // If the id is already registered, register returns false and this instance is simply not
        // stored.
        ModuleRegister.register(this);
    }

    @Override
    public ResourceLocation id() {
        return id;
    }

    @Override
    public boolean bindItem(Object item) {
        // Binding the same item again succeeds, and only a different item is refused.
        if (boundItem != null && boundItem != item) {
            return false;
        }
        boundItem = item;
        return true;
    }
}
