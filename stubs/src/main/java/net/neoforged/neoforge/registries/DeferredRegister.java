// Stand-in for NeoForge's DeferredRegister: collects entries and adds them to their registry when
// the mod bus posts the RegisterEvent for it.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    private boolean registered;

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        Registry<T> registry = BuiltInRegistries.byKey(key);
        // NeoForge also accepts registries that are not built in; this stub throws for them.
        if (registry == null) throw new IllegalArgumentException("No built-in registry " + key.location());
        return new DeferredRegister<>(registry, namespace);
    }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return add(new DeferredHolder<>(id(name), factory));
    }

    protected ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath(namespace, name); }

    protected <H extends DeferredHolder<T, ? extends T>> H add(H holder) {
        // NeoForge refuses a repeated name here; this stub adds it unchecked.
        if (registered) throw new IllegalStateException("Cannot add " + holder.getId() + " after registration");
        entries.add(holder);
        return holder;
    }

    public void register(IEventBus bus) {
        // NeoForge throws on a second call; here each call adds a listener, and the registered
        // flag stops a second fill.
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistry() != registry || registered) return;
            registered = true;
            for (DeferredHolder<T, ? extends T> entry : entries) registry.register(entry.getId(), entry.create());
        });
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() { return List.copyOf(entries); }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(BuiltInRegistries.ITEM, namespace); }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            return add(new DeferredItem<>(id(name), () -> factory.apply(properties)));
        }

        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties properties) { return registerItem(name, Item::new, properties); }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(BuiltInRegistries.BLOCK, namespace); }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                BlockBehaviour.Properties properties) {
            return add(new DeferredBlock<>(id(name), () -> factory.apply(properties)));
        }
    }
}
