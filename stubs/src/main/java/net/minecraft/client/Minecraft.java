// Stand-in for the Minecraft client's Minecraft (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.CrashReport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The client: holds the player, level, gui (with the current screen) and settings, and runs
 * queued tasks and the tick on its own thread. No rendering happens; a frame extracts the gui
 * into the gui render state, where it can be read back.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public Options options;
    public final Font font;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final GameNarrator narrator = new GameNarrator();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ResourceManager resourceManager;
    private final User user;
    private final DeltaTracker deltaTracker = DeltaTracker.ONE;
    private Thread thread = Thread.currentThread();
    private IntegratedServer singleplayerServer;
    private boolean pause;

    public Minecraft(File gameDirectory, User user, ResourceManager resourceManager) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.resourceManager = resourceManager;
        this.options = new Options(this, gameDirectory);
        this.font = new Font();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer();
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues the task for the client thread; it runs at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One frame: runs queued tasks, ticks when the game time advances, then extracts the gui. */
    public void runTick(boolean advanceGameTime) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (advanceGameTime) tick();
        gameRenderer.render(deltaTracker, true);
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        pause = gui.screen() != null && gui.isPausing() && singleplayerServer != null;
        gui.tick();
        soundManager.tick();
        pick();
        if (gui.screen() == null) handleKeybinds();
        if (player != null && !pause) player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * What the crosshair is on, worked out each tick: the nearest entity within 3 blocks that is
     * nearer than the block hit, else the block within 4.5 blocks (or a miss).
     */
    private void pick() {
        Entity camera = getCameraEntity();
        if (camera == null || level == null) {
            hitResult = null;
            return;
        }
        hitResult = camera.pick(4.5, 1.0F, false);
        Vec3 eye = camera.getEyePosition(1.0F);
        Vec3 end = eye.add(camera.getViewVector(1.0F).scale(3.0));
        double nearest = hitResult.getType() == HitResult.Type.MISS ? 9.0 : eye.distanceToSqr(hitResult.getLocation());
        for (Entity entity : level.getAllEntities()) {
            if (entity == camera || entity.isSpectator()) continue;
            Optional<Vec3> at = entity.getBoundingBox().clip(eye, end);
            if (at.isPresent() && eye.distanceToSqr(at.get()) < nearest) {
                nearest = eye.distanceToSqr(at.get());
                hitResult = new EntityHitResult(entity, at.get());
            }
        }
    }

    /**
     * With no screen open: attack clicks (after the pre-attack callbacks, which may take them),
     * use clicks, the number keys select a hotbar slot, the inventory key opens the inventory and the chat key the chat.
     */
    private void handleKeybinds() {
        int attacks = 0;
        while (options.keyAttack.consumeClick()) attacks++;
        boolean taken = player != null && (attacks > 0 || options.keyAttack.isDown())
                && ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(this, player, attacks);
        for (int i = taken ? attacks : 0; i < attacks; i++) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        if (player != null && gameMode != null && player.isUsingItem() && !options.keyUse.isDown()) gameMode.releaseUsingItem(player);
        for (int slot = 0; slot < options.keyHotbarSlots.length; slot++) {
            while (options.keyHotbarSlots[slot].consumeClick()) {
                if (player == null) continue;
                player.getInventory().setSelectedSlot(slot);
                player.connection.send(new ServerboundSetCarriedItemPacket(slot));
            }
        }
        continueAttack(!taken && options.keyAttack.isDown());
        while (options.keyInventory.consumeClick()) {
            if (player != null) gui.setScreen(new InventoryScreen(player));
        }
        while (options.keyChat.consumeClick()) gui.setScreen(new ChatScreen("", false));
    }

    /** An attack click attacks the entity or starts hitting the block the crosshair is on (block-attack callbacks first); the server decides the rest. */
    private boolean startAttack() {
        if (player != null && gameMode != null && hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
        if (player != null && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit.getDirection());
        }
        return false;
    }

    /** A use click: on the entity or block the crosshair is on, else the held item, each hand in turn until one acts. */
    private void startUseItem() {
        if (player == null || gameMode == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof EntityHitResult hit && gameMode.interact(player, hit.getEntity(), hit, hand) != InteractionResult.PASS) return;
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit) != InteractionResult.PASS) return;
            if (gameMode.useItem(player, hand) != InteractionResult.PASS) return;
        }
    }

    private void continueAttack(boolean attacking) {
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    /** Writes the crash report under crash-reports and returns the exit code. */
    public static int saveReport(File gameDirectory, CrashReport report, int reportExitCode) {
        StringWriter trace = new StringWriter();
        report.getException().printStackTrace(new PrintWriter(trace));
        Path file = gameDirectory.toPath().resolve("crash-reports").resolve("crash-" + System.currentTimeMillis() + "-client.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, trace.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return -1;
        }
        return reportExitCode;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Window getWindow() {
        return window;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public User getUser() {
        return user;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The host's integrated server took over (or, with null, left) this client's world. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public boolean allowsMultiplayer() {
        return true;
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean hasControlDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(224) || com.mojang.blaze3d.platform.InputConstants.isKeyDown(228);
    }

    public boolean hasShiftDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(225) || com.mojang.blaze3d.platform.InputConstants.isKeyDown(229);
    }

    /**
     * Leaves the world: the connection closes, the integrated server is told to stop (the host,
     * which runs it, then stops it), player and level go, the title screen opens.
     */
    public void disconnectFromWorld(Component reason) {
        ClientPacketListener connection = getConnection();
        if (connection != null) connection.getConnection().disconnect(reason);
        if (singleplayerServer != null) singleplayerServer.halt(false);
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        singleplayerServer = null;
        gui.setScreen(new TitleScreen());
    }
}
