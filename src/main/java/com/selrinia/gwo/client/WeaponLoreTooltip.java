/*
 * On the client, finds the tooltip line whose translation key is the hovered gun's description
 * key. It replaces that line in place with lines wrapped by the font's splitter, keeping each
 * segment's style. Items without a content id are left alone, and only the first matching line is
 * replaced.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Wraps the weapon description line of a tooltip to fit the scaled screen width. */
@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class WeaponLoreTooltip {
    private WeaponLoreTooltip() {}

    @SubscribeEvent
    public static void wrapDescription(ItemTooltipEvent event) {
        ResourceLocation id = GunData.contentId(event.getItemStack());
        if (id == null) {
            return;
        }
        // Slashes in the path become dots, so gwo:rifles/ak gives
        // tooltip.gwo.weapon.rifles.ak.description.
        String key = "tooltip." + id.getNamespace() + ".weapon." + id.getPath().replace('/', '.') + ".description";
        Minecraft minecraft = Minecraft.getInstance();
        // The width is the scaled screen width less 32, capped at 240 and at least 1: a width of
        // 200 gives 168, and 400 gives 240.
        int width = Math.max(1, Math.min(240, minecraft.getWindow().getGuiScaledWidth() - 32));
        List<Component> tooltip = event.getToolTip();
        for (int index = 0; index < tooltip.size(); index++) {
            Component original = tooltip.get(index);
            if (original.getContents() instanceof TranslatableContents translation && key.equals(translation.getKey())) {
                ArrayList<Component> wrapped = new ArrayList<>();
                for (FormattedText line : minecraft.font.getSplitter().splitLines(original, width, Style.EMPTY)) {
                    MutableComponent component = Component.empty();
                    // Returning empty keeps the visitor going through every styled segment of the
                    // line.
                    line.visit((style, text) -> {
                        component.append(Component.literal(text).setStyle(style));
                        return Optional.empty();
                    }, Style.EMPTY);
                    wrapped.add(component);
                }
                // Removing and inserting at the same index keeps the wrapped lines where the
                // original sat, and returning at once avoids iterating over the list that was just
                // changed.
                tooltip.remove(index);
                tooltip.addAll(index, wrapped);
                return;
            }
        }
    }
}
