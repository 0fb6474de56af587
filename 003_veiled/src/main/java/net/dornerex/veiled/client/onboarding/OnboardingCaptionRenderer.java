/*
 * Draws the active onboarding caption each frame and keeps its layout state on the runtime. It
 * first clears runtime.layoutDeferred whenever the viewport size or the protected rectangles
 * change, then starts recorded narration once. If subtitles are on, it tries a card width and then
 * a narrower floor, asking OnboardingCaptionLayout for a spot that avoids protected widgets and
 * the anchors the clip points at. On success it draws anchor outlines, the card, the text, and
 * either a skip hint or the controls, and records the reading budget and presentation state. When
 * subtitles are off, or no spot is found, and no audio is playing, it sets layoutFailed.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.MenuInputCapture;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class OnboardingCaptionRenderer {
    /**
     * Bounds for readingBudget, which otherwise grants six ticks per word.
     */
    private static final int MIN_READING_TICKS = 100;
    private static final int MAX_READING_TICKS = 360;

    private OnboardingCaptionRenderer() {
    }

    static void render(OnboardingRuntime runtime, Minecraft client, GuiGraphicsExtractor graphics,
            KeyMapping skip, OnboardingCaptionControls controls, int mouseX, int mouseY, float partial) {
        if (runtime == null || !OnboardingPolicy.visible(client)) {
            return;
        }
        // Width goes in the high 32 bits and height in the low 32 bits, so a change in either one
        // changes the value.
        long viewport = ((long) graphics.guiWidth() << 32) | graphics.guiHeight();
        if (runtime.viewportRevision != viewport) {
            runtime.viewportRevision = viewport;
            runtime.layoutDeferred.clear();
        }
        Screen screen = client.gui.screen();
        List<UiRect> protections = protectedBounds(runtime, screen, graphics);
        // List equality compares the rectangles in order, so an identical set of protections does
        // not clear the deferred layout.
        if (!runtime.layoutProtection.equals(protections)) {
            runtime.layoutProtection = protections;
            runtime.layoutDeferred.clear();
        }
        // The viewport and protection tracking above runs even when no caption is shown; drawing
        // stops here if there is no active clip, it is not current, or the track resources have
        // been reloaded since the runtime captured them.
        if (runtime.active == null || !ClientOnboarding.activeCurrent(runtime, client)
                || runtime.resourceGeneration != OnboardingTracks.generation()) {
            return;
        }
        boolean subtitles = OnboardingTriggers.PROGRESS.preference("subtitlesEnabled");
        // The flag stops later frames from calling play again for the same presentation.
        if (!runtime.audioAttempted) {
            runtime.audioAttempted = true;
            Identifier path = OnboardingTracks.sound(runtime.active, client);
            if (path != null && OnboardingTriggers.PROGRESS.preference("recordedNarrationEnabled")) {
                runtime.playback = runtime.narration.play(runtime.audioLease(), path);
            }
        }
        if (!subtitles) {
            // With subtitles off, a clip that is playing as audio still counts as presented, so
            // layoutFailed is set only when there is no playback.
            if (runtime.playback == null) runtime.layoutFailed = true;
            return;
        }
        List<UiRect> anchors = anchors(runtime, client);
        ArrayList<UiRect> obstacles = new ArrayList<>(protections);
        obstacles.addAll(anchors);
        MutableComponent text = OnboardingTracks.text(runtime.active, client);
        // The skip-key hint is shown only when there are no on-card buttons and the shortcut is
        // available.
        MutableComponent hint = controls == null && OnboardingShortcutPolicy.available(skip)
                ? Component.translatable("onboarding.veiled.skip", skip.getTranslatedKeyMessage()) : null;
        int minimumWidth = controls == null ? 1 : controls.minimumCardWidth(client.font);
        int ideal = Math.max(420, minimumWidth);
        int compact = Math.max(240, minimumWidth);
        // Example with no controls and a 320 px GUI: ideal is 420 and compact 240, so card =
        // min(420, 304) = 304 and floor = max(240, 228) = 240.
        int card = Math.min(ideal, graphics.guiWidth() - 16);
        int floor = Math.max(compact, card * 3 / 4);
        List<FormattedCharSequence> lines = List.of();
        List<FormattedCharSequence> hintLines = List.of();
        UiRect location = null;
        // Chat, no screen, and captured menus try top rows first; other screens start from the
        // bottom.
        boolean inventoryLike = screen instanceof ChatScreen || screen == null || MenuInputCapture.captured(screen);
        // Because floor is computed once, there are at most two attempts: the first width, then
        // floor. The loop breaks once a spot is found or floor is not narrower. If the card is
        // already narrower than the controls need, the loop does not run and location stays null.
        for (; card >= minimumWidth; card = floor) {
            lines = client.font.split(text, Math.max(1, card - 16));
            hintLines = hint == null ? List.of() : client.font.split(hint, Math.max(1, card - 16));
            int rows = lines.size() + hintLines.size();
            // Adds 12 px of padding without controls and 34 with them, making room for the 20 px
            // button row and its 4 px bottom gap; three lines at a line height of 9 with no
            // controls give 39.
            int height = rows * client.font.lineHeight + (controls == null ? 12 : 34);
            location = OnboardingCaptionLayout.place(graphics.guiWidth(), graphics.guiHeight(),
                    card, height, inventoryLike, obstacles);
            if (location != null || floor >= card) {
                break;
            }
        }
        // A failed placement clears rendered and captionTick, so this frame does not count as
        // showing the caption.
        if (location == null) {
            runtime.rendered = false;
            runtime.anchors.captionTick = 0;
            if (runtime.playback == null) runtime.layoutFailed = true;
            return;
        }
        graphics.nextStratum();
        anchors.forEach(anchor -> OnboardingSpotlight.outline(graphics, anchor));
        graphics.fill(location.left(), location.top(), location.right(), location.bottom(), 0xE0101010);
        // Text starts 6 px down and 8 px in, matching the 16 px taken off the wrap width.
        int y = location.top() + 6;
        for (FormattedCharSequence line : lines) {
            graphics.text(client.font, line, location.left() + 8, y, 0xFFFFFFFF, false);
            y += client.font.lineHeight;
        }
        for (FormattedCharSequence line : hintLines) {
            graphics.text(client.font, line, location.left() + 8, y, 0xFFCCCCCC, false);
            y += client.font.lineHeight;
        }
        if (controls != null) {
            controls.extract(runtime, graphics, location, mouseX, mouseY, partial);
            runtime.controls = controls;
        }
        // Narrator speech and the observer.portal presented report happen once per presentation
        // generation, not on every frame; speech is skipped when recorded audio is playing.
        if (runtime.narratedGeneration != runtime.presentationGeneration) {
            runtime.narratedGeneration = runtime.presentationGeneration;
            if (runtime.active.equals("observer.portal")) OnboardingTriggers.PROGRESS.presented(runtime.active);
            if (runtime.playback == null && OnboardingTriggers.PROGRESS.preference("narrationEnabled")) {
                client.getNarrator().saySystemNow(text);
            }
        }
        // Six ticks per whitespace-separated word, clamped; 4 words give 24, raised to 100, and 70
        // words give 420, capped at 360.
        int words = text.getString().split("\\s+").length;
        runtime.readingBudget = Math.clamp(words * 6, MIN_READING_TICKS, MAX_READING_TICKS);
        runtime.lastPresented = runtime.active;
        runtime.lastPresentedScope = runtime.activeScope;
        runtime.anchors.captionTick = runtime.exposures.tickCount;
        runtime.rendered = true;
    }

    /**
     * Collects the bounds of five anchor ids. With no screen, it also protects an 80 px strip at
     * the bottom and a 38 px strip at the top. With a screen, it walks nested containers using a
     * stack and adds each visible widget that has focus or is a text editor.
     */
    private static List<UiRect> protectedBounds(OnboardingRuntime runtime, Screen screen, GuiGraphicsExtractor graphics) {
        ArrayList<UiRect> result = new ArrayList<>();
        for (OnboardingAnchors.Id id : List.of(OnboardingAnchors.Id.ACTIONS, OnboardingAnchors.Id.SELF_SEAT,
                OnboardingAnchors.Id.TARGET, OnboardingAnchors.Id.SELECTOR, OnboardingAnchors.Id.ROLE_LINK)) {
            result.addAll(runtime.anchors.bounds(id, screen));
        }
        if (screen == null) {
            result.add(new UiRect(0, Math.max(0, graphics.guiHeight() - 80), graphics.guiWidth(), graphics.guiHeight()));
            result.add(new UiRect(0, 0, graphics.guiWidth(), 38));
            return result;
        }
        ArrayDeque<ContainerEventHandler> containers = new ArrayDeque<>();
        containers.push(screen);
        while (!containers.isEmpty()) {
            for (GuiEventListener child : containers.pop().children()) {
                if (child instanceof ContainerEventHandler container) containers.push(container);
                if (child instanceof AbstractWidget widget && widget.visible
                        && (widget.isFocused() || widget instanceof EditBox || widget instanceof MultiLineEditBox)) {
                    result.add(new UiRect(widget.getX(), widget.getY(), widget.getRight(), widget.getBottom()));
                }
            }
        }
        return result;
    }

    /**
     * Maps the clip id to the anchors it highlights; inventory.seats collects both SEATS and
     * SELF_SEAT. These rectangles are outlined and also passed to placement as obstacles, so the
     * card does not cover what it points at.
     */
    private static List<UiRect> anchors(OnboardingRuntime runtime, Minecraft client) {
        OnboardingAnchors registry = runtime.anchors;
        Screen screen = client.gui.screen();
        ArrayList<UiRect> result = new ArrayList<>();
        String clip = runtime.active;
        if (clip.equals("role.read")) result.addAll(registry.bounds(OnboardingAnchors.Id.ROLE_LINK, screen));
        if (clip.equals("ability.find")) result.addAll(registry.bounds(OnboardingAnchors.Id.SELECTOR, screen));
        if (clip.equals("inventory.seats")) result.addAll(registry.bounds(OnboardingAnchors.Id.SEATS, screen));
        if (clip.startsWith("vote.") || clip.equals("meeting.early_end") || clip.equals("inventory.seats")) {
            result.addAll(registry.bounds(OnboardingAnchors.Id.SELF_SEAT, screen));
        }
        if (clip.equals("book.open")) result.addAll(registry.bounds(OnboardingAnchors.Id.BOOK, screen));
        if (clip.startsWith("target.")) result.addAll(registry.bounds(OnboardingAnchors.Id.TARGET, screen));
        if (clip.startsWith("ability.") || clip.equals("prompt.new")) {
            result.addAll(registry.bounds(OnboardingAnchors.Id.ACTIONS, screen));
        }
        return result;
    }
}
