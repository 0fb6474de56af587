/*
 * Shows a scrollable list of grimoire entries, one row per entry: the player's name, then the role
 * name with a living or dead label beside it, then a wrapped line of status marks. Row geometry is
 * worked out again in three places from the shared scroll offset. init places clickable role
 * names, mouseClicked finds a term under the cursor, and extractRenderState draws the text. Rows
 * are clipped to a band from y 34 to height minus 44, and each handled scroll rebuilds the widgets
 * so their positions follow the offset.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.ClientText;
import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.game.information.GrimoireEntry;
import net.dornerex.veiled.game.information.GrimoireMark;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.text.GameTerm;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GrimoireScreen extends VeiledSubScreen {
    /**
     * Unmodifiable copy made at construction, so later changes to the caller's list never show
     * here; List.copyOf throws on null elements.
     */
    private final List<GrimoireEntry> entries;
    private final VerticalScrollState scroll = new VerticalScrollState();

    public GrimoireScreen(Screen back, List<GrimoireEntry> entries) {
        super(back, Component.translatable("ui.veiled.grimoire"));
        this.entries = List.copyOf(entries);
    }

    /**
     * Content is at most 400 wide with a 20 pixel margin on each side, and at least 1 so wrapping
     * always gets a positive width; a 300 wide window gives 260, a 30 wide one gives 1.
     */
    private int contentWidth() {
        return Math.max(1, Math.min(400, width - 40));
    }

    /**
     * Height of the band between y 34 and height minus 44, so height minus 78, floored at 0 for
     * tiny windows.
     */
    private int viewportHeight() {
        return Math.max(0, height - 78);
    }

    /**
     * With no marks the whole line is one placeholder text; otherwise each mark becomes one part,
     * in list order.
     */
    private Component statuses(GrimoireEntry entry) {
        if (entry.marks().isEmpty()) {
            return Component.translatable("knowledge.veiled.grimoire.no_modifiers");
        }

        MutableComponent text = Component.empty();
        for (GrimoireMark mark : entry.marks()) {
            if (!text.getSiblings().isEmpty()) {
                text.append(" · ");
            }

            Component status = switch (mark.type()) {
                case STATUS -> mark.detailId()
                    .equals("poisoned")
                        ? RoleBookTermStyle.style(
                                GameTerm.POISONED, Component.translatable("status.veiled." + mark.detailId()))
                        : Component.translatable("status.veiled." + mark.detailId());
                case PROTECTED -> RoleBookTermStyle.style(
                        GameTerm.PROTECTION, Component.translatable("knowledge.veiled.grimoire.protected"));
                case MURDER_TARGET -> Component.translatable("knowledge.veiled.grimoire.murder_target");
            };
            text.append(status);
        }
        return text;
    }

    private int rowHeight(GrimoireEntry entry) {
        return font.lineHeight * 2
                + 12
                + font.split(statuses(entry), contentWidth()).size() * font.lineHeight;
    }

    private int contentHeight() {
        return entries.stream().mapToInt(this::rowHeight).sum();
    }

    @Override
    protected void init() {
        // Clamping first keeps the offset valid after a resize or a shorter entry list, before any
        // position is derived from it.
        scroll.clamp(contentHeight(), viewportHeight());
        int left = (width - contentWidth()) / 2;
        int y = 34 - scroll.offset();
        for (GrimoireEntry entry : entries) {
            RolePublicView roleView = ClientBookReferenceState.role(entry.roleId()).orElse(null);
            int roleY = y + font.lineHeight + 2;
            // A button is added only when the whole role line lies inside the visible band; this
            // is the exact inverse of the test extractRenderState uses to draw the name itself.
            if (roleView != null && roleY >= 34 && roleY + font.lineHeight <= height - 44) {
                Component role = VeiledRoleText.roleName(roleView);
                var roleButton = addRenderableWidget(new PlainTextButton(
                        left,
                        roleY,
                        Math.min(contentWidth(), font.width(role)),
                        font.lineHeight,
                        role,
                        ignored -> minecraft.gui.setScreen(new RoleInfoScreen(this, roleView)),
                        font));
                roleButton.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.role.open")));
            }
            // Advanced for every entry, with or without a button, so rows line up with the drawn
            // text.
            y += rowHeight(entry);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> goBack())
                .bounds(width / 2 - 100, height - 34, 200, 20)
                .build());
    }

    @Override
    public void refreshFromView() {
        clearWidgets();
        init();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // When the scroll state does not take the event, it passes to the parent handler and
        // nothing is rebuilt.
        if (!scroll.scroll(scrollY, contentHeight(), viewportHeight())) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        refreshFromView();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        if (event.button() == 0 && event.y() >= 34 && event.y() < height - 44) {
            int left = (width - contentWidth()) / 2;
            int y = 34 - scroll.offset();
            // Walks rows with the same geometry as rendering, testing the life label and then the
            // status line, with the click turned into offsets from that text's origin. For a row
            // at y 34 with a 9 pixel font, the life label starts at y 45, so a click at y 50 is
            // tested at offset 5.
            for (GrimoireEntry entry : entries) {
                RolePublicView roleView = ClientBookReferenceState.role(entry.roleId()).orElse(null);
                Component role = roleView == null ? ClientText.role(entry.roleId()) : VeiledRoleText.roleName(roleView);
                int lifeLeft = left + font.width(role) + 12;
                Component life = RoleBookTermStyle.style(
                        entry.alive() ? GameTerm.LIVING : GameTerm.DEAD,
                        Component.translatable(entry.alive() ? "status.veiled.alive" : "status.veiled.dead"));
                String term = RoleBookText.termAt(
                        font,
                        life,
                        Math.max(1, contentWidth() - font.width(role) - 12),
                        event.x() - lifeLeft,
                        event.y() - y - font.lineHeight - 2);
                // A null term means nothing was found in the life label, so the status line below
                // it is tried next.
                if (term == null) term = RoleBookText.termAt(
                        font,
                        statuses(entry),
                        contentWidth(),
                        event.x() - left,
                        event.y() - y - 2 * font.lineHeight - 4);
                // A found term opens the book at that term; without a client player the click
                // falls through instead.
                if (term != null && minecraft.player != null) {
                    var book = new BookAndLetterScreen(minecraft.player, this);
                    minecraft.gui.setScreen(book);
                    book.openTerm(term);
                    return true;
                }
                y += rowHeight(entry);
            }
        }
        return super.mouseClicked(event, focused);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = (width - contentWidth()) / 2;
        // Clips the row text to the band between y 34 and height minus 44; it is switched off
        // again after the loop.
        graphics.enableScissor(left, 34, left + contentWidth(), height - 44);
        // Without a game view, or when the id is not among its players, the player's UUID text is
        // shown as the name.
        PlayerGameView view = ClientGameState.view();
        int y = 34 - scroll.offset();
        for (GrimoireEntry entry : entries) {
            String player = view == null
                    ? entry.player().toString()
                    : view.players().stream()
                            .filter(value -> value.id().equals(entry.player()))
                            .map(PlayerPublicView::name)
                            .findFirst()
                            .orElse(entry.player().toString());
            graphics.text(font, Component.literal(player), left, y, 0xffffffff, false);

            RolePublicView roleView = ClientBookReferenceState.role(entry.roleId()).orElse(null);
            Component role = roleView == null ? ClientText.role(entry.roleId()) : VeiledRoleText.roleName(roleView);
            int roleY = y + font.lineHeight + 2;
            // Where a role button was added in init(), the button draws the role name itself.
            if (roleView == null || roleY < 34 || roleY + font.lineHeight > height - 44) {
                graphics.text(font, role, left, roleY, 0xffffffff, false);
            }

            Component life = RoleBookTermStyle.style(
                    entry.alive() ? GameTerm.LIVING : GameTerm.DEAD,
                    Component.translatable(entry.alive() ? "status.veiled.alive" : "status.veiled.dead"));
            RoleBookTextRenderer.drawWrapped(
                    graphics, font, life, left + font.width(role) + 12, roleY, Math.max(1, contentWidth() - font.width(role) - 12));
            RoleBookTextRenderer.drawWrapped(graphics, font, statuses(entry), left, y + 2 * font.lineHeight + 4, contentWidth());
            y += rowHeight(entry);
        }
        graphics.disableScissor();
    }
}
