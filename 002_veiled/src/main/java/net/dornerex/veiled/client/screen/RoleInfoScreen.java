/*
 * Shows one role's public details. When the role has a roster setup entry, it adds an enable or
 * disable toggle and a coloured status line. When any game settings belong to the role, it adds a
 * button that opens them. Below these sits a scrollable, clipped body with the role's identity,
 * timing, ability, after-death text and scores. Each render stores the body height and the
 * scrolled y of the two text paragraphs, and the click and scroll handlers use those values, so
 * they follow the most recent frame. Clicking a term in either paragraph opens the book screen at
 * that term.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientGameSettingsState;
import net.dornerex.veiled.client.ClientRosterSetupState;
import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.network.payload.SetRoleEnabledPayload;
import net.dornerex.veiled.network.view.GameSettingEntryView;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class RoleInfoScreen extends VeiledSubScreen
    implements GameSettingsViewConsumer, MatchSetupOwnedScreen {
  private final RolePublicView role;
  private final VerticalScrollState scroll = new VerticalScrollState();
  /**
   * Body height measured during the last render, in pixels, independent of the scroll offset; it
   * stays zero until the first frame has been drawn.
   */
  private int contentHeight;
  /**
   * Screen y of the ability paragraph in the last frame, already shifted by the scroll offset;
   * mouseClicked subtracts it to get a y relative to that paragraph.
   */
  private int abilityTop;
  private int afterDeathTop;

  /** Creates role info for {@code role}. */
  public RoleInfoScreen(Screen back, RolePublicView role) {
    super(back, VeiledRoleText.roleName(role));
    this.role = role;
  }

  /** Does not pause the game when opened from a match setup screen. */
  @Override
  public boolean isPauseScreen() {
    return !(backScreen() instanceof MatchSetupOwnedScreen) && super.isPauseScreen();
  }

  @Override
  public void refreshFromView() {
    // Clearing first stops init from stacking a second toggle, configure and back button over the
    // old ones; this rebuild is the only way the toggle label changes after the roster state
    // changes.
    clearWidgets();
    init();
  }

  /** Rebuilds when a per-role rule value changes. */
  @Override
  public void refreshFromGameSettings() {
    refreshFromView();
  }

  /**
   * Returns an empty list when the role has no roster setup entry or no settings view has arrived
   * yet, so a role outside the setup never gets the configure button or the general deadline line;
   * otherwise it keeps the entries whose catalog key names this role as owner. It recomputes on
   * every call, including several times per frame.
   */
  private List<GameSettingEntryView> roleSettings() {
    if (ClientRosterSetupState.entry(role.id()).isEmpty()) {
      return List.of();
    }
    GameSettingsView settings = ClientGameSettingsState.view();
    return settings == null
        ? List.of()
        : settings.settings().stream()
            .filter(
                entry ->
                    GameSettingCatalog.require(entry.id())
                        .ownerRoleId()
                        .filter(role.id()::equals)
                        .isPresent())
            .toList();
  }

  @Override
  protected void init() {
    addSetupControls();
    if (!roleSettings().isEmpty()) {
      // The opened list filters keys with the same owner-role test that roleSettings applies, and
      // it passes this screen as its back screen.
      Button configure =
          addRenderableWidget(
              Button.builder(
                      Component.translatable("screen.veiled.role.configure"),
                      _ ->
                          minecraft.gui.setScreen(
                              new GameSettingListScreen(
                                  this,
                                  Component.translatable(
                                      "screen.veiled.role.rules", VeiledRoleText.roleName(role)),
                                  key ->
                                      key.ownerRoleId().filter(role.id()::equals).isPresent())))
                  .bounds(
                      SetupLayout.left(width), 70, SetupLayout.contentWidth(width), 20)
                  .build());
      configure.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.role.configure")));
    }
    addRenderableWidget(
        Button.builder(Component.translatable("gui.veiled.back"), _ -> goBack())
            .bounds(
                SetupLayout.left(width),
                SetupLayout.footerY(height),
                SetupLayout.contentWidth(width),
                20)
            .build());
  }

  private void addSetupControls() {
    // With no setup entry there is no toggle, and extractRenderState draws no status line either.
    RoleSetupEntryView entry = ClientRosterSetupState.entry(role.id()).orElse(null);
    if (entry == null) {
      return;
    }
    // The click sends the inverse of the enabled flag captured when init ran, so repeated clicks
    // before a refresh all send the same value; the label updates only after refreshFromView
    // rebuilds from new roster state.
    Button toggle =
        Button.builder(
                Component.translatable(
                    entry.enabled()
                        ? "screen.veiled.roster_setup.disable"
                        : "screen.veiled.roster_setup.enable"),
                _ -> ClientPlayNetworking.send(new SetRoleEnabledPayload(role.id(), !entry.enabled())))
            .bounds(
                SetupLayout.right(width) - 104,
                32,
                104,
                20)
            .build();
    toggle.setTooltip(
        Tooltip.create(
            Component.translatable(
                entry.enabled()
                    ? "tooltip.veiled.roster.role.disable"
                    : "tooltip.veiled.roster.role.enable")));
    addRenderableWidget(toggle);
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    int left = SetupLayout.left(width);
    int contentWidth = SetupLayout.contentWidth(width);
    RoleSetupEntryView entry = ClientRosterSetupState.entry(role.id()).orElse(null);
    if (entry != null) {
      // The status is clipped to contentWidth minus 110, leaving room for the 104-wide toggle at
      // the right edge. For example, a content width of 300 leaves 190 pixels of text, and
      // Math.max keeps the width at least 1 on very narrow windows. Impossible is checked before
      // guaranteed, so red wins if both flags are set.
      Component status = RosterSetupScreen.eligibilityText(entry);
      graphics.text(
          font,
          font.substrByWidth(
                  status, Math.max(1, contentWidth - 110))
              .getString(),
          left,
          38,
          entry.impossible() ? 0xFFFF5555 : entry.guaranteed() ? 0xFF55FF55 : 0xFFAAAAAA,
          false);
      // Hovering rows 32 to 51 of the status area shows the full, unclipped status as a tooltip.
      if (mouseX >= left
          && mouseX < left + contentWidth - 110
          && mouseY >= 32
          && mouseY < 52) {
        graphics.setTooltipForNextFrame(font, status, mouseX, mouseY);
      }
    }
    // The body starts at 64 without the configure button and at 100 with it, because the button
    // spans rows 70 to 89; mouseClicked and mouseScrolled repeat these same two cases.
    int top = roleSettings().isEmpty() ? 64 : 100;
    // For the general role, row 56 shows the first owned setting as a deadline: the value "0"
    // selects the default wording, and any other value selects the day wording with the value as
    // its argument.
    if (role.id().equals("general") && !roleSettings().isEmpty()) {
      GameSettingEntryView setting = roleSettings().getFirst();
      graphics.text(
          font,
          Component.translatable(
              "screen.veiled.role.general.deadline",
              Component.translatable(
                  setting.effectiveValue().equals("0")
                      ? "screen.veiled.role.general.deadline.default"
                      : "screen.veiled.role.general.deadline.day",
                  setting.effectiveValue())),
          left,
          56,
          0xFFAAAAAA,
          false);
    }
    // Clamps against the content height from the previous frame and a viewport running from top to
    // 44 pixels above the bottom. For example, a height of 240 with top 100 gives a viewport of
    // 96.
    scroll.clamp(contentHeight, Math.max(0, height - top - 44));
    graphics.enableScissor(left, top, left + contentWidth, height - 44);
    int y = top - scroll.offset();
    Component identity =
        Component.empty()
            .append(VeiledRoleText.archetype(role))
            .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(VeiledRoleText.team(role));
    graphics.text(font, identity, left, y, 0xFFFFFFFF, true);
    y += font.lineHeight + 7;
    graphics.text(font, VeiledRoleText.timing(role), left, y, 0xFFFFFFFF, true);
    y += font.lineHeight + 8;
    graphics.text(
        font,
        Component.translatable("screen.veiled.role.ability").withStyle(ChatFormatting.BOLD),
        left,
        y,
        0xFFFFFFFF,
        true);
    y += font.lineHeight + 3;
    // Stored after the scroll shift, so a click's y minus this value is the y inside the paragraph
    // whatever the offset.
    abilityTop = y;
    // The return value of drawWrapped is used as the y just below the wrapped paragraph.
    y =
        RoleBookTextRenderer.drawWrapped(
            graphics, font, RoleBookText.translated(role.ability()).copy().withStyle(ChatFormatting.WHITE), left, y, contentWidth);
    y += 7;
    graphics.text(
        font,
        Component.translatable("screen.veiled.role.after_death")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD),
        left,
        y,
        0xFFFFFFFF,
        true);
    y += font.lineHeight + 3;
    // Recorded the same way as abilityTop, for the second term lookup in mouseClicked.
    afterDeathTop = y;
    y =
        RoleBookTextRenderer.drawWrapped(
            graphics,
            font,
            RoleBookText.translated(role.afterDeath()).copy().withStyle(ChatFormatting.GRAY),
            left,
            y,
            contentWidth);
    y += font.lineHeight;
    drawScores(graphics, left, y);
    // Adds the three score rows and then adds the scroll offset back, so the height does not
    // depend on scrolling. For example, with y 300, line height 9, top 64 and offset 20, the
    // result is 300 + 39 - 64 + 20 = 295.
    contentHeight = y + 3 * (font.lineHeight + 4) - top + scroll.offset();
    graphics.disableScissor();
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    int top = roleSettings().isEmpty() ? 64 : 100;
    // Term lookup runs only for the left button inside the body viewport. It tries the ability
    // paragraph first and falls back to the after-death paragraph; any other click goes to the
    // superclass.
    if (event.button() == 0 && event.y() >= top && event.y() < height - 44) {
      String term =
          RoleBookText.termAt(
              font,
              RoleBookText.translated(role.ability()),
              SetupLayout.contentWidth(width),
              event.x() - SetupLayout.left(width),
              event.y() - abilityTop);
      if (term == null) {
        term =
            RoleBookText.termAt(
                font,
                RoleBookText.translated(role.afterDeath()),
                SetupLayout.contentWidth(width),
                event.x() - SetupLayout.left(width),
                event.y() - afterDeathTop);
      }
      // The book screen needs a player, so no term opens without one. The screen is set before
      // openTerm is called on it.
      if (term != null && minecraft.player != null) {
        BookAndLetterScreen book = new BookAndLetterScreen(minecraft.player, this);
        minecraft.gui.setScreen(book);
        book.openTerm(term);
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    // 108 and 144 are 64 + 44 and 100 + 44, so this viewport matches the height minus top minus 44
    // used while rendering.
    return scroll.scroll(
            vertical, contentHeight, Math.max(0, height - (roleSettings().isEmpty() ? 108 : 144)))
        || super.mouseScrolled(x, y, horizontal, vertical);
  }

  private void drawScores(GuiGraphicsExtractor graphics, int x, int y) {
    // The tooltip-only collector lets the hover event that RoleScoreText attaches show each
    // metric's scale explanation without drawing other hover effects.
    ActiveTextCollector collector =
        graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY);
    collector.accept(
        x,
        y,
        RoleScoreText.metric("complexity", role.complexity())
            .withStyle(ChatFormatting.GRAY)
            .getVisualOrderText());
    collector.accept(
        x,
        y + font.lineHeight + 4,
        RoleScoreText.metric("stability", role.stability())
            .withStyle(ChatFormatting.GRAY)
            .getVisualOrderText());
    // Mimicry is shown as a number only for a non-negative value on the GOOD team; every other
    // case shows the not-applicable text.
    Object mimicry =
        role.mimicry() >= 0 && role.team().equals("GOOD")
            ? role.mimicry()
            : Component.translatable("screen.veiled.role.not_applicable");
    collector.accept(
        x,
        y + 2 * (font.lineHeight + 4),
        RoleScoreText.metric("mimicry", mimicry)
            .withStyle(ChatFormatting.GRAY)
            .getVisualOrderText());
  }
}
