// Stand-in for the Minecraft client's Screen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.impl.client.screen.ScreenEventStore;
import net.fabricmc.fabric.impl.client.screen.ScreenWidgetList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-screen view with a title and its widgets. Widgets added as renderable are drawn in
 * order and receive input; plain listeners only receive input.
 */
public abstract class Screen implements ContainerEventHandler, ScreenWidgetList {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean selfFocused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft == null ? new Font() : minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    /** Lays the screen out for the given size, replacing any earlier widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        ScreenEventStore.clear(this);
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, this, width, height);
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
        setInitialFocus();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
        setInitialFocus();
    }

    public void clearFocus() {
        setFocused((GuiEventListener) null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof AbstractWidget widget) renderables.remove(widget);
        children.remove(listener);
        if (focused == listener) setFocused((GuiEventListener) null);
    }

    /**
     * The drawn widgets as a live list: adding or removing here adds or removes the widget from
     * drawing and input alike.
     */
    @Override
    public final List<AbstractWidget> fabricWidgets() {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return renderables.get(index);
            }

            @Override
            public int size() {
                return renderables.size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                renderables.add(index, widget);
                children.add(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = renderables.remove(index);
                children.remove(widget);
                if (focused == widget) setFocused((GuiEventListener) null);
                return widget;
            }
        };
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
        this.selfFocused = focused;
        if (!focused) setFocused((GuiEventListener) null);
    }

    @Override
    public boolean isFocused() {
        return selfFocused;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** True while a text field has the focus, so typed keys belong to it. */
    public boolean isInputCaptured() {
        return focused instanceof EditBox || focused instanceof MultiLineEditBox;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen and any other key goes only to the focused child; the game's
        // screen also moves focus with Tab and the arrow keys, which this stub never does.
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return ContainerEventHandler.super.keyPressed(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    /** Draws the background, then every renderable widget in order. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(renderables)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Empty in this stub, so nothing is drawn behind the widgets, whereas the game's screen paints
     * a background here.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public final void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game's method of this name, no tooltip is drawn after the screen in this
        // stub.
        graphics.nextStratum();
        ScreenEvents.beforeExtract(this).invoker().beforeExtract(this, graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        ScreenEvents.afterExtract(this).invoker().afterExtract(this, graphics, mouseX, mouseY, partialTick);
    }

    protected void updateNarrationState(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getNarrationMessage());
    }
}
