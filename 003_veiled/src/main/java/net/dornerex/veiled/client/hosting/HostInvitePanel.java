/*
 * Builds the invite row that lets the local host see and copy the private-room join code. A caller
 * runs measure to get the row height for the space it has, then init to place the two buttons at a
 * position, then tick on each tick to pull a fresh InviteView and learn whether to reflow. extract
 * draws the backing and, for non-compact plans, the code and status lines. Each click and each
 * button refresh rechecks authority, which for the public constructor is the full owner test in
 * currentLocalOwner.
 */
package net.dornerex.veiled.client.hosting;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Current room code and connection state of the local host. */
public final class HostInvitePanel {
    /**
     * PAD and GAP space the buttons from the edge and from each other, CONTROL_HEIGHT is the
     * button height and TEXT_PAD the side margin for a label inside a button; with these values
     * COMPACT_HEIGHT is 20 + 8 = 28.
     */
    private static final int PAD = 4, GAP = 4, CONTROL_HEIGHT = 20, TEXT_PAD = 6;
    public static final int COMPACT_HEIGHT = CONTROL_HEIGHT + 2 * PAD;

    private final HostController host;
    private final Supplier<HostController.InviteView> snapshots;
    private final BooleanSupplier authority;
    private final Consumer<String> clipboard;
    private final Supplier<String> error;
    /**
     * Last snapshot read by measure, tick or a copy click; rendering, labels and detail text use
     * it rather than reading snapshots again.
     */
    private HostController.InviteView view;
    /**
     * Code last written to the clipboard; the copy button reads "copied" only while this equals
     * the current copyable code, so a new code brings back the normal label.
     */
    private JoinCode copied;
    private Button details, copy;
    /**
     * plan is null until measure runs; width and budget are the content width and clamped space
     * measure was given.
     */
    private Plan plan; private int x, y, width, budget;
    /**
     * Toggled by the details button; keeps its tooltip open without hover.
     */
    private boolean detailsPinned;

    /**
     * Geometry of one layout; compact plans carry no code box and no status lines, so only the two
     * buttons show.
     */
    private record Plan(int height, boolean compact, UiRect details, UiRect copy, UiRect code, int statusY, float scale, List<FormattedCharSequence> status) {}

    /** Bind one client-owned host controller. */
    public HostInvitePanel(HostController host) {
        this.host = Objects.requireNonNull(host);
        snapshots = host::inviteView;
        // Evaluated on every call, so losing ownership blocks clicks at once and greys the buttons
        // at the next refresh.
        authority = () -> currentLocalOwner() == host;
        clipboard = code -> Minecraft.getInstance().keyboardHandler.setClipboard(code);
        error = host::error;
        view = snapshots.get();
    }

    /**
     * Takes every source directly; host stays null, so forLocalOwner never reuses a panel built
     * here.
     */
    HostInvitePanel(Supplier<HostController.InviteView> snapshots, BooleanSupplier authority,
                    Consumer<String> clipboard, Supplier<String> error) {
        host = null;
        this.snapshots = snapshots; this.authority = authority; this.clipboard = clipboard; this.error = error;
        view = snapshots.get();
    }

    /**
     * Returns host only when every check holds: a private-room view with sharing rights, a running
     * controller owning this client session, the integrated server and its registered hosted
     * context being the ones the controller holds, the local player owning that context, and the
     * server's room epoch matching the view's, which rejects a view left from another room; any
     * failed check gives null.
     */
    private static net.dornerex.veiled.client.hosting.HostController currentLocalOwner() {
        Minecraft client = Minecraft.getInstance();
        RoomView room = ClientRoomState.view(); HostController host = PrivateHosting.host();
        if (room == null || room.mode() != WaitingMode.PRIVATE_ROOM || !room.capabilities().manageSharing()
                || host == null || host.state() != HostController.State.RUNNING || !host.ownsCurrentClientSession()) return null;
        IntegratedServer server = host.server(); HostedServerContext hosted = host.context();
        if (server == null || hosted == null || client.player == null
                || client.getSingleplayerServer() != server
                || HostedServerContexts.get(server) != hosted
                || !client.player.getUUID().equals(hosted.owner())) return null;
        GameManager manager = ServerRuntime.find(server);
        return manager == null || !room.roomEpoch().equals(manager.roomEpoch()) ? null : host;
    }

    /** Return whether {@code host} is still the host whose snapshot menu controls may mutate. */
    public static boolean isLocalOwner(HostController host) {
        // The null check stops a null argument from matching a null owner.
        return currentLocalOwner() == host && host != null;
    }

    public static net.dornerex.veiled.client.hosting.HostInvitePanel forLocalOwner(
            net.dornerex.veiled.client.hosting.HostInvitePanel current) {
        // Keeps the caller's panel when it is bound to the same owner, so pinned and copied state
        // survive; otherwise builds a new one, or returns null without a local owner.
        HostController host = currentLocalOwner();
        return host == null ? null : current != null && current.host == host
                ? current : new HostInvitePanel(host);
    }

    public int measure(Font font, int contentWidth, int remaining) {
        // The floor is TEXT_PAD on both sides plus, for each of two buttons, the 12-pixel label
        // margin used in refreshButtons and one ellipsis.
        if (contentWidth < 2 * TEXT_PAD + 2 * (12 + font.width("…"))) throw new IllegalArgumentException("Invite row needs more width");
        // Negative remaining space counts as zero, so init then rejects any plan with height.
        view = snapshots.get(); width = contentWidth; budget = Math.max(0, remaining);
        // Plans at the origin only to learn the height; init lays out again at the real position.
        return (plan = choose(font, view, 0, 0, contentWidth, budget)).height();
    }

    /** All mutations happen in response to rendered menu widgets, never from lazy tooltip creation. */
    public void init(Font font, int panelX, int panelY, Consumer<Button> add) {
        // measure must run first, and its plan must fit the budget it was given.
        if (plan == null || plan.height() > budget) throw new IllegalStateException("Reflow the invite panel first");
        // Keeps the compact choice from measure but recomputes the rectangles at the real
        // position.
        x = panelX; y = panelY; plan = layout(font, view, x, y, width, plan.compact());
        details = new PanelButton(plan.details(), () -> { if (authority.getAsBoolean()) detailsPinned = !detailsPinned; },
                this::detailText, () -> detailsPinned);
        copy = new PanelButton(plan.copy(), () -> {
            // Rechecks ownership and rereads the snapshot at click time, so a code that changed or
            // stopped being copyable since the last tick is not copied.
            if (!authority.getAsBoolean()) return;
            HostController.InviteView current = snapshots.get();
            if (!current.copyable()) return;
            // Storing current in view makes refreshButtons compare against the code just copied.
            JoinCode code = current.code(); clipboard.accept(code.value()); copied = code; view = current; refreshButtons(font);
        }, () -> Component.translatable("screen.veiled.host.copy_code").append(". ").append(detailText()), () -> false);
        // Labels are set only after both buttons exist, since refreshButtons touches both.
        add.accept(details); add.accept(copy); refreshButtons(font);
    }

    /** Returns true when the panel height changed and the caller must reflow it. */
    public boolean tick(Font font) {
        HostController.InviteView next = snapshots.get();
        Plan laid = choose(font, next, x, y, width, budget);
        // The view is updated even when a reflow is requested, so rendering uses the new snapshot
        // until then.
        view = next;
        // On a height change the old plan is kept and true returned; the caller must run measure
        // and init again.
        if (plan == null || laid.height() != plan.height()) return true;
        // Same height: adopt the new rectangles and move the existing buttons instead of
        // recreating them.
        plan = laid; place(details, plan.details()); place(copy, plan.copy()); refreshButtons(font); return false;
    }

    private static void place(Button button, UiRect bounds) {
        button.setPosition(bounds.left(), bounds.top()); button.setWidth(bounds.width());
    }

    private void refreshButtons(Font font) {
        boolean owner = authority.getAsBoolean();
        details.active = owner;
        copy.active = owner && view.copyable();
        // 12 pixels, twice TEXT_PAD, are kept free inside each button for its label margins.
        int labelWidth = Math.max(0, plan.details().width() - 12);
        // Compact rows put the code on the details button; full rows show only the title there,
        // since the code is drawn below.
        details.setMessage(Component.literal(plan.compact() ? compactLabel(font, view, labelWidth)
                : ellipsis(font, Component.translatable("hosting.veiled.invite.title").getString(), labelWidth)));
        MutableComponent label = Component.translatable(view.copyable() && Objects.equals(copied, view.code())
                ? "hosting.veiled.invite.copied" : "screen.veiled.host.copy_code");
        copy.setMessage(Component.literal(ellipsis(font, label.getString(), Math.max(0, plan.copy().width() - 12))));
    }

    private Component detailText() {
        MutableComponent text = (view.copyable()
                ? Component.translatable("hosting.veiled.invite.code_value", view.code().value())
                : Component.translatable("hosting.veiled.invite.no_code")).append("\n").append(status(view));
        String currentError = error.get();
        if (currentError != null) text.append("\n").append(Component.translatable(currentError));
        return text.append("\n").append(Component.translatable("hosting.veiled.invite.details_hint"));
    }

    public void extract(GuiGraphicsExtractor g, Font font) {
        if (plan == null) return;
        // Translucent dark backing over the planned height; compact rows draw nothing more because
        // the buttons carry the code.
        g.fill(x, y, x + width, y + plan.height(), 0xE0161B22);
        if (plan.compact()) return;
        UiRect box = plan.code();
        String text = codeText(view).getString();
        // When the scaled code overflows its box, only an ellipsis is drawn rather than a cut
        // code.
        if (font.width(text) * plan.scale() > box.width()) text = "…";
        // Centres the text: a 40-pixel code at scale 2 in a 192-wide box starts (192 - 80) / 2 =
        // 56 pixels in.
        float drawX = box.left() + (box.width() - font.width(text) * plan.scale()) / 2.0f;
        g.pose().pushMatrix();
        // The finally block restores the pose even if drawing throws, so later widgets are not
        // drawn scaled.
        try {
            g.pose().translate(drawX, box.top());
            g.pose().scale(plan.scale(), plan.scale());
            g.text(font, text, 0, 0, 0xFFFFFFFF, false);
        } finally { g.pose().popMatrix(); }
        int lineY = plan.statusY();
        for (FormattedCharSequence line : plan.status()) {
            g.text(font, line, x + PAD, lineY, 0xFFCCCCCC, false);
            // One pixel of leading between status lines, the same height layout counts.
            lineY += font.lineHeight + 1;
        }
    }

    private static net.dornerex.veiled.client.hosting.HostInvitePanel.Plan choose(Font font, HostController.InviteView view, int x, int y, int width, int remaining) {
        return layout(font, view, x, y, width, true);
    }

    private static net.dornerex.veiled.client.hosting.HostInvitePanel.Plan layout(Font font, HostController.InviteView view, int x, int y, int width, boolean compact) {
        // For width 200, inner is 192; if the longer copy label is 60 pixels, fullCopy is 72,
        // copyWidth min(72, 94) = 72 and detailsWidth 192 - 4 - 72 = 116, so details spans
        // x+4..x+120 and copy x+124..x+196.
        int inner = Math.max(1, width - 2 * PAD);
        // Sized for the longer of both copy labels so the button does not change width after a
        // copy.
        int fullCopy = Math.max(font.width(Component.translatable("screen.veiled.host.copy_code")),
                font.width(Component.translatable("hosting.veiled.invite.copied"))) + 2 * TEXT_PAD;
        int copyWidth = Math.min(fullCopy, Math.max(1, (inner - GAP) / 2));
        int detailsWidth = Math.max(1, inner - GAP - copyWidth);
        UiRect details = new UiRect(x + PAD, y + PAD, x + PAD + detailsWidth, y + PAD + CONTROL_HEIGHT);
        UiRect copy = new UiRect(details.right() + GAP, y + PAD, details.right() + GAP + copyWidth, y + PAD + CONTROL_HEIGHT);
        if (compact) return new Plan(COMPACT_HEIGHT, true, details, copy, null, 0, 1, List.of());
        // Doubles the code size only when the doubled text fits the inner width.
        float scale = font.width(codeText(view)) * 2 <= inner ? 2 : 1;
        UiRect code = new UiRect(x + PAD, details.bottom() + GAP, x + PAD + inner,
                details.bottom() + GAP + (int) Math.ceil(font.lineHeight * scale));
        int statusY = code.bottom() + GAP;
        List<FormattedCharSequence> lines = font.split(status(view), inner);
        // With a 9-pixel line at scale 2 the code box is y+28..y+46, statusY is y+50, and two
        // status lines give 50 + 2 * 10 + 4 = 74.
        int height = statusY - y + lines.size() * (font.lineHeight + 1) + PAD;
        return new Plan(height, false, details, copy, code, statusY, scale, lines);
    }

    /** Prefer the untruncated code; fall back to a state without hiding the unique code. */
    private static String compactLabel(Font font, HostController.InviteView view, int width) {
        // Without a copyable code, shows the short label for the lowercased code state.
        if (!view.copyable()) {
            return ellipsis(font, Component.translatable("hosting.veiled.invite.short."
                    + view.codeState().name().toLowerCase(Locale.ROOT)).getString(), width);
        }
        String code = view.code().value();
        String exact = Component.translatable("hosting.veiled.invite.code_value", code).getString();
        if (font.width(exact) <= width) return exact;
        // Next, shorten only the title and keep ": code" whole; when not even an ellipsis of title
        // fits, the bare code is returned, and PanelButton scales it down if it overflows.
        String suffix = ": " + code;
        int titleWidth = width - font.width(suffix);
        if (titleWidth >= font.width("…")) {
            return ellipsis(font, Component.translatable("hosting.veiled.invite.title").getString(), titleWidth) + suffix;
        }
        return code;
    }

    private static String ellipsis(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        // Too narrow for even an ellipsis gives an empty label.
        if (font.width("…") > width) return "";
        return font.plainSubstrByWidth(text, width - font.width("…")) + "…";
    }

    private static Component codeText(HostController.InviteView view) {
        return view.copyable() ? Component.literal(view.code().value())
                : Component.translatable("hosting.veiled.invite.no_code");
    }

    private static Component status(HostController.InviteView view) {
        // An unconfirmed code points to the hosting controls and any other state to the
        // join-friend menu, passed as the state message's argument.
        MutableComponent destination = Component.translatable(view.codeState()
                == net.dornerex.veiled.client.hosting.HostController.CodeState.UNCONFIRMED
                ? "hosting.veiled.controls" : "menu.veiled.join_friend");
        MutableComponent text = Component.translatable("hosting.veiled.invite.state."
                + view.codeState().name().toLowerCase(Locale.ROOT), destination);
        // Flags follow in a fixed order, each after a space.
        if (view.locked()) text.append(" ").append(Component.translatable("hosting.veiled.invite.locked"));
        if (view.lanEnabled()) text.append(" ").append(Component.translatable("hosting.veiled.invite.lan_enabled"));
        if (view.mapListingUpdateFailed()) text.append(" ")
                .append(Component.translatable("hosting.veiled.invite.map_update_failed"));
        return text;
    }

    /** A button that shows the complete explanation only while it is hovered, focused or pinned. */
    static final class PanelButton extends Button.Plain {
        private final Supplier<Component> description;
        private final BooleanSupplier pinned;

        PanelButton(UiRect bounds, Runnable action, Supplier<Component> description, BooleanSupplier pinned) {
            // The second argument is the click handler; the third builds a fresh copy of the
            // description on each call.
            super(bounds.left(), bounds.top(), bounds.width(), bounds.height(), Component.empty(),
                    ignored -> action.run(), ignored -> description.get().copy());
            this.description = description; this.pinned = pinned;
        }

        /**
         * The copy button passes a constant false, so only its hover or focus shows its tooltip.
         */
        boolean showsDetails() { return isHoveredOrFocused() || pinned.getAsBoolean(); }

        Component description() { return description.get(); }

        @Override
        public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int rawWidth = font.width(getMessage());
            // Labels wider than the button minus TEXT_PAD on each side are scaled down instead of
            // clipped: a 100-pixel label on an 80-pixel button uses scale 68 / 100 = 0.68, left
            // aligned and vertically centred.
            if (rawWidth > getWidth() - 2 * TEXT_PAD) {
                float scale = Math.max(1, getWidth() - 2 * TEXT_PAD) / (float) rawWidth;
                g.pose().pushMatrix();
                g.pose().translate(getX() + TEXT_PAD, getY() + (getHeight() - font.lineHeight * scale) / 2);
                g.pose().scale(scale, scale);
                // Inactive buttons draw in grey.
                g.text(font, getMessage(), 0, 0, active ? 0xFFFFFFFF : 0xFF909090, false);
                g.pose().popMatrix();
            } else super.extractContents(g, mouseX, mouseY, partialTick);
            if (showsDetails()) g.setTooltipForNextFrame(Minecraft.getInstance().font, description.get(), getX(), getY() + getHeight());
        }
    }
}
