package com.selrinia.gwo.item;

import com.selrinia.gwo.modular.IModular;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Item that carries one module; the module supplies the item's tooltip. */
public class ModuleItem<T extends IModular> extends NoRepairNoEnchantmentItem {
    private final T module;

    public ModuleItem(T module, Properties properties) {
        super(properties);
        // A null module fails here with the message "module", before bindItem is reached.
        this.module = Objects.requireNonNull(module, "module");
        // A module shared by several items binds to the first one only; the later items keep
        // working with the module all the same, so a refused binding is not an error.
        module.bindItem(this);
    }

    public T getModule() { return module; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The item's own lines come first, and the module's lines follow.
        super.appendHoverText(stack, context, lines, flag);
        module.appendHoverText(stack, context, lines, flag);
    }
}
