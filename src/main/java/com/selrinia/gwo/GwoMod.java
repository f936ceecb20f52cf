/*
 * Registers the mod's item types and creative tabs through NeoForge deferred registers, and
 * attaches its subsystems to the mod and game event buses when the mod is constructed. Static
 * fields initialize in declaration order: the items come first, then the gun category map, then
 * tabs built from the GUN_TABS and ATTACHMENT_TABS specs. Each tab fills itself from the current
 * content registries when it is displayed. It maps a content id to one of a few generic item
 * types, and GunData then writes that content's data onto the stack. weaponStack, firearmStack and
 * gunItem give other code the same id-to-item mapping.
 */
package com.selrinia.gwo;

import com.selrinia.gwo.client.ClientEvents;
import com.selrinia.gwo.config.GwoClientConfig;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.ContentEvents;
import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.content.ExternalContentPacks;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.ProtectedBuiltinAssets;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.entity.ModEntities;
import com.selrinia.gwo.entity.target.TargetRegistration;
import com.selrinia.gwo.item.ContentGunItem;
import com.selrinia.gwo.item.ContentMeleeItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.sound.GwoSounds;
import com.selrinia.gwo.workbench.WorkbenchRegistration;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(GwoMod.MOD_ID)
public final class GwoMod {
    public static final String MOD_ID = "gwo";

    /**
     * Both registers only collect entries here; nothing reaches the game registries until the
     * constructor attaches them to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    public static final DeferredItem<Item> AMMO = ITEMS.registerSimpleItem("ammo", new Item.Properties());
    public static final DeferredItem<Item> ATTACHMENT = ITEMS.registerSimpleItem("attachment", new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> ARMOR_PLATE = ITEMS.registerSimpleItem("armor_plate", new Item.Properties().stacksTo(16));
    /**
     * Holds one generic gun item per category, registered under the category name as its item id;
     * there is no "melee" key, so melee lookups go through MELEE_WEAPON instead.
     */
    public static final Map<String, DeferredItem<ContentGunItem>> GUN_CATEGORY_ITEMS = registerGunCategories();
    public static final DeferredItem<ContentGunItem> TRANSFORMING_GUN = registerGunItem("transforming_gun");
    public static final DeferredItem<ContentMeleeItem> MELEE_WEAPON = ITEMS.registerItem("melee_weapon",
            ContentMeleeItem::new,
            new Item.Properties().stacksTo(1).durability(1200));
    /**
     * The factory runs only when the item registry is filled, so TargetRegistration.BLOCK is
     * resolved then rather than during class initialization.
     */
    public static final DeferredItem<BlockItem> TRAINING_TARGET = ITEMS.registerItem("training_target",
            properties -> new BlockItem(TargetRegistration.BLOCK.get(), properties), new Item.Properties().stacksTo(16));

    /**
     * Each spec pairs a tab id, used as the registry name and the translation key suffix, with the
     * category queried from CreativeContentIndex; list order sets the order the tabs are
     * registered in.
     */
    private static final List<GunTabSpec> GUN_TABS = List.of(
            new GunTabSpec("assault_rifles", "assault_rifle"),
            new GunTabSpec("battle_rifles", "battle_rifle"),
            new GunTabSpec("submachine_guns", "submachine_gun"),
            new GunTabSpec("shotguns", "shotgun"),
            new GunTabSpec("light_machine_guns", "light_machine_gun"),
            new GunTabSpec("marksman_rifles", "marksman_rifle"),
            new GunTabSpec("sniper_rifles", "sniper_rifle"),
            new GunTabSpec("pistols", "pistol"),
            new GunTabSpec("launchers", "launcher"),
            new GunTabSpec("melee_weapons", "melee")
    );

    private static final List<AttachmentTabSpec> ATTACHMENT_TABS = List.of(
            new AttachmentTabSpec("muzzles", "muzzle"),
            new AttachmentTabSpec("underbarrels", "underbarrel"),
            new AttachmentTabSpec("barrels", "barrel"),
            new AttachmentTabSpec("lasers", "laser"),
            new AttachmentTabSpec("sights", "sight"),
            new AttachmentTabSpec("stocks", "stock"),
            new AttachmentTabSpec("rear_grips", "rear_grip"),
            new AttachmentTabSpec("attachment_magazines", "magazine"),
            new AttachmentTabSpec("cosmetics", "cosmetic")
    );

    /**
     * This must stay below GUN_TABS and ATTACHMENT_TABS, since static fields initialize in textual
     * order and streaming a list that is not yet set would throw a NullPointerException.
     */
    public static final List<DeferredHolder<CreativeModeTab, CreativeModeTab>> GUN_TAB_HOLDERS = GUN_TABS.stream()
            .map(GwoMod::registerGunTab)
            .toList();

    public static final List<DeferredHolder<CreativeModeTab, CreativeModeTab>> ATTACHMENT_TAB_HOLDERS = ATTACHMENT_TABS.stream()
            .map(GwoMod::registerAttachmentTab)
            .toList();

    /**
     * Lists every ammo definition sorted by its ResourceLocation key, giving each one its own AMMO
     * stack stamped with the definition's name and model data.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AMMO_TAB = TABS.register("ammo", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.gwo.ammo"))
            .icon(GwoMod::ammoTabIcon)
            .displayItems((parameters, output) -> AmmoContentRegistry.definitions().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        ItemStack stack = new ItemStack(AMMO.get());
                        GunData.initializeContentItem(
                                stack,
                                entry.getKey(),
                                entry.getValue().displayName().getString(),
                                entry.getValue().modelData());
                        output.accept(stack);
                    }))
            .build());

    /**
     * A fixed tab for the three non-content items; it does not depend on any registry contents.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OTHER_TAB = TABS.register("other", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.gwo.other"))
            .icon(() -> ARMOR_PLATE.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                output.accept(ARMOR_PLATE.get());
                output.accept(TRAINING_TARGET.get());
                output.accept(WorkbenchRegistration.ITEM.get());
            })
            .build());

    /**
     * The mod loader calls this once with the mod bus. The config and the external pack folder are
     * set up before the pack finder listeners are added, and every deferred register is attached
     * before the bus fires registration.
     */
    public GwoMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, GwoClientConfig.SPEC);
        ExternalContentPacks.initializeFolder();
        WorkbenchRegistration.register(modBus);
        TargetRegistration.register(modBus);
        ITEMS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        GwoSounds.register(modBus);
        TABS.register(modBus);
        modBus.addListener(ModPayloads::register);
        modBus.addListener(ExternalContentPacks::addPackFinders);
        modBus.addListener(ProtectedBuiltinAssets::addPackFinder);
        // Client event wiring is reached only on the physical client, so a dedicated server never
        // registers client-side handlers.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientEvents.ModBus.register(modBus);
        }
        // Registering the class rather than an instance subscribes its static event handlers on
        // the game bus.
        NeoForge.EVENT_BUS.register(ContentEvents.class);
    }

    /**
     * Builds one weapon tab. Each entry gets a fresh stack from weaponStack, which is then fully
     * initialized so the tab shows ready-to-use weapons.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> registerGunTab(GunTabSpec spec) {
        return TABS.register(spec.tabId(), () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.gwo." + spec.tabId()))
                .icon(() -> gunTabIcon(spec.category()))
                .displayItems((parameters, output) -> CreativeContentIndex.current().guns(spec.category())
                        .forEach(entry -> {
                            ItemStack stack = weaponStack(entry.contentId());
                            initializeCreativeWeapon(stack, entry.contentId(), entry.definition());
                            output.accept(stack);
                        }))
                .build());
    }

    /**
     * Same pattern as the gun tabs, but every entry is a generic ATTACHMENT stack, distinguished
     * only by the module data GunData writes onto it.
     */
    private static DeferredHolder<CreativeModeTab, CreativeModeTab> registerAttachmentTab(AttachmentTabSpec spec) {
        return TABS.register(spec.tabId(), () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.gwo." + spec.tabId()))
                .icon(() -> attachmentTabIcon(spec.category()))
                .displayItems((parameters, output) -> CreativeContentIndex.current().attachments(spec.category())
                        .forEach(entry -> {
                            // getDefaultInstance yields a new stack on each call, so entries do
                            // not share data.
                            ItemStack stack = ATTACHMENT.get().getDefaultInstance();
                            GunData.initializeAttachmentItem(stack, entry.contentId(), entry.module());
                            output.accept(stack);
                        }))
                .build());
    }

    /**
     * With no entries, the icon falls back to a bare generic item: MELEE_WEAPON for "melee", since
     * the category map has no such key, otherwise the category's gun item. With entries, it shows
     * the first listed weapon, set up exactly as in the tab.
     */
    private static ItemStack gunTabIcon(String category) {
        var entries = CreativeContentIndex.current().guns(category);
        if (entries.isEmpty()) {
            return "melee".equals(category)
                    ? MELEE_WEAPON.get().getDefaultInstance()
                    : GUN_CATEGORY_ITEMS.get(CreativeContentIndex.gunCategory(category)).get().getDefaultInstance();
        }
        var entry = entries.getFirst();
        ItemStack stack = weaponStack(entry.contentId());
        initializeCreativeWeapon(stack, entry.contentId(), entry.definition());
        return stack;
    }

    /**
     * Every weapon gets the base initialization, but melee definitions stop there; firearms also
     * get a selected ammo type, a full magazine and a chamber state.
     */
    private static void initializeCreativeWeapon(ItemStack stack, ResourceLocation contentId, GunDefinition definition) {
        GunData.initialize(stack, contentId, definition);
        if (definition.isMeleeWeapon()) {
            return;
        }
        ResourceLocation ammoId = GunAmmoResolver.selectedAmmo(stack, definition);
        // When no ammo is resolved, the loaded ammo type is left as initialize set it.
        if (ammoId != null) {
            GunData.setLoadedAmmoType(stack, ammoId);
        }
        // The magazine is filled to whatever GunData.capacity reports for the stack at this point,
        // after initialize and the ammo type have been applied.
        GunData.setAmmo(stack, GunData.capacity(stack));
        GunData.setChamberState(stack, true, false);
    }

    /**
     * A melee registry hit takes priority. Otherwise the firearm definition is looked up, and it
     * may be null, which gunItem handles by passing a null category.
     */
    public static ItemStack weaponStack(ResourceLocation contentId) {
        return WeaponContentRegistry.melee(contentId) != null ? MELEE_WEAPON.get().getDefaultInstance()
                : firearmStack(WeaponContentRegistry.get(contentId));
    }

    public static ItemStack firearmStack(GunDefinition definition) {
        return gunItem(definition).get().getDefaultInstance();
    }

    /**
     * Any definition with a transformation uses the shared TRANSFORMING_GUN regardless of its
     * creative category. All others map their creative category to a key in GUN_CATEGORY_ITEMS.
     */
    public static DeferredItem<ContentGunItem> gunItem(GunDefinition definition) {
        if (definition != null && definition.transformation() != null) {
            return TRANSFORMING_GUN;
        }
        String category = CreativeContentIndex.gunCategory(definition == null ? null : definition.creativeCategory());
        return GUN_CATEGORY_ITEMS.get(category);
    }

    /**
     * The LinkedHashMap only fixes the order in which items are registered; Map.copyOf returns an
     * unmodifiable map whose iteration order is unspecified, so lookups should go by key.
     */
    private static Map<String, DeferredItem<ContentGunItem>> registerGunCategories() {
        var result = new LinkedHashMap<String, DeferredItem<ContentGunItem>>();
        for (String category : List.of("assault_rifle", "battle_rifle", "submachine_gun", "shotgun",
                "light_machine_gun", "marksman_rifle", "sniper_rifle", "pistol", "launcher")) {
            result.put(category, registerGunItem(category));
        }
        return Map.copyOf(result);
    }

    /**
     * Shared by every category item and the transforming gun: one per stack, 1200 durability.
     */
    private static DeferredItem<ContentGunItem> registerGunItem(String id) {
        return ITEMS.registerItem(id, ContentGunItem::new, new Item.Properties().stacksTo(1).durability(1200));
    }

    /**
     * Picks the definition whose key string sorts lowest. For example, with gwo:rifle and
     * gwo:pistol it picks gwo:pistol. If no ammo is defined, a plain AMMO stack is used.
     */
    private static ItemStack ammoTabIcon() {
        Optional<Map.Entry<ResourceLocation, AmmoDefinition>> entry = AmmoContentRegistry.definitions().entrySet()
                .stream()
                .min(Comparator.comparing(value -> value.getKey().toString()));
        if (entry.isEmpty()) {
            return AMMO.get().getDefaultInstance();
        }
        AmmoDefinition definition = entry.get().getValue();
        ItemStack stack = AMMO.get().getDefaultInstance();
        GunData.initializeContentItem(stack, entry.get().getKey(), definition.displayName().getString(), definition.modelData());
        return stack;
    }

    /**
     * Uses the first entry of the category when there is one, otherwise a bare attachment item, so
     * a tab with no content still has an icon.
     */
    private static ItemStack attachmentTabIcon(String category) {
        var entries = CreativeContentIndex.current().attachments(category);
        if (entries.isEmpty()) {
            return ATTACHMENT.get().getDefaultInstance();
        }
        var entry = entries.getFirst();
        ItemStack stack = ATTACHMENT.get().getDefaultInstance();
        GunData.initializeAttachmentItem(stack, entry.contentId(), entry.module());
        return stack;
    }

    /**
     * The tab id and the query category are separate because tab ids are plural names while
     * categories are the singular keys the content index uses.
     */
    private record GunTabSpec(String tabId, String category) {
    }

    private record AttachmentTabSpec(String tabId, String category) {
    }
}
