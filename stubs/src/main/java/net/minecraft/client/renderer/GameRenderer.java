// Stand-in for the Minecraft client's GameRenderer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/**
 * Runs a frame: extracts the camera, the level state and the gui into the game render state,
 * then hands them to the renderers (which have no screen to draw on).
 */
public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final Camera mainCamera = new Camera();
    private final PanoramaRenderer panorama = new PanoramaRenderer();
    private final GuiRenderer guiRenderer = new GuiRenderer(gameRenderState.guiRenderState);
    private RenderTarget mainRenderTarget;
    /**
     * This stub only stores this flag and never reads it, unlike the game's renderer, which checks
     * it before drawing the outline of the targeted block.
     */
    private boolean renderBlockOutline = true;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget("Main", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT) { };
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public PanoramaRenderer panorama() {
        return panorama;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public void setRenderBlockOutline(boolean renderBlockOutline) {
        this.renderBlockOutline = renderBlockOutline;
    }

    /** Moves the camera to its entity for this frame. */
    public void update(DeltaTracker deltaTracker) {
        mainCamera.setEntity(minecraft.getCameraEntity());
        mainCamera.alignWithEntity(deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** Extracts the window, camera and level state of this frame. */
    public void extract(DeltaTracker deltaTracker, boolean advanceGameTime) {
        var window = minecraft.getWindow();
        gameRenderState.windowRenderState.width = window.getWidth();
        gameRenderState.windowRenderState.height = window.getHeight();
        var camera = gameRenderState.levelRenderState.cameraRenderState;
        Vec3 position = mainCamera.position();
        camera.pos = position;
        camera.entityRenderState.isPlayer = mainCamera.entity() == minecraft.player && minecraft.player != null;
        camera.entityRenderState.isLiving = camera.entityRenderState.isPlayer;
        if (mainRenderTarget.width != window.getWidth() || mainRenderTarget.height != window.getHeight()) {
            mainRenderTarget.resize(window.getWidth(), window.getHeight());
        }
        ClientLevel level = minecraft.level;
        if (level == null) return;
        GameRenderer renderer = this;
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionContext() {
            @Override
            public ClientLevel level() {
                return level;
            }

            @Override
            public GameRenderer gameRenderer() {
                return renderer;
            }

            @Override
            public LevelRenderState levelState() {
                return gameRenderState.levelRenderState;
            }
        });
    }

    /** Collects what the level would draw this frame; nothing is drawn. */
    public void renderLevel() {
        if (minecraft.level == null) return;
        PoseStack pose = new PoseStack();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return gameRenderState.levelRenderState;
            }

            @Override
            public PoseStack poseStack() {
                return pose;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return DISCARDING;
            }
        });
        renderItemInHand();
    }

    /**
     * Every submission is dropped in this stub, unlike the game's collector, which queues the
     * geometry and text it receives so they are drawn later in the frame.
     */
    private static final SubmitNodeCollector DISCARDING = new SubmitNodeCollector() {
        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                int lightCoords, int color, int backgroundColor, int outlineColor) {
        }
    };

    /**
     * This stub's body is empty, unlike the game's renderer, which draws the held item in first
     * person here.
     */
    private void renderItemInHand() {
    }

    /** One frame: level state when in a world, then the gui, extracted afresh. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        update(deltaTracker);
        extract(deltaTracker, advanceGameTime);
        renderLevel();
        gameRenderState.guiRenderState.reset();
        minecraft.gui.extractRenderState(new GuiGraphicsExtractor(minecraft, gameRenderState.guiRenderState), deltaTracker);
        guiRenderer.render();
    }

    @Override
    public void close() {
        guiRenderer.close();
    }
}
