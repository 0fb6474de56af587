/*
 * Shows setup validation issues one per page. Errors are sorted before warnings, and each group is
 * sorted by code. Previous and next buttons appear only when a neighbouring page exists, and each
 * one changes the page, resets the scroll and rebuilds the widgets. A page's title and message are
 * wrapped to the content width and drawn in a clipped, scrollable area. Back and close both return
 * straight to the parent screen.
 */
package net.dornerex.veiled.client.screen;

import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.RoleSetupIssueText;
import net.dornerex.veiled.network.view.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.RoleSetupIssueView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Paginated, scrollable read-only page for one setup validation issue. */
public final class RoleSetupIssueScreen extends SetupScreen {
  private static final int CONTENT_TOP = 32;
  /**
   * Keeps the clipped body above the page counter at height minus 72 and the back button at height
   * minus 58.
   */
  private static final int FOOTER_CLEARANCE = 86;

  private final Screen parent;
  private final List<RoleSetupIssueView> issues;
  private int page;
  private final VerticalScrollState scroll = new VerticalScrollState();

  /** Opens issue pagination at {@code page}. */
  public RoleSetupIssueScreen(Screen parent, List<RoleSetupIssueView> issues, int page) {
    super(parent, Component.translatable("screen.veiled.roster_setup.issue_details"));
    this.parent = parent;
    // Comparing a boolean puts false first, so ERROR issues (false) come before WARNING ones and
    // the code breaks ties within each group.
    this.issues =
        issues.stream()
            .sorted(
                Comparator.comparing((RoleSetupIssueView issue) -> issue.severity() != RoleSetupIssueSeverity.ERROR)
                    .thenComparing(RoleSetupIssueView::code))
            .toList();
    // Keeps the page within 0 to size minus 1. For an empty list, min gives -1 and max raises it
    // to 0; the render then returns early and contentHeight returns 0.
    this.page = Math.max(0, Math.min(page, issues.size() - 1));
  }

  @Override
  protected void init() {
    if (page > 0) {
      addRenderableWidget(
          Button.builder(
                  Component.translatable("gui.veiled.previous"),
                  _ -> {
                    page--;
                    // Clamping against zero content and a zero viewport resets the offset, so the
                    // new page starts from the top.
                    scroll.clamp(0, 0);
                    // Rebuilding lets the button set follow the new page; for example, Previous
                    // disappears on page 0.
                    clearWidgets();
                    init();
                  })
              .bounds(width / 2 - 105, height - 34, 100, 20)
              .build());
    }
    if (page + 1 < issues.size()) {
      addRenderableWidget(
          Button.builder(
                  Component.translatable("gui.veiled.next"),
                  _ -> {
                    page++;
                    scroll.clamp(0, 0);
                    clearWidgets();
                    init();
                  })
              .bounds(width / 2 + 5, height - 34, 100, 20)
              .build());
    }
    addRenderableWidget(
        Button.builder(
                Component.translatable("gui.veiled.back"), _ -> minecraft.gui.setScreen(parent))
            .bounds(width / 2 - 50, height - 58, 100, 20)
            .build());
  }

  @Override
  public void refreshFromView() {}

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    if (issues.isEmpty()) {
      return;
    }
    RoleSetupIssueView issue = issues.get(page);
    // Clamped on every frame because the content height depends on both the current page and the
    // window width.
    scroll.clamp(contentHeight(), viewportHeight());
    int left = (width - contentWidth()) / 2;
    graphics.enableScissor(left, CONTENT_TOP, left + contentWidth(), height - FOOTER_CLEARANCE);
    int y = CONTENT_TOP - scroll.offset();
    int titleColor =
        switch (issue.severity()) {
          case ERROR -> 0xFFFF5555;
          case WARNING -> 0xFFFFFF55;
        };
    for (FormattedCharSequence line : font.split(issueTitle(issue), contentWidth())) {
      graphics.text(font, line, left, y, titleColor, false);
      y += font.lineHeight + 2;
    }
    y += 8;
    for (FormattedCharSequence line : font.split(RoleSetupIssueText.message(issue), contentWidth())) {
      graphics.text(font, line, left, y, 0xFFFFFFFF, false);
      y += font.lineHeight + 2;
    }
    graphics.disableScissor();
    // Drawn after the scissor is turned off so the one-based counter, for example 2/5, is not
    // clipped.
    graphics.text(
        font,
        Component.literal((page + 1) + "/" + issues.size()),
        width / 2 - 10,
        height - 72,
        0xFFAAAAAA,
        false);
  }

  private int contentWidth() {
    return SetupLayout.contentWidth(width);
  }

  private int viewportHeight() {
    // For example, a height of 240 gives 240 - 32 - 86 = 122 visible rows, and the value never
    // drops below zero.
    return Math.max(0, height - CONTENT_TOP - FOOTER_CLEARANCE);
  }

  private Component issueTitle(RoleSetupIssueView issue) {
    String severityKey =
        switch (issue.severity()) {
          case ERROR -> "screen.veiled.setup.severity.error";
          case WARNING -> "screen.veiled.setup.severity.warning";
        };
    return Component.translatable(severityKey)
        .append(": ")
        .append(Component.translatable("validation.veiled." + issue.code() + ".title"));
  }

  /**
   * Mirrors the render layout: each wrapped line takes line height plus 2, with an 8-pixel gap
   * between title and message. For example, two title lines and three message lines at line height
   * 9 give 5 * 11 + 8 = 63.
   */
  private int contentHeight() {
    if (issues.isEmpty()) {
      return 0;
    }
    RoleSetupIssueView issue = issues.get(page);
    int lines =
        font.split(issueTitle(issue), contentWidth()).size()
            + font.split(RoleSetupIssueText.message(issue), contentWidth()).size();
    return lines * (font.lineHeight + 2) + 8;
  }

  @Override
  public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    return scroll.scroll(vertical, contentHeight(), viewportHeight())
        || super.mouseScrolled(x, y, horizontal, vertical);
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }
}
