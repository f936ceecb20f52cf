// Stand-in for NeoForge's loader and the game's main loop: finds the mod (META-INF/neoforge.mods.toml)
// and its @Mod and @EventBusSubscriber classes, constructs the mod with its bus and container, posts
// the registration events, starts an integrated (or dedicated) server with one level and one operator
// player, and ticks both sides. Standard input drives it like the game's keyboard and mouse.
package standin.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class GameLauncher implements AutoCloseable {
    public static final int TICKS_PER_SECOND = 20;
    private static final int FLOOR_RADIUS = 16;
    private final Dist side;
    private final Consumer<String> out;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Class<?>> modClasses = new ArrayList<>();
    private String modId;
    private Path modRoot;
    private ModContainer container;
    private Object mod;
    private final List<Pack> dataPacks = new ArrayList<>();
    private final List<Pack> resourcePacks = new ArrayList<>();
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    private final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
    private final RegisterClientReloadListenersEvent clientReloadListeners = new RegisterClientReloadListenersEvent();
    private final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    private final List<KeyMapping> pressedThisTick = new ArrayList<>();
    private final Map<ServerPlayer, List<ItemStack>> sentInventories = new java.util.HashMap<>();
    private RegistryAccess registries;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Connection serverConnection;
    private Connection clientConnection;
    private Minecraft minecraft;
    private ReloadableResourceManager clientResources;
    private ClientLevel clientLevel;
    private LocalPlayer localPlayer;

    private GameLauncher(Dist side, Consumer<String> out) {
        this.side = side;
        this.out = out;
    }

    /** Runs the game over a game directory: GameLauncher <gamedir> <client|server>; one line of input at a time. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GameLauncher <gamedir> <client|server>");
            System.exit(2);
        }
        Dist side = args[1].equalsIgnoreCase("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> readLines(new InputStreamReader(System.in, StandardCharsets.UTF_8), lines), "stdin");
        reader.setDaemon(true);
        reader.start();
        try (GameLauncher game = start(Path.of(args[0]), side, System.out::println)) {
            while (true) {
                long started = System.nanoTime();
                String line;
                while ((line = lines.poll()) != null) {
                    if (line.equals("quit") || line.equals("\u0004")) return;
                    game.input(line);
                }
                game.tick();
                long sleep = 1000 / TICKS_PER_SECOND - (System.nanoTime() - started) / 1_000_000;
                if (sleep > 0) Thread.sleep(sleep);
            }
        }
    }

    private static void readLines(Reader input, ConcurrentLinkedQueue<String> lines) {
        try (BufferedReader reader = new BufferedReader(input)) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line.strip());
        } catch (IOException ignored) {
        }
        lines.add("quit");
    }

    /** Starts the mod and the game over the game directory, as the given side. */
    public static GameLauncher start(Path gameDir, Dist side, Consumer<String> out) throws Exception {
        System.setProperty("gwo.gamedir", gameDir.toAbsolutePath().toString());
        Files.createDirectories(gameDir);
        FMLEnvironment.dist = side;
        GameLauncher game = new GameLauncher(side, out);
        game.load();
        return game;
    }

    private void load() throws Exception {
        findMod();
        if (side == Dist.CLIENT) {
            clientResources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
            minecraft = new Minecraft(clientResources);
        }
        container = new ModContainer(modId);
        for (Class<?> type : modClasses) {
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(modId)) {
                mod = type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
        }
        if (mod == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        registerSubscribers();
        // The vanilla materials that recipes name; the stand-in has no other vanilla items.
        for (String material : List.of("iron_ingot", "gold_ingot", "copper_ingot", "gunpowder", "redstone")) {
            BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(material), new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
        }
        for (Registry<?> registry : BuiltInRegistries.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : container.configs()) config.spec().setLoaded();
        findPacks(PackType.SERVER_DATA, dataPacks);
        findPacks(PackType.CLIENT_RESOURCES, resourcePacks);
        if (side == Dist.CLIENT) startClient();
        startServer();
    }

    /** The mod root is where META-INF/neoforge.mods.toml lives; its classes are scanned like FML scans a mod file. */
    private void findMod() throws Exception {
        URL toml = GameLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
        var id = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        if (!id.find()) throw new IllegalStateException("neoforge.mods.toml names no modId");
        modId = id.group(1);
        String url = toml.toString();
        String rootUrl = url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length());
        if (rootUrl.startsWith("jar:")) {
            FileSystem jar = FileSystems.newFileSystem(URI.create(rootUrl.substring(0, rootUrl.indexOf("!/"))), Map.of());
            modRoot = jar.getPath("/");
        } else {
            modRoot = Path.of(URI.create(rootUrl));
        }
        List<String> names;
        try (Stream<Path> walk = Files.walk(modRoot)) {
            names = walk.map(path -> modRoot.relativize(path).toString().replace('\\', '/'))
                    .filter(name -> name.endsWith(".class") && !name.startsWith("META-INF"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.')).sorted().toList();
        }
        for (String name : names) {
            try {
                modClasses.add(Class.forName(name, false, GameLauncher.class.getClassLoader()));
            } catch (LinkageError | ClassNotFoundException unloadable) {
                // A class that can't be loaded here can carry no annotation FML would act on.
            }
        }
    }

    private void registerSubscribers() {
        for (Class<?> type : modClasses) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) continue;
            if (!List.of(subscriber.value()).contains(side)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    private void findPacks(PackType type, List<Pack> packs) {
        AddPackFindersEvent event = new AddPackFindersEvent(type);
        modBus.post(event);
        for (var source : event.sources()) source.loadPacks(packs::add);
    }

    /** The mod's own resources, then the packs found, later ones overriding earlier ones. */
    private List<PackResources> openPacks(List<Pack> packs) {
        List<PackResources> opened = new ArrayList<>();
        opened.add(new PathPackResources(new PackLocationInfo("mod/" + modId, Component.literal(modId), PackSource.BUILT_IN,
                java.util.Optional.empty()), modRoot, null));
        for (Pack pack : packs) opened.add(pack.open());
        return opened;
    }

    private void startClient() {
        modBus.post(keyMappings);
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(clientReloadListeners);
        reloadResources();
        try {
            modBus.post(new RegisterShadersEvent(clientResources));
        } catch (RuntimeException | LinkageError noGl) {
            out.accept("[launcher] shaders not compiled: there is no GL context (" + noGl + ")");
        }
        modBus.post(renderers);
        Map<PlayerSkin.Model, PlayerRenderer> skins = new java.util.EnumMap<>(PlayerSkin.Model.class);
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(new EntityRendererProvider.Context(), false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(new EntityRendererProvider.Context(), true));
        modBus.post(new EntityRenderersEvent.AddLayers(skins));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(guiLayers);
    }

    private void startServer() {
        Registry<DamageType> damageTypes = new Registry<>(Registries.DAMAGE_TYPE);
        damageTypes.register(ResourceLocation.withDefaultNamespace("generic"), new DamageType("generic", 0.0F));
        damageTypes.register(ResourceLocation.withDefaultNamespace("player_attack"), new DamageType("player", 0.1F));
        List<Registry<?>> all = new ArrayList<>(BuiltInRegistries.all());
        all.add(damageTypes);
        registries = RegistryAccess.of(all);
        server = new MinecraftServer(registries);
        MultiPackResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA, openPacks(dataPacks));
        for (var entry : data.listResources("damage_type", id -> id.getPath().endsWith(".json")).entrySet()) {
            JsonObject json = readJson(entry.getValue());
            String path = entry.getKey().getPath();
            damageTypes.register(ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring("damage_type/".length(), path.length() - 5)),
                    new DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        }
        loadTags(data);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(reload);
        reloadData(data, reload.getListeners());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        level = new ServerLevel(server);
        server.setLevel(level);
        if (side == Dist.CLIENT) {
            clientLevel = new ClientLevel(registries);
            level.setBlockListeners((pos, state) -> clientLevel.setBlock(pos, state, 2), this::sendBlockEntity);
            minecraft.level = clientLevel;
        }
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
        }
        player = login("Player", 4);
    }

    private static JsonObject readJson(Resource resource) {
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /** data/<namespace>/tags/<registry>/<path>.json: each tag's "values" become its members. */
    private static void loadTags(MultiPackResourceManager data) {
        Map<TagKey<?>, Set<ResourceLocation>> tags = new java.util.HashMap<>();
        for (var entry : data.listResources("tags", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath().substring("tags/".length());
            int slash = path.indexOf('/');
            if (slash < 0) continue;
            ResourceKey<Registry<Object>> registry = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(path.substring(0, slash)));
            TagKey<Object> tag = TagKey.create(registry, ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(slash + 1, path.length() - 5)));
            for (JsonElement value : readJson(entry.getValue()).getAsJsonArray("values")) {
                tags.computeIfAbsent(tag, key -> new HashSet<>()).add(ResourceLocation.parse(value.getAsString()));
            }
        }
        tags.forEach(TagKey::bind);
    }

    private static void reloadData(MultiPackResourceManager data, List<PreparableReloadListener> listeners) {
        net.minecraft.util.profiling.ProfilerFiller profiler = new net.minecraft.util.profiling.ProfilerFiller() {};
        for (PreparableReloadListener listener : listeners) {
            listener.reload(java.util.concurrent.CompletableFuture::completedFuture, data, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    /** Logs a player in at the floor's centre; on a client the first player is the one this client plays. */
    public ServerPlayer login(String name, int permissionLevel) { return login(name, permissionLevel, List.of()); }

    /** Logs a player in with the inventory saved for it (slot by slot). */
    public ServerPlayer login(String name, int permissionLevel, List<ItemStack> savedInventory) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer joined = new ServerPlayer(server, level, profile);
        joined.moveTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
        joined.setGameMode(GameType.SURVIVAL);
        for (int slot = 0; slot < savedInventory.size(); slot++) joined.getInventory().setItem(slot, savedInventory.get(slot));
        server.setPermissionLevel(profile.getId(), permissionLevel);
        Connection connection = new Connection(true, registries);
        connection.setPlayer(joined);
        joined.connection = new ServerGamePacketListenerImpl(connection);
        if (side == Dist.CLIENT && localPlayer == null) {
            serverConnection = connection;
            clientConnection = new Connection(false, registries);
            Connection.link(serverConnection, clientConnection);
            localPlayer = new LocalPlayer(clientLevel, profile);
            localPlayer.moveTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
            clientLevel.addFreshEntity(localPlayer);
            clientConnection.setPlayer(localPlayer);
            clientConnection.setVanillaHandler(this::handleClientPacket);
            minecraft.player = localPlayer;
            minecraft.setConnection(new ClientPacketListener(clientConnection));
        }
        level.addFreshEntity(joined);
        server.getPlayerList().add(joined);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    private void sendBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet != null) serverConnection.send(packet);
    }

    private void handleClientPacket(Object packet) {
        switch (packet) {
            case ServerPlayer.OpenScreen open -> {
                RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.data()), registries);
                AbstractContainerMenu menu = open.type().create(open.containerId(), localPlayer.getInventory(), data);
                localPlayer.containerMenu = menu;
                Screen screen = MenuScreens.create(open.type(), menu, localPlayer.getInventory(), open.title());
                minecraft.setScreen(screen);
                out.accept("[screen] " + (screen == null ? menu.getClass().getSimpleName() : screen.getClass().getSimpleName())
                        + " \"" + open.title().getString() + "\"");
            }
            case ClientboundBlockEntityDataPacket update -> {
                BlockEntity blockEntity = clientLevel.getBlockEntity(update.getPos());
                if (blockEntity != null) blockEntity.onDataPacket(clientConnection, update, registries);
            }
            default -> {
            }
        }
    }

    /** One game tick: the server, then the client. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        for (ServerPlayer each : server.getPlayerList().getPlayers()) each.connection.connection.tick();
        server.tickLevel();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        for (ServerPlayer each : server.getPlayerList().getPlayers()) {
            each.containerMenu.broadcastChanges();
            if (each == player) sendInventory(each);
            if (each == player) sendMenu(each);
        }
        if (side == Dist.CLIENT) tickClient();
        if (serverConnection != null && serverConnection.getDisconnectReason() != null && server.getPlayerList().getPlayers().contains(player)) {
            out.accept("[disconnected] " + serverConnection.getDisconnectReason().getString());
            logout(player);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Sends the client the inventory slots whose server stack changed since they were last sent. */
    private void sendInventory(ServerPlayer each) {
        if (localPlayer == null) return;
        List<ItemStack> sent = sentInventories.computeIfAbsent(each, ignored -> new ArrayList<>());
        var inventory = each.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (sent.size() <= slot) sent.add(ItemStack.EMPTY);
            if (!ItemStack.matches(sent.get(slot), stack)) {
                sent.set(slot, stack.copy());
                localPlayer.getInventory().setItem(slot, stack.copy());
            }
        }
    }

    /** Mirrors the open menu's changed slots and data on the client's menu of the same id, as the game's container packets do. */
    private void sendMenu(ServerPlayer each) {
        if (localPlayer == null) return;
        AbstractContainerMenu open = each.containerMenu;
        AbstractContainerMenu shown = localPlayer.containerMenu;
        if (open == each.inventoryMenu || shown.containerId != open.containerId) return;
        for (int slot = 0; slot < Math.min(open.slots.size(), shown.slots.size()); slot++) {
            ItemStack stack = open.getSlot(slot).getItem();
            if (!ItemStack.matches(shown.getSlot(slot).getItem(), stack)) shown.getSlot(slot).set(stack.copy());
        }
        for (int id = 0; id < Math.min(open.dataSlotCount(), shown.dataSlotCount()); id++) shown.setData(id, open.getData(id));
    }

    private void tickClient() {
        if (minecraft.level == null) {
            // Between worlds the client still ticks, with no level, player or connection.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        clientConnection.tick();
        minecraft.runTasks();
        minecraft.hitResult = pick(localPlayer, clientLevel);
        // Held sprint makes the player sprint (there is no walking here) and tells the server, as
        // the game's start/stop sprinting command does.
        boolean sprinting = minecraft.options.keySprint.isDown();
        if (localPlayer.isSprinting() != sprinting) {
            localPlayer.setSprinting(sprinting);
            player.setSprinting(sprinting);
        }
        // As the game's key handling: each click of the attack key (mouse button) is one left click.
        while (minecraft.screen == null && minecraft.options.keyAttack.consumeClick()) attack();
        clientLevel.tick();
        if (minecraft.screen != null) minecraft.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        for (KeyMapping key : pressedThisTick) key.setDown(false);
        pressedThisTick.clear();
        frame();
    }

    /** One rendered frame after the tick: the frame events are posted, nothing is drawn. */
    private void frame() {
        net.minecraft.client.DeltaTracker partialTick = runsNormally -> 0.0F;
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(partialTick));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(partialTick));
    }

    /** What the crosshair rests on: the nearest block within 4.5 blocks, else a miss. */
    private static HitResult pick(Entity viewer, net.minecraft.world.level.Level level) {
        Vec3 eye = viewer.getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(viewer.getLookAngle().scale(4.5)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, viewer));
    }

    private void logout(ServerPlayer leaving) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.getPlayerList().remove(leaving);
        leaving.discard();
    }

    /** One line of input: a "/command", or key, press, turn, move, select, use, attack or tick. */
    public void input(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            command(line);
            return;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "key" -> key(words[1], words[2].equals("down"));
                case "press" -> press(words[1]);
                case "turn" -> turn(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                case "move" -> move(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                case "select" -> select(Integer.parseInt(words[1]));
                case "use" -> use(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])),
                        words.length > 4 ? Direction.valueOf(words[4].toUpperCase(java.util.Locale.ROOT)) : Direction.UP);
                case "attack" -> attack();
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                default -> out.accept("[launcher] unknown input: " + line);
            }
        } catch (RuntimeException bad) {
            out.accept("[launcher] can't do \"" + line + "\": " + bad.getMessage());
        }
    }

    /** Runs a command as the first player, its feedback printed as chat. */
    public int command(String line) { return command(player, line); }

    /** Runs a command as the given player. */
    public int command(ServerPlayer as, String line) {
        CommandSourceStack source = new CommandSourceStack(server, as, server.getProfilePermissions(as.getUUID()),
                message -> out.accept("[chat] " + message.getString()));
        try {
            return server.getCommands().execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException failure) {
            out.accept("[chat] " + failure.getMessage());
            return 0;
        }
    }

    /** Holds or releases a key mapping by its name (such as key.attack or key.gwo.reload). */
    public void key(String name, boolean down) {
        KeyMapping key = KeyMapping.all().get(name);
        if (key == null) throw new IllegalArgumentException("no key mapping " + name);
        key.setDown(down);
    }

    /** Presses a key mapping for one tick. */
    public void press(String name) {
        key(name, true);
        pressedThisTick.add(KeyMapping.all().get(name));
    }

    public void turn(float yaw, float pitch) {
        for (Entity each : playerPair()) {
            each.setYRot(yaw);
            each.setXRot(pitch);
        }
    }

    public void move(double x, double y, double z) {
        for (Entity each : playerPair()) each.setPos(x, y, z);
    }

    public void select(int slot) {
        player.getInventory().selected = slot;
        if (localPlayer != null) localPlayer.getInventory().selected = slot;
    }

    private List<Entity> playerPair() { return localPlayer == null ? List.of(player) : List.of(player, localPlayer); }

    private boolean interactionCancelled(int button, KeyMapping key) {
        if (side != Dist.CLIENT) return false;
        var event = new InputEvent.InteractionKeyMappingTriggered(button, key, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    /** Uses the held item on a block face, as a right click does: the block first, then the item. */
    public InteractionResult use(BlockPos pos, Direction face) {
        if (interactionCancelled(1, minecraft.options.keyUse)) return InteractionResult.PASS;
        Vec3 at = Vec3.atLowerCornerOf(pos).add(0.5 + face.getStepX() * 0.5, 0.5 + face.getStepY() * 0.5, 0.5 + face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getMainHandItem();
        if (!player.isShiftKeyDown()) {
            InteractionResult result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (!stack.isEmpty()) {
            InteractionResult result = stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
            if (result.consumesAction()) return result;
            return stack.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult();
        }
        return InteractionResult.PASS;
    }

    /** A left click: hits the entity in reach under the crosshair, else breaks the block there. */
    public void attack() {
        if (interactionCancelled(0, minecraft == null ? null : minecraft.options.keyAttack)) return;
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(3.0));
        Entity target = null;
        double nearest = Double.MAX_VALUE;
        for (Entity each : level.getEntities(player, new net.minecraft.world.phys.AABB(eye, reach).inflate(1.0), Entity::isAttackable)) {
            var hit = each.getBoundingBox().clip(eye, reach);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < nearest) {
                nearest = hit.get().distanceToSqr(eye);
                target = each;
            }
        }
        if (target != null) {
            target.hurt(player.damageSources().playerAttack(player), 1.0F);
            return;
        }
        HitResult hit = pick(player, level);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BlockState state = level.getBlockState(blockHit.getBlockPos());
            state.getBlock().playerWillDestroy(level, blockHit.getBlockPos(), state, player);
            level.removeBlock(blockHit.getBlockPos(), false);
        }
    }

    /**
     * The client's resource reload (at the start and on F3+T): the client reload listeners over the resource packs, the
     * game's own language manager first, then the mods' listeners.
     */
    public void reloadResources() {
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(minecraft.getLanguageManager()));
        listeners.addAll(clientReloadListeners.listeners());
        clientResources.reload(openPacks(resourcePacks), listeners);
    }

    /** The client leaves the world: the client level unloads, the player logs out and the client is left with no level. */
    public void leave() {
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(clientLevel));
        minecraft.player = null;
        minecraft.level = null;
        localPlayer = null;
        if (server.getPlayerList().getPlayers().contains(player)) logout(player);
    }

    /** The tooltip lines of a stack as the game builds them: the name, the item's own lines, then ItemTooltipEvent. */
    public List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, net.minecraft.world.item.Item.TooltipContext.EMPTY, lines, net.minecraft.world.item.TooltipFlag.NORMAL);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(stack, lines));
        return lines;
    }

    /** A key typed into the open screen (GLFW key code), as the game hands keyboard input to it. */
    public boolean screenKey(int keyCode) {
        return minecraft.screen != null && minecraft.screen.keyPressed(keyCode, 0, 0);
    }

    /** A left click at a point of the open screen (GUI-scaled coordinates). */
    public boolean click(double x, double y) {
        if (minecraft.screen == null) return false;
        minecraft.screen.mouseMoved(x, y);
        return minecraft.screen.mouseClicked(x, y, 0);
    }

    /**
     * One rendered frame, as the game posts it around drawing: the frame start, the camera angles and
     * field of view, the level stages, the first-person hands, the GUI (the mod's layers and the open
     * screen, drawn onto the given graphics), then the frame end. Nothing is drawn here.
     */
    public void frame(net.minecraft.client.gui.GuiGraphics gui) {
        net.minecraft.client.DeltaTracker delta = minecraft.getTimer();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(delta));
        if (localPlayer != null) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles(
                    localPlayer.getYRot(), localPlayer.getXRot(), 0.0F));
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ComputeFovModifierEvent(localPlayer, 1.0F));
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov(minecraft.options.fov().get(), true));
            net.minecraft.client.Camera camera = minecraft.gameRenderer.getMainCamera();
            camera.setPosition(localPlayer.getEyePosition());
            org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective((float) Math.toRadians(minecraft.options.fov().get()),
                    (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 256.0F);
            for (var stage : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage,
                        new com.mojang.blaze3d.vertex.PoseStack(), projection, camera, delta));
            }
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderHandEvent(hand, new com.mojang.blaze3d.vertex.PoseStack(),
                        minecraft.renderBuffers().bufferSource(), 0xF000F0, partialTick, localPlayer.getItemInHand(hand)));
            }
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(gui, delta));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(gui, delta,
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR));
        for (var layer : guiLayers.layers().entrySet()) {
            var pre = new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(gui, delta, layer.getKey());
            NeoForge.EVENT_BUS.post(pre);
            if (!pre.isCanceled()) layer.getValue().render(gui, delta);
        }
        if (minecraft.screen != null) minecraft.screen.render(gui, 0, 0, partialTick);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(delta));
    }

    public ServerPlayer player() { return player; }

    public MinecraftServer server() { return server; }

    public ServerLevel level() { return level; }

    public Minecraft minecraft() { return minecraft; }

    public LocalPlayer localPlayer() { return localPlayer; }

    public IEventBus modBus() { return modBus; }

    public List<KeyMapping> keyMappings() { return keyMappings.mappings(); }

    public RegisterGuiLayersEvent guiLayers() { return guiLayers; }

    public EntityRenderersEvent.RegisterRenderers renderers() { return renderers; }

    @Override
    public void close() {
        for (ServerPlayer each : server.getPlayerList().getPlayers()) logout(each);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
