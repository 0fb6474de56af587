/*
 * Lays out three translatable buttons (later, understood, help) along the bottom of an onboarding
 * caption card and adds them to the screen's widget list through Fabric's Screens.getWidgets. Each
 * frame, extract binds the controls to a runtime and its presentation generation, re-adds any
 * missing buttons, sizes them and draws them. hide clears that binding and disables the buttons.
 * Button presses, forwarded clicks and focus queries all pass through current(), so buttons left
 * in the widget list do nothing once their caption is stale.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class OnboardingCaptionControls {
    private final Screen screen;
    private final Button later;
    private final Button understood;
    private final Button help;
    private final List<Button> buttons;
    private OnboardingRuntime owner;
    /**
     * Presentation generation captured by the last extract; current() compares it so a click
     * cannot act on a caption that has been replaced.
     */
    private long generation;

    OnboardingCaptionControls(Screen screen) {
        this.screen = screen;
        this.later = Button.builder(Component.translatable("key.veiled.onboarding_skip"), button -> {
            if (current()) ClientOnboarding.dismiss();
        }).build();
        this.understood = Button.builder(Component.translatable("onboarding.veiled.understood"), button -> {
            if (current()) ClientOnboarding.acknowledge();
        }).build();
        this.help = Button.builder(Component.translatable("onboarding.veiled.help"), button -> {
            if (current()) ClientOnboarding.openHelp(screen, owner.active);
        }).build();
        this.buttons = List.of(later, understood, help);
        // hide runs before install, so the buttons join the screen invisible and inactive until
        // extract shows them.
        hide();
        install();
    }

    void extract(OnboardingRuntime runtime, GuiGraphicsExtractor graphics, UiRect card,
            int mouseX, int mouseY, float partial) {
        owner = runtime;
        generation = runtime.presentationGeneration;
        install();
        int gap = 4;
        // Three equal widths share the card after 6 px insets on each side and 4 px gaps; a 420 px
        // card gives (420 - 12 - 8) / 3 = 133. The floor of 1 keeps the width positive on very
        // narrow cards.
        int width = Math.max(1, (card.width() - 12 - (buttons.size() - 1) * gap) / buttons.size());
        for (Button button : buttons) {
            button.active = true;
            button.visible = true;
        }
        for (int index = 0; index < buttons.size(); index++) {
            Button button = buttons.get(index);
            // Buttons are 20 px tall and sit 24 px above the card bottom, leaving 4 px below the
            // row.
            button.setRectangle(width, 20, card.left() + 6 + index * (width + gap), card.bottom() - 24);
            button.extractRenderState(graphics, mouseX, mouseY, partial);
        }
    }

    void hide() {
        owner = null;
        for (Button button : buttons) {
            button.active = false;
            button.visible = false;
        }
    }

    int minimumCardWidth(Font font) {
        int captions = buttons.stream().mapToInt(button -> font.width(button.getMessage())).max().orElse(0);
        // Every button gets the widest caption plus 12 px padding, because extract gives all
        // buttons the same width; a widest caption of 50 gives 12 + 8 + 3 * 62 = 206.
        return 12 + (buttons.size() - 1) * 4 + buttons.size() * (captions + 12);
    }

    private void install() {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        // The contains check stops extract from adding the same button twice, since it calls
        // install on every frame.
        for (Button button : buttons) if (!widgets.contains(button)) widgets.add(button);
    }

    boolean focused() {
        return current() && screen.getFocused() instanceof Button focused && buttons.contains(focused);
    }

    boolean click(MouseButtonEvent event) {
        if (!current()) return false;
        for (Button button : buttons) {
            // Only buttons still in the screen's widget list receive the click; the first that
            // accepts it ends the loop.
            if (Screens.getWidgets(screen).contains(button) && button.mouseClicked(event, false)) return true;
        }
        return false;
    }

    /**
     * Fails unless this runtime is still current, still bound here, on the same presentation
     * generation with a clip active, the bound screen is the one shown, and the onboarding policy
     * allows display.
     */
    private boolean current() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime == null || runtime != owner || runtime.presentationGeneration != generation
                || runtime.active == null || screen != Minecraft.getInstance().gui.screen()
                || !OnboardingPolicy.visible(Minecraft.getInstance())) {
            return false;
        }
        return ClientOnboarding.activeCurrent(runtime, Minecraft.getInstance());
    }
}
