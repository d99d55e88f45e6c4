// Stand-in of the host (Minecraft 1.21.1): the client in one process with an integrated server.
// A hidden GLFW window with an OpenGL context is the main render target; the world is not drawn (each
// frame clears to one colour), the GUI is drawn onto an image that is put into the framebuffer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class Minecraft {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final List<ResourceLocation> VANILLA_LAYERS = List.of(
        ResourceLocation.fromNamespaceAndPath("minecraft", "hotbar"),
        ResourceLocation.fromNamespaceAndPath("minecraft", "crosshair"),
        ResourceLocation.fromNamespaceAndPath("minecraft", "overlay_message"));
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** What the last frame drew: the living entities, the GUI layers and the hand. */
    public final List<LivingEntity> renderedEntities = new ArrayList<>();
    public final List<ResourceLocation> renderedLayers = new ArrayList<>();
    public boolean handRendered;

    private final Camera camera = new Camera();
    private final RenderTarget mainTarget = new RenderTarget(WIDTH, HEIGHT);
    private final BufferedImage gui = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final IntBuffer upload = BufferUtils.createIntBuffer(WIDTH * HEIGHT);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private ClientPacketListener connection;

    public static Minecraft getInstance() { return instance; }

    /** Opens the hidden window (a display is needed, e.g. Xvfb) and makes the client. */
    public static Minecraft start() {
        // The event bus logs through log4j; the game's own logging setup is not part of the stand-in.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display?");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "melneto", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        instance = new Minecraft();
        return instance;
    }

    /** Starts the integrated server with the local player standing on the ground at the origin. */
    public void joinWorld() {
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        ServerPlayer sp = new ServerPlayer(server.overworld());
        sp.setPos(0, Level.GROUND_Y, 0);
        server.overworld().addFreshEntity(sp);
        server.getPlayerList().getPlayers().add(sp);
        level = new ClientLevel();
        player = new LocalPlayer(level);
        connection = new ClientPacketListener();
        level.syncFrom(server.overworld(), player);
    }

    public void leaveWorld() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ServerPlayer sp = server.getPlayerList().getPlayer(player.getUUID());
        server.getPlayerList().getPlayers().remove(sp);
        sp.discard();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        setScreen(null);
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
        level = null;
        player = null;
        connection = null;
    }

    public MinecraftServer getSingleplayerServer() { return server; }

    public ClientPacketListener getConnection() { return connection; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public Camera getMainCamera() { return camera; }

    /**
     * Ignores the server: any open pause screen pauses, whereas Minecraft pauses only in
     * singleplayer with the world not opened to LAN.
     */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    /** Runs the task on the client's next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }

    /** One game tick: the server's, then the client's. */
    public void runTick() {
        if (isPaused()) return;
        if (server != null) {
            // The integrated server ticks here on the client's thread, once per client tick,
            // whereas in Minecraft it runs on its own server thread.
            server.tick();
            level.syncFrom(server.overworld(), player);
        }
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (player != null) NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** A key press: counts a click on the mappings bound to it, and goes to the open screen. */
    public void pressKey(int key) {
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, GLFW.GLFW_PRESS));
        for (KeyMapping k : keyMappings) if (k.getKey() == key) k.click();
        // The screen always gets a scancode and modifiers of 0, whereas Minecraft passes GLFW's
        // real values.
        if (screen != null) screen.keyPressed(key, 0, 0);
    }

    /** The attack key; returns whether the attack went through. */
    public boolean attack() {
        InputEvent.InteractionKeyMappingTriggered e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered());
        if (e.shouldSwingHand()) player.swing();
        return !e.isCanceled();
    }

    public int runCommand(String line) throws CommandSyntaxException {
        return commands.execute(line, new CommandSourceStack());
    }

    private static boolean drawn(Event event) {
        return !((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled();
    }

    /** One frame at a partial tick between two game ticks. */
    public void render(float partialTick) {
        DeltaTracker delta = runsNormally -> partialTick;
        renderedEntities.clear();
        renderedLayers.clear();
        handRendered = false;
        if (level != null) {
            camera.setup(level, player, options.getCameraType() != CameraType.FIRST_PERSON, false, partialTick);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(partialTick,
                camera.getYRot(), camera.getXRot(), 0F));
            // The base field of view is fixed at 70, whereas Minecraft starts from the player's
            // FOV option.
            var fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(partialTick, 70.0, true));
            camera.applyView(angles.getYaw(), angles.getPitch(), angles.getRoll(), fov.getFOV());
            for (Entity e : level.entities()) {
                // Every living entity in the level counts as drawn unless the event is cancelled,
                // whereas Minecraft skips those outside the view frustum.
                if (e instanceof LivingEntity l && drawn(new RenderLivingEvent.Pre<>(l))) renderedEntities.add(l);
            }
            // Posted whatever the camera type, whereas Minecraft renders the hand, and posts this
            // event, only in first person.
            handRendered = drawn(new RenderHandEvent());
        }
        int[] pixels = ((DataBufferInt) gui.getRaster().getDataBuffer()).getData();
        java.util.Arrays.fill(pixels, 0);
        clearWorld();
        if (level != null) NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, delta));
        GuiGraphics g = new GuiGraphics(this, gui);
        if (level != null) {
            // Only these three vanilla layers exist, drawn as plain shapes and text, whereas
            // Minecraft has many more textured ones.
            for (ResourceLocation id : VANILLA_LAYERS) {
                if (drawn(new RenderGuiLayerEvent.Pre(id))) {
                    renderedLayers.add(id);
                    drawVanillaLayer(g, id.getPath());
                }
            }
            guiLayers.forEach((id, layer) -> {
                if (drawn(new RenderGuiLayerEvent.Pre(id))) {
                    renderedLayers.add(id);
                    layer.render(g, delta);
                }
            });
        }
        // The mouse is always passed as (-1, -1), so no widget shows hover, whereas Minecraft
        // passes the cursor's GUI position.
        if (screen != null) screen.render(g, -1, -1, partialTick);
        g.flush();
    }

    private void drawVanillaLayer(GuiGraphics g, String layer) {
        int w = WIDTH, h = HEIGHT;
        switch (layer) {
            case "hotbar" -> g.fill(w / 2 - 91, h - 22, w / 2 + 91, h, 0x90000000);
            case "crosshair" -> {
                g.fill(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
                g.fill(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
            }
            default -> {
                if (player.getActionBar() != null) g.drawCenteredString(font, player.getActionBar().getString(), w / 2, h - 36, 0xFFFFFFFF);
            }
        }
    }

    /** Clears the framebuffer to the world's colour and blends the GUI image over it. */
    public void present(BufferedImage image) {
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < HEIGHT; y++) upload.put((HEIGHT - 1 - y) * WIDTH, pixels, y * WIDTH, WIDTH);
        clearWorld();
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glRasterPos2f(-1F, -1F);
        GL11.glDrawPixels(WIDTH, HEIGHT, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, upload);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** The world is not drawn: the framebuffer is cleared to its one colour. */
    private static void clearWorld() {
        GL11.glClearColor(0.47F, 0.65F, 1F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    /** The framebuffer as an image, for a screenshot. */
    public BufferedImage screenshot() {
        ByteBuffer buf = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        GL11.glReadPixels(0, 0, WIDTH, HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        BufferedImage out = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                out.setRGB(x, y, (buf.get(i) & 0xFF) << 16 | (buf.get(i + 1) & 0xFF) << 8 | buf.get(i + 2) & 0xFF);
            }
        }
        return out;
    }
}
