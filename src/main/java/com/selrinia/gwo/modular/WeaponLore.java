/*
 * Appends a weapon's tooltip card to the caller's list in a fixed order. It adds a header with the
 * weapon kind and, for firearms, the ammo name, then a translatable description. Stat rows follow,
 * and they differ between melee weapons and firearms. Last come the content-pack origin when known
 * and the registry id for advanced tooltips. A null definition yields only a single red line.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.ExternalContentPacks;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.entity.projectile.ResolvedBallisticProfile;
import com.selrinia.gwo.item.GunData;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Tooltip card for data-driven firearms and melee weapons. */
final class WeaponLore {
    private WeaponLore() {
    }

    static void append(ContentGunModule gun, ItemStack stack, ResourceLocation id, GunDefinition definition,
                       List<Component> lines, TooltipFlag flag) {
        if (definition == null) {
            lines.add(Component.translatable("tooltip.gwo.unconfigured").withStyle(ChatFormatting.RED));
            return;
        }
        // Melee weapons always use the "melee" key, while firearms use their creative category.
        // The fallback text is shown when no translation exists for that key.
        String category = definition.isMeleeWeapon() ? "melee" : definition.creativeCategory();
        MutableComponent header = Component.translatableWithFallback("tooltip.gwo.card.type." + category,
                definition.isMeleeWeapon() ? "Melee weapon" : "Firearm");
        // Shows the loaded ammo type, or for firearms the ammo policy's default. If neither
        // resolves to a registered ammo, the header gets no ammo part.
        AmmoDefinition ammo = AmmoContentRegistry.get(GunData.loadedAmmoType(stack));
        if (ammo == null && !definition.isMeleeWeapon()) {
            ammo = AmmoContentRegistry.get(GunAmmoResolver.policy(stack, definition).defaultAmmo());
        }
        if (!definition.isMeleeWeapon() && ammo != null) {
            header.append(" · ").append(ammo.displayName());
        }
        lines.add(header.withStyle(style -> style.withColor(0xC6AC78).withItalic(false)));
        lines.add(Component.empty());
        // The key is built from the id with "/" in the path turned into "."; for example, a path
        // of rifles/m1 becomes tooltip.<namespace>.weapon.rifles.m1.description. The empty
        // fallback leaves a blank line when untranslated.
        lines.add(Component.translatableWithFallback("tooltip." + id.getNamespace() + ".weapon."
                + id.getPath().replace('/', '.') + ".description", "").withStyle(ChatFormatting.GRAY));
        lines.add(Component.empty());

        if (definition.isMeleeWeapon()) {
            stat(lines, "melee_damage", number(definition.melee().damage()));
            stat(lines, "reach", number(definition.melee().range()) + " m");
        } else {
            // Damage and velocity come from the gun's resolved ballistic profile for this stack
            // rather than from the definition's raw values.
            ResolvedBallisticProfile ballistics = gun.resolveBallistics(stack, definition, 0.0F);
            // With more than one projectile per shot, the damage row is labelled per pellet and a
            // pellet count row follows.
            stat(lines, definition.projectilesPerShot() > 1 ? "pellet_damage" : "damage", number(ballistics.damage()));
            if (definition.projectilesPerShot() > 1) {
                stat(lines, "pellets", Integer.toString(definition.projectilesPerShot()));
            }
            if (definition.rpm() > 0) {
                stat(lines, "rpm", definition.rpm() + " RPM");
            }
            // Velocity per tick times 20 ticks per second gives the per-second figure; for
            // example, 40 per tick shows as 800 m/s.
            stat(lines, "velocity", number(ballistics.muzzleVelocityPerTick() * 20.0D) + " m/s");
            stat(lines, "ammo", gun.getAmmoLeft(stack) + " / " + gun.getAmmoCapacity(stack));
            lines.add(Component.translatable("tooltip.gwo.card.mode").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("  ").append(gun.getFireMode(stack).displayName()).withStyle(ChatFormatting.WHITE)));
        }

        String origin = ExternalContentPacks.weaponSource(id);
        // The origin line is added only when a pack source is known and not blank.
        if (origin != null && !origin.isBlank()) {
            lines.add(Component.empty());
            lines.add(Component.translatable("tooltip.gwo.card.content_pack", origin).withStyle(ChatFormatting.DARK_GRAY));
        }
        if (flag.isAdvanced()) {
            lines.add(Component.empty());
            lines.add(Component.literal(id.toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Each stat row is a gray translated label followed by two spaces and the value in white.
     */
    private static void stat(List<Component> lines, String key, String value) {
        lines.add(Component.translatable("tooltip.gwo.card." + key).withStyle(ChatFormatting.GRAY)
                .append(Component.literal("  " + value).withStyle(ChatFormatting.WHITE)));
    }

    // Two decimals with trailing zeros and a dangling point removed
    private static String number(double value) {
        // Examples: 12.5 formats as "12.50" and becomes "12.5"; 10 becomes "10." and then "10".
        // The dot stops the zero trimming, so integer digits are kept.
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
