// Stand-in for Minecraft's client: the one client instance with its resource manager, textures,
// sounds, window, font, player and level. The launcher (or a test) creates it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static Minecraft instance;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final Window window = new Window(854, 480);
    private final RenderTarget mainTarget = new RenderTarget(854, 480);
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final SkinManager skinManager = new SkinManager();
    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    public final Font font = new Font(id -> new net.minecraft.client.gui.font.FontSet(), false);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();

    /** Whether the Fabulous graphics mode (its extra transparency targets) is on; it is off here. */
    public static boolean useShaderTransparency() { return false; }
    public final Options options = new Options();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    /**
     * Always gives a partial tick of 1.0, so interpolated values land on the current tick's
     * values; Minecraft's timer gives the frame's fraction of the way between two ticks.
     */
    private final DeltaTracker timer = runsNormally -> 1.0F;
    @javax.annotation.Nullable
    public net.minecraft.client.gui.screens.Screen screen;
    @javax.annotation.Nullable
    public net.minecraft.world.phys.HitResult hitResult;
    @javax.annotation.Nullable
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    private boolean paused;
    private int fps;
    public LocalPlayer player;
    private net.minecraft.client.multiplayer.ClientPacketListener connection;
    public ClientLevel level;

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.textureManager = new TextureManager(resourceManager);
        this.soundManager = new SoundManager(resourceManager);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public Window getWindow() { return window; }

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() { return languageManager; }

    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() { return itemRenderer; }

    public DeltaTracker getTimer() { return timer; }

    /**
     * Always false here, since nothing sets paused; Minecraft reports true while a single-player
     * game is paused by a menu.
     */
    public boolean isPaused() { return paused; }

    /**
     * Always 0 here, since nothing counts frames; Minecraft gives the frames drawn in the last
     * second.
     */
    public int getFps() { return fps; }

    /** Opens a screen (null closes the open one); the old screen is told it was removed. */
    public void setScreen(@javax.annotation.Nullable net.minecraft.client.gui.screens.Screen next) {
        if (screen != null && screen != next) screen.removed();
        // A null screen simply closes the open one here; Minecraft opens the title screen instead
        // when no level is loaded, or the death screen for a dead player.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }

    /** The link to the server, once the player has joined one. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return connection; }

    public void setConnection(net.minecraft.client.multiplayer.ClientPacketListener connection) { this.connection = connection; }

    public SkinManager getSkinManager() { return skinManager; }

    /** Runs the task on the client thread: queued until the client ticks. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued client-thread tasks (called by the launcher's client tick). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
