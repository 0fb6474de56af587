/*
 * Lists the current match setup issues in five fixed groups, errors before warnings in each, with
 * a fix button under issues that can be opened. init lays out the list at absolute y positions
 * that already subtract the scroll offset. For that reason every scroll and every new view clears
 * widgets and re-runs init. Text lines are stored with their colours and drawn clipped to the band
 * between y 32 and the viewport bottom, while buttons are hidden unless wholly inside it.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.room.SetupIssueDestination;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SetupIssuesScreen extends SetupScreen implements MatchSetupViewConsumer {
    /**
     * y is already scroll-adjusted when the line is built, so drawing needs no offset.
     */
    private record Line(FormattedCharSequence text, int y, int color) {}

    private final VerticalScrollState scroll = new VerticalScrollState();
    private final List<Line> lines = new ArrayList<>();
    /**
     * Unscrolled height of the laid-out list, used to clamp and to bound scrolling.
     */
    private int contentHeight;

    public SetupIssuesScreen(Screen back) {
        super(back, Component.translatable("screen.veiled.setup.issues"));
    }

    @Override
    public void refreshFromView() {
        refreshFromMatchSetup();
    }

    /**
     * clearWidgets is needed because init only adds widgets.
     */
    @Override
    public void refreshFromMatchSetup() {
        clearWidgets();
        init();
    }

    private int bottom() {
        return SetupLayout.viewportBottom(height);
    }

    @Override
    protected void init() {
        lines.clear();
        int x = SetupLayout.left(width);
        int w = SetupLayout.contentWidth(width);
        // Content starts at y 32 and moves up by the scroll offset.
        int y = 32 - scroll.offset();
        MatchSetupView view = ClientSetupSnapshotState.match();
        if (view != null) {
            // This list fixes the group display order, and groups without issues are skipped.
            for (String group : List.of("participants", "map", "roles", "settings", "server")) {
                var issues = view.issues().stream()
                        .filter(issue -> group(issue.destination()).equals(group))
                        .sorted(Comparator.comparing(issue -> issue.severity() != IssueSeverity.ERROR))
                        .toList();
                if (issues.isEmpty()) continue;
                lines.add(new Line(Component.translatable("screen.veiled.setup.group." + group).getVisualOrderText(), y, 0xFFFFCC66));
                y += 16;
                for (MatchSetupIssueView issue : issues) {
                    // When a fix button exists, the text wraps 56 pixels narrower.
                    int textWidth = SetupIssueNavigation.canOpen(issue) ? w - 56 : w;
                    for (FormattedCharSequence line : font.split(MatchSetupIssueText.message(issue), Math.max(1, textWidth))) {
                        lines.add(new Line(line, y, issue.severity() == IssueSeverity.ERROR ? 0xFFFF5555 : 0xFFFFFF55));
                        y += font.lineHeight + 2;
                    }
                    if (SetupIssueNavigation.canOpen(issue)) {
                        int buttonY = y;
                        Button fix = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.match_setup.fix"),
                                ignored -> SetupIssueNavigation.open(this, issue)).bounds(x, buttonY, Math.min(w, 80), 20).build());
                        // A button that would cross the clipped band is hidden entirely, since
                        // only text is scissored.
                        fix.visible = buttonY >= 32 && buttonY + 20 <= bottom();
                        y += 24;
                    }
                    // Ten pixels separate consecutive issues.
                    y += 10;
                }
            }
        }
        // Undoes the starting offset. For example, one group with one single-line issue and no
        // button, at line height 9, gives 16 + 11 + 10 = 37.
        contentHeight = y + scroll.offset() - 32;
        int old = scroll.offset();
        // When the list shrank and the offset had to be clamped, layout restarts with the
        // corrected offset. The second pass finds the same offset, so it does not recurse again.
        scroll.clamp(contentHeight, Math.max(0, bottom() - 32));
        if (old != scroll.offset()) {
            clearWidgets();
            init();
            return;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> onClose())
                .bounds(x, SetupLayout.footerY(height), w, 20)
                .build());
    }

    /**
     * NONE and RUNTIME issues both appear under the server group.
     */
    private static String group(SetupIssueDestination destination) {
        return switch (destination) {
            case PARTICIPANTS -> "participants";
            case MAP_SELECTION, MAP_MAINTENANCE -> "map";
            case ROLES, PRESET_SELECTION -> "roles";
            case GAME_SETTING -> "settings";
            case NONE, RUNTIME -> "server";
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the wheel over the list band scrolls, and any change forces a full relayout.
        if (mouseY >= 32 && mouseY < bottom() && scroll.scroll(verticalAmount, contentHeight, Math.max(0, bottom() - 32))) {
            refreshFromMatchSetup();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.enableScissor(SetupLayout.left(width), 32, SetupLayout.right(width), bottom());
        for (Line line : lines) graphics.text(font, line.text(), SetupLayout.left(width), line.y(), line.color(), false);
        graphics.disableScissor();
    }
}
