/*
 * Shows one role's detail page. When the role has a roster entry and no observer match is attached
 * to this screen, a header shows an enable/disable toggle and an eligibility line. Below it, a
 * scrollable body shows archetype and team, timing, ability text, after-death text and three score
 * metrics. Each render pass records the ability and after-death text tops and the content height,
 * which mouseClicked and mouseScrolled then read, so hit-testing and scrolling use the last drawn
 * frame. Right-clicking a linked role or term opens another role page or a book at that term.
 */
package net.dornerex.veiled.client.screen.book.screen;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.observer.ObserverBookScreen;
import net.dornerex.veiled.client.observer.ObserverReferenceNavigation;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTextRenderer;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.MatchSetupOwnedScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.roster.RoleScoreText;
import net.dornerex.veiled.client.screen.setup.roster.RosterEntryPresentation;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingListScreen;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingsViewConsumer;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.client.setup.RosterDraftActions;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class RoleInfoScreen extends VeiledSubScreen implements GameSettingsViewConsumer, MatchSetupOwnedScreen {
    private final RolePublicView role;
    /**
     * May be null when built through the two-argument constructor; it is only handed to the
     * onboarding exposure hook when the timing line is on screen.
     */
    private final BookWorkspaceToken referenceWorkspace;
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Height of the scrollable body in unscrolled coordinates, measured during render; it stays
     * zero until the first frame, so the first clamp and scroll see no content.
     */
    private int contentHeight;
    /**
     * Screen y where the ability text began on the last frame, scroll offset included;
     * mouseClicked subtracts it to get a y relative to the text block.
     */
    private int abilityTop;
    private int afterDeathTop;

    public RoleInfoScreen(Screen parent, RolePublicView role) {
        this(parent, role, null);
    }

    public RoleInfoScreen(Screen parent, RolePublicView role, BookWorkspaceToken referenceWorkspace) {
        super(parent, VeiledRoleText.roleName(role));
        this.role = role;
        this.referenceWorkspace = referenceWorkspace;
        RoomNavigation.child(parent, this);
    }

    /**
     * Pauses only when the back screen is not a match-setup screen and the superclass would pause.
     */
    @Override public boolean isPauseScreen() { return !(backScreen() instanceof MatchSetupOwnedScreen) && super.isPauseScreen(); }
    /**
     * Rebuilds every widget so the toggle label, its active state and the configure button follow
     * the latest model.
     */
    @Override public void refreshFromView() { clearWidgets(); init(); }
    @Override public void refreshFromGameSettings() { refreshFromView(); }

    /**
     * Keeps only settings whose catalog entry names this role as owner. It is empty for an
     * observer match, for a role with no roster entry, or before a settings view exists.
     */
    private List<GameSettingEntryView> roleSettings() {
        if (ObserverReferenceNavigation.match(this) != null) return List.of();
        if (RosterDraftActions.entry(SetupDashboardModel.get(), role.id()) == null) return List.of();
        GameSettingsView view = SetupDashboardModel.get().settingsView();
        return view == null ? List.of() : view.settings().stream()
                .filter(e -> GameSettingCatalog.require(e.id()).ownerRoleId().filter(role.id()::equals).isPresent()).toList();
    }

    @Override protected void init() {
        addSetupControls();
        // The configure button sits at y 70, which is why the body starts at 100 instead of 64
        // when it is present; its list uses the same ownership test as roleSettings.
        if (!roleSettings().isEmpty()) {
            Button configure = addRenderableWidget(Button.builder(
                    Component.translatable("screen.veiled.role.configure"),
                    button -> minecraft.gui.setScreen(new GameSettingListScreen(this,
                            Component.translatable("screen.veiled.role.rules", VeiledRoleText.roleName(role)),
                            key -> key.ownerRoleId().filter(role.id()::equals).isPresent())))
                    .bounds(SetupLayout.left(width), 70, SetupLayout.contentWidth(width), 20).build());
            configure.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.role.configure")));
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> goBack())
                .bounds(SetupLayout.left(width), SetupLayout.footerY(height), SetupLayout.contentWidth(width), 20).build());
    }

    private void addSetupControls() {
        // Observer pages are read-only, so no toggle is added.
        if (ObserverReferenceNavigation.match(this) != null) return;
        SetupDashboardModel model = SetupDashboardModel.get();
        RoleSetupEntryView entry = RosterDraftActions.entry(model, role.id());
        if (entry == null) return;
        // The label is fixed at init time from the current enabled state; refreshFromView rebuilds
        // it after a toggle changes the model.
        boolean present = SetupDashboardModel.get().enabled(entry);
        Button toggle = Button.builder(Component.translatable(present ? "screen.veiled.roster_setup.disable" : "screen.veiled.roster_setup.enable"), b -> RosterDraftActions.toggleRole(SetupDashboardModel.get(), role.id()))
                .bounds(SetupLayout.right(width) - 104, 32, 104, 20).build();
        toggle.setTooltip(Tooltip.create(RosterEntryPresentation.toggleTooltip(model, entry)));
        addRenderableWidget(toggle);
        // Whenever the model reports an edit-block reason, the toggle is greyed out but is still
        // added, so its tooltip stays available.
        toggle.active = model.editBlockedReason() == null;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        int contentX = SetupLayout.left(width), contentW = SetupLayout.contentWidth(width);
        SetupDashboardModel model = SetupDashboardModel.get();
        RoleSetupEntryView entry = ObserverReferenceNavigation.match(this) == null ? RosterDraftActions.entry(model, role.id()) : null;
        if (entry != null) {
            Component eligibility = RosterEntryPresentation.eligibility(model, entry);
            int color = 0xFFAAAAAA;
            // Grey is the default. Only for an enabled role with current validation does it turn
            // red when impossible or green when guaranteed, and impossible is checked first.
            if (model.enabled(entry) && RosterEntryPresentation.validationCurrent(model)) color = entry.impossible() ? 0xFFFF5555 : entry.guaranteed() ? 0xFF55FF55 : color;
            // Keeps 110 px clear on the right for the 104-wide toggle; Math.max stops the width
            // from going below 1 on a very narrow screen. The tooltip over the same strip (y 32 to
            // 52) shows the full text.
            graphics.text(font, font.substrByWidth(eligibility, Math.max(1, contentW - 110)).getString(), contentX, 38, color, false);
            if (mouseX >= contentX && mouseX < contentX + contentW - 110 && mouseY >= 32 && mouseY < 52)
                graphics.setTooltipForNextFrame(font, eligibility, mouseX, mouseY);
        }
        int top = roleSettings().isEmpty() ? 64 : 100;
        // For the general role, the first owned setting is read as the deadline: the value "0"
        // picks the default text, and any other value is shown as a day.
        if (role.id().equals("general") && !roleSettings().isEmpty()) {
            GameSettingEntryView deadline = roleSettings().getFirst();
            graphics.text(font, Component.translatable("screen.veiled.role.general.deadline", Component.translatable(
                    deadline.effectiveValue().equals("0") ? "screen.veiled.role.general.deadline.default" : "screen.veiled.role.general.deadline.day", deadline.effectiveValue())), contentX, 56, 0xFFAAAAAA, false);
        }
        // The viewport runs from top to 44 px above the bottom; for example, height 300 with top
        // 64 gives 192 px. The clamp uses contentHeight from the previous frame.
        scroll.clamp(contentHeight, Math.max(0, height - top - 44));
        graphics.enableScissor(contentX, top, contentX + contentW, height - 44);
        int y = top - scroll.offset();
        graphics.text(font, Component.empty().append(VeiledRoleText.archetype(role))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(VeiledRoleText.team(role)), contentX, y, 0xFFFFFFFF, true);
        y += font.lineHeight + 3 + 4;
        graphics.text(font, VeiledRoleText.timing(role), contentX, y, 0xFFFFFFFF, true);
        // Onboarding is marked only when the whole timing line lies inside the viewport, not when
        // it is scrolled off or clipped.
        if (y >= top && y + font.lineHeight <= height - 44) {
            ClientOnboarding.roleDetailVisible(role.id());
            OnboardingExposure.referenceDetailVisible(referenceWorkspace);
        }
        y += font.lineHeight + 8;
        graphics.text(font, Component.translatable("screen.veiled.role.ability").withStyle(ChatFormatting.BOLD), contentX, y, 0xFFFFFFFF, true);
        y += font.lineHeight + 3; abilityTop = y; y = RoleBookTextRenderer.drawWrapped(graphics, font, RoleBookText.translated(role.ability()).copy().withStyle(ChatFormatting.WHITE), contentX, y, contentW);
        // Vote-modifier exposure needs the ability block's first and last lines both visible.
        if (abilityTop >= top && y <= height - 44 && role.concepts().contains(RuleConcept.VOTE_COUNT_MODIFIER))
            OnboardingExposure.voteModifierVisible();
        y += 7; graphics.text(font, Component.translatable("screen.veiled.role.after_death").withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD), contentX, y, 0xFFFFFFFF, true);
        y += font.lineHeight + 3; afterDeathTop = y; y = RoleBookTextRenderer.drawWrapped(graphics, font, RoleBookText.translated(role.afterDeath()).copy().withStyle(ChatFormatting.GRAY), contentX, y, contentW);
        // The bottom of the third score line, minus top, plus the scroll offset, gives a height
        // independent of scrolling; for example, y 400, line height 9, top 64 and offset 50 give
        // 400 + 39 - 64 + 50 = 425.
        y += 9; drawScores(graphics, contentX, y); contentHeight = y + 3 * (font.lineHeight + 4) - top + scroll.offset();
        graphics.disableScissor();
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int top = roleSettings().isEmpty() ? 64 : 100;
        // Only right-clicks (button 1) inside the viewport are checked. The ability text is tried
        // first, then the after-death text, each against its own recorded top.
        if (event.button() == 1 && event.y() >= top && event.y() < height - 44) {
            RoleBookText.Target target = RoleBookText.targetAt(font, RoleBookText.translated(role.ability()), SetupLayout.contentWidth(width), event.x() - SetupLayout.left(width), event.y() - abilityTop);
            if (target == null) target = RoleBookText.targetAt(font, RoleBookText.translated(role.afterDeath()), SetupLayout.contentWidth(width), event.x() - SetupLayout.left(width), event.y() - afterDeathTop);
            if (target instanceof RoleBookText.Target.Role roleTarget) {
                UUID matchId = ObserverReferenceNavigation.match(this);
                BookReferenceView book = ClientBookReferenceState.viewForMatch(matchId);
                // The match id is null outside observer mode, and the reference view is looked up
                // for it. If the linked role is not found, the click falls through to the
                // superclass.
                RolePublicView linked = book == null ? null : book.roles().stream().filter(entry -> entry.id().equals(roleTarget.id())).findFirst().orElse(null);
                if (linked != null) { minecraft.gui.setScreen(new RoleInfoScreen(this, linked)); return true; }
            }
            if (target instanceof RoleBookText.Target.Term term && minecraft.player != null) {
                // When room navigation is required, it handles the term itself and no book screen
                // is opened here.
                if (RoomNavigation.required()) { RoomNavigation.openTerm(term.id()); return true; }
                UUID matchId = ObserverReferenceNavigation.match(this);
                if (matchId != null) {
                    ObserverBookScreen book = new ObserverBookScreen(this, matchId);
                    minecraft.gui.setScreen(book);
                    book.openTerm(term.id());
                    return true;
                }
                // Outside observer mode, the book is built on the player's current container menu,
                // with this screen as its parent.
                BookAndLetterScreen<AbstractContainerMenu> book = new BookAndLetterScreen<>(minecraft.player.containerMenu, minecraft.player, this);
                minecraft.gui.setScreen(book);
                book.openTerm(term.id());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double x, double y) {
        // Here height minus 108 or 144 equals height - top - 44 for top 64 or 100, so scrolling
        // uses the same viewport as the render clamp.
        return scroll.scroll(y, contentHeight, Math.max(0, height - (roleSettings().isEmpty() ? 108 : 144))) || super.mouseScrolled(mouseX, mouseY, x, y);
    }

    private void drawScores(GuiGraphicsExtractor graphics, int x, int y) {
        // With TOOLTIP_ONLY, styled hover text in the metrics shows only tooltips.
        ActiveTextCollector collector = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY);
        collector.accept(x, y, RoleScoreText.metric("complexity", role.complexity()).withStyle(ChatFormatting.GRAY).getVisualOrderText());
        collector.accept(x, y + font.lineHeight + 4, RoleScoreText.metric("stability", role.stability()).withStyle(ChatFormatting.GRAY).getVisualOrderText());
        // Mimicry is shown as a number only for GOOD-team roles with a non-negative value; every
        // other role gets the not-applicable text.
        Object mimicry = role.mimicry() >= 0 && role.team().equals("GOOD") ? Integer.valueOf(role.mimicry()) : Component.translatable("screen.veiled.role.not_applicable");
        collector.accept(x, y + (font.lineHeight + 4) * 2, RoleScoreText.metric("mimicry", mimicry).withStyle(ChatFormatting.GRAY).getVisualOrderText());
    }
}
