/*
 * Invoker that lets other code call Font.getFontSet to get the FontSet stored for a font
 * ResourceLocation.
 */
package com.selrinia.gwo.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface FontAccessor {

    @Invoker("getFontSet")
    FontSet gwo$getFontSet(ResourceLocation location);
}
