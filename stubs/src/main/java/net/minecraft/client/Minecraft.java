// Stand-in for Minecraft's Minecraft, not the real one: the client, with its current level and player.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * One instance keeps the client's level, player, options and renderers as plain fields that
 * callers set and read.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Thread gameThread = Thread.currentThread();
    public Options options = new Options();
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    public final DebugRenderer debugRenderer = new DebugRenderer(this);
    public final File gameDirectory = new File(".");
    public IntegratedServer singleplayerServer;
    public HitResult hitResult;
    private final LevelStorageSource levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    private Overlay overlay;
    private Entity cameraEntity;
    private volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /**
     * Always 0 here, unlike Minecraft, which returns the frames counted over the last second.
     */
    public int getFps() {
        return 0;
    }

    /**
     * Always null here, unlike Minecraft, which returns the main framebuffer.
     */
    public RenderTarget getMainRenderTarget() {
        return null;
    }

    public void stop() {
        running = false;
        if (singleplayerServer != null) singleplayerServer.halt(false);
    }

    public boolean isRunning() {
        return running;
    }
}
