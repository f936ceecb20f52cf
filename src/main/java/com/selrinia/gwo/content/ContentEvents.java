/*
 * Wires the content registries into the server. On login it passes every stack in the player's
 * inventory to a name migration, and on data-pack reload it adds the weapon, ammo and workbench
 * recipe registries as listeners. It also registers a /gwo command tree that lets
 * permission-level-2 sources give themselves a firearm, a melee weapon or an ammo stack, or reload
 * all external content at once. The give commands look ids up in the live registries and return 0
 * without a message when an id is unparseable, unknown or of the wrong kind.
 */
package com.selrinia.gwo.content;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.workbench.WorkbenchRecipes;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ContentEvents {
    private ContentEvents() {
    }

    @SubscribeEvent
    public static void migrateNamesOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are migrated; other entities are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Walks every container slot and passes each stack to the migration, empty ones included.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            GunData.migrateLocalizedName(player.getInventory().getItem(slot));
        }
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        // Each listener rebuilds its registry whenever server data is reloaded.
        event.addListener(new WeaponContentRegistry());
        event.addListener(new AmmoContentRegistry());
        event.addListener(new WorkbenchRecipes());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("gwo")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.literal("firearm")
                                .then(Commands.argument("firearm_id", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                WeaponContentRegistry.weaponDefinitions().entrySet().stream()
                                                        .filter(entry -> entry.getValue() instanceof FirearmDefinition)
                                                        .map(entry -> entry.getKey().toString()),
                                                builder))
                                        .executes(context -> give(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "firearm_id"),
                                                GiveType.FIREARM))))
                        .then(Commands.literal("melee")
                                .then(Commands.argument("melee_id", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                WeaponContentRegistry.weaponDefinitions().entrySet().stream()
                                                        .filter(entry -> entry.getValue() instanceof
                                                                MeleeWeaponDefinition)
                                                        .map(entry -> entry.getKey().toString()),
                                                builder))
                                        .executes(context -> give(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "melee_id"),
                                                GiveType.MELEE))))
                        .then(Commands.literal("ammo")
                                .then(Commands.argument("ammo_id", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                AmmoContentRegistry.ids().stream().map(ResourceLocation::toString),
                                                builder))
                                        .executes(context -> giveAmmo(context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "ammo_id"))))))
                .then(Commands.literal("reload").executes(
                        context -> reloadContent(context.getSource()))));
    }

    private static int reloadContent(CommandSourceStack source) {
        try {
            // Java evaluates the sum left to right, so if the ammo scan throws, weapons are
            // already reloaded and recipes are not; the failure message then reports only the
            // exception text.
            int count = WeaponContentRegistry.reloadExternalDefinitions()
                    + AmmoContentRegistry.reloadExternalDefinitions() + WorkbenchRecipes.reload();
            // The count is the combined number of weapon, ammo and recipe definitions; passing
            // true also broadcasts the message to other operators.
            source.sendSuccess(() -> Component.literal("Reloaded " + count + " gwo content definitions."), true);
            return count;
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Failed to reload gwo content: " + exception.getMessage()));
            return 0;
        }
    }

    private enum GiveType {
        FIREARM,
        MELEE
    }

    private static int give(ServerPlayer player, String rawId, GiveType type) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        WeaponDefinition weapon = WeaponContentRegistry.definition(id);
        // runtime() supplies the gun data used to initialise the new stack.
        GunDefinition definition = weapon == null ? null : weapon.runtime();
        // Checks the definition's kind against the subcommand, so a melee id given to "give
        // firearm" is refused.
        boolean typeMatches = type == GiveType.FIREARM
                ? weapon instanceof FirearmDefinition
                : weapon instanceof MeleeWeaponDefinition;
        if (id == null || definition == null || !typeMatches) {
            return 0;
        }
        switch (type) {
            case FIREARM, MELEE -> {
                // Both weapon kinds share this path: the stack is built from the id and
                // initialised from the runtime definition.
                ItemStack stack = GwoMod.weaponStack(id);
                GunData.initialize(stack, id, definition);
                player.getInventory().placeItemBackInInventory(stack);
                return 1;
            }
        }
        throw new IllegalStateException();
    }

    private static int giveAmmo(ServerPlayer player, String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        AmmoDefinition definition = AmmoContentRegistry.get(id);
        if (id == null || definition == null) {
            return 0;
        }
        // Gives one full stack sized by max_stack_size, which fromJson limits to 1 through 64.
        ItemStack stack = new ItemStack(GwoMod.AMMO.get(), definition.maxStackSize());
        // Writes the plain display string and the model data onto the stack.
        GunData.initializeContentItem(stack, id,
                definition.displayName().getString(), definition.modelData());
        player.getInventory().placeItemBackInInventory(stack);
        return 1;
    }
}
