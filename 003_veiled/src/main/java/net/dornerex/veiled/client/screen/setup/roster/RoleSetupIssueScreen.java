/*
 * Shows one role setup issue per page, errors first and then by code. The selection is tracked by
 * a content key rather than an index, so when refreshFromView rebuilds the list from the dashboard
 * model's roster view, the same issue stays open, or the screen switches to a resolved message if
 * that issue has disappeared. Paging and refresh both rebuild the widgets through init.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.RoleSetupIssueText;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Pages through role setup issues, following the dashboard model's current view. */
public final class RoleSetupIssueScreen extends SetupScreen {
    private final Screen parent;
    /**
     * When non-null, refreshes keep only issues whose affected role ids contain it; only
     * refreshFromView applies this filter, and the constructor takes the given list as is.
     */
    private final String roleId;
    private List<RoleSetupIssueView> issues;
    private RoleIssueKey selected;
    /**
     * Set when the selected issue is missing from the refreshed list; it hides the paging buttons
     * and makes render show the resolved message.
     */
    private boolean resolved;
    private int page;
    private final VerticalScrollState scroll = new VerticalScrollState();

    public RoleSetupIssueScreen(Screen parent, List<RoleSetupIssueView> issues, int page) {
        this(parent, issues, page, null);
    }

    public RoleSetupIssueScreen(Screen parent, List<RoleSetupIssueView> issues, int page, String roleId) {
        super(parent, Component.translatable("screen.veiled.roster_setup.issue_details"));
        this.parent = parent;
        this.roleId = roleId;
        // false sorts before true, so ERROR issues come first; e.g. a WARNING with code "a" and an
        // ERROR with code "z" order as "z", then "a".
        this.issues = issues.stream().sorted(Comparator.comparing((RoleSetupIssueView i) -> i.severity()!=RoleSetupIssueSeverity.ERROR)
                .thenComparing(RoleSetupIssueView::code)).toList();
        // Clamps the requested page into the list; for an empty list, size-1 is -1 and max yields
        // 0, so page is 0 with no selection.
        this.page = Math.max(0, Math.min(page, this.issues.size()-1));
        this.selected = this.issues.isEmpty() ? null : RoleIssueKey.of(this.issues.get(this.page));
    }

    @Override protected void init() {
        if (!resolved && page>0) addRenderableWidget(Button.builder(Component.translatable("gui.veiled.previous"),
                ignored -> changePage(-1)).bounds(this.width/2-105, this.height-34, 100, 20).build());
        if (!resolved && page+1<issues.size()) addRenderableWidget(Button.builder(Component.translatable("gui.veiled.next"),
                ignored -> changePage(1)).bounds(this.width/2+5, this.height-34, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
                ignored -> minecraft.gui.setScreen(parent))
                .bounds(this.width/2-50, this.height-58, 100, 20).build());
    }

    private void changePage(int delta) {
        page += delta;
        selected = RoleIssueKey.of(issues.get(page));
        scroll.clamp(0,0);
        // Rebuilding the widgets lets the previous and next buttons reflect the new page's
        // position.
        clearWidgets();
        init();
    }

    @Override public void refreshFromView() {
        SetupDashboardModel model = SetupDashboardModel.get();
        RosterSetupView view = model.rosterView();
        // Skips the refresh, keeping the last list, while there is no roster view or while local
        // edits still await a preview; render shows the checking text in that second case.
        if (view == null || (model.dirty() && model.preview()==null)) return;
        issues = view.issues().stream().filter(i -> roleId==null || i.affectedPublicRoleIds().contains(roleId))
                .sorted(Comparator.comparing((RoleSetupIssueView i) -> i.severity()!=RoleSetupIssueSeverity.ERROR)
                        .thenComparing(RoleSetupIssueView::code)).toList();
        int current = -1;
        // Finds the selected issue's new position by key; e.g. if an earlier issue was fixed and
        // the selected one moved from index 2 to 1, page follows it to 1.
        for (int i=0; i<issues.size(); i++) if (RoleIssueKey.of(issues.get(i)).equals(selected)) {
            current = i; break;
        }
        // A selection that matches nothing marks the screen resolved; with no selection (empty
        // list at construction), it stays unresolved.
        resolved = selected != null && current<0;
        if (current>=0) page = current;
        clearWidgets();
        init();
    }

    /** Identifies an issue by code, arguments and affected roles rather than by its position in the list. */
    private record RoleIssueKey(String code, List<String> arguments, List<String> subjects) {
        static RoleIssueKey of(RoleSetupIssueView issue) {
            return new RoleIssueKey(issue.code(), issue.arguments(), issue.affectedPublicRoleIds());
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        SetupDashboardModel model = SetupDashboardModel.get();
        if (model.dirty() && model.preview()==null) {
            graphics.text(font, Component.translatable("screen.veiled.roster_setup.checking"),
                    (width-contentWidth())/2, 32, 0xFFFFFFFF, false);
            return;
        }
        if (resolved || issues.isEmpty()) {
            graphics.text(font, Component.translatable("screen.veiled.roster_setup.issue_resolved"),
                    (width-contentWidth())/2, 32, 0xFFFFFFFF, false);
            return;
        }
        // Clamps scroll against the current content height on each frame, since a refresh or a
        // width change can shorten the text.
        var issue = issues.get(page); scroll.clamp(contentHeight(), viewportHeight());
        // The scissor clips to y 32 through height-86, a band height-118 tall, which matches
        // viewportHeight.
        int left=(width-contentWidth())/2; graphics.enableScissor(left,32,left+contentWidth(),height-86);
        // Title is red for errors and yellow for warnings.
        int y=32-scroll.offset(), titleColor = switch(issue.severity()) { case ERROR->0xFFFF5555;
            case WARNING->0xFFFFFF55; };
        for (var line : font.split(issueTitle(issue), contentWidth()))
            {graphics.text(font,line,left,y,titleColor,false); y+=font.lineHeight+2;}
        y+=8;
        for (var line : font.split(RoleSetupIssueText.message(issue),contentWidth()))
            {graphics.text(font,line,left,y,0xFFFFFFFF,false); y+=font.lineHeight+2;}
        graphics.disableScissor();
        // The page counter is drawn after the scissor ends, so it never scrolls; e.g. the second
        // of five issues reads 2/5.
        graphics.text(font,Component.literal((page+1)+"/"+issues.size()),width/2-10,height-72,0xFFAAAAAA,false);
    }

    private int contentWidth() { return SetupLayout.contentWidth(this.width); }
    private int viewportHeight() { return Math.max(0,height-118); }

    private Component issueTitle(RoleSetupIssueView issue) {
        String severityKey = switch (issue.severity()) {
            case ERROR -> "screen.veiled.setup.severity.error";
            case WARNING -> "screen.veiled.setup.severity.warning";
        };
        return Component.translatable(severityKey).append(": ")
                .append(Component.translatable("validation.veiled."+issue.code()+".title"));
    }

    /**
     * Mirrors render's layout: each wrapped line is lineHeight+2 tall, plus the 8-pixel gap; e.g.
     * 2 title and 3 message lines at lineHeight 9 give 5*11+8 = 63.
     */
    private int contentHeight() {
        if (resolved || issues.isEmpty()) return 0;
        var issue = issues.get(page);
        return (font.split(issueTitle(issue),contentWidth()).size()
                +font.split(RoleSetupIssueText.message(issue),contentWidth()).size())*(font.lineHeight+2)+8;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel goes to the issue text first, and the base screen sees it only if scroll
        // reports it unhandled.
        return scroll.scroll(vertical, contentHeight(), viewportHeight()) || super.mouseScrolled(mouseX,mouseY,horizontal,vertical);
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
