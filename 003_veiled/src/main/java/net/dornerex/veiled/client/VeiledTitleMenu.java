/*
 * Rebuilds the vanilla title screen into a Veiled menu. It strips listed vanilla buttons, adds a
 * code field with join and host buttons, a status line and one button per discovered LAN game,
 * then positions them. One static Binding ties a single TitleScreen to its join controllers. The
 * binding is created on that screen's first AFTER_INIT and detached on the first tick that shows
 * another screen, or when the client stops. Detaching saves the typed code in draft, so the next
 * title screen starts with it. LAN discovery is shared across bindings, ticked only while a title
 * screen is shown, and closed otherwise.
 */
package net.dornerex.veiled.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.hosting.HostingEntryScreen;
import net.dornerex.veiled.client.hosting.LocalJoinController;
import net.dornerex.veiled.client.hosting.LocalSessionDiscovery;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.hosting.TitleJoinController;
import net.dornerex.veiled.hosting.lan.RichLanDiscovery;
import net.dornerex.veiled.hosting.protocol.lan.LanKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class VeiledTitleMenu {
    /**
     * Buttons are matched by translation key through key(), so a button whose label is not
     * translatable, or uses another key, stays.
     */
    private static final Set<String> REMOVED = Set.of(
            "menu.singleplayer", "menu.multiplayer", "menu.online",
            "menu.playdemo", "menu.resetdemo", "options.accessibility"
    );

    /**
     * The binding of the last initialised title screen. It is cleared on the first tick where the
     * current screen differs.
     */
    private static Binding active;
    private static LocalSessionDiscovery discovery;
    private static String draft = "";

    private VeiledTitleMenu() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen title) {
                // Later inits call start to reopen discovery, because the tick handler closes it
                // whenever no title screen is shown.
                if (discovery == null) discovery = new LocalSessionDiscovery();
                else discovery.start();
                // AFTER_INIT also fires when the same screen re-initialises, for example on
                // resize. That screen keeps its binding and controller state, and only its widgets
                // are rebuilt.
                if (active == null || active.screen != title) {
                    detach();
                    active = new Binding(title, draft);
                }
                active.widgets();
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (discovery != null && client.gui.screen() instanceof TitleScreen) discovery.tick();
            if (active != null) {
                // A binding whose screen is no longer current is detached before discovery is
                // closed below. The controller ticks only while its own screen is current.
                if (client.gui.screen() != active.screen) detach();
                else active.controller.tick();
            }
            // This runs on every tick a non-title screen is shown, not just once.
            if (!(client.gui.screen() instanceof TitleScreen)) closeDiscovery();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            detach();
            closeDiscovery();
        });
    }

    private static void closeDiscovery() {
        if (discovery != null) discovery.close();
    }

    private static void detach() {
        if (active != null) {
            // The text is read before close so the typed code survives. Discovery is not closed
            // here because it belongs to the static field, not the binding.
            draft = active.controller.raw();
            active.controller.close();
            active.localJoin.close();
            active = null;
        }
    }

    private static final class Binding {
        final TitleScreen screen;
        final TitleJoinController controller;
        final LocalJoinController localJoin;
        /**
         * Row buttons keyed by LAN listing. Their order on screen follows richTargets, not this
         * map.
         */
        final Map<LanKey, Button> rows = new LinkedHashMap<>();
        EditBox code;
        Button join;
        Button host;
        MultiLineTextWidget status;
        /**
         * lanTop and lanBottom bound the visible LAN rows vertically. layout sets them, and the
         * scroll handler uses them as its hit area. scroll is the index of the first visible row.
         */
        int lanTop;
        int lanBottom;
        int scroll;

        Binding(TitleScreen screen, String draft) {
            this.screen = screen;
            this.controller = new TitleJoinController(screen, draft);
            this.localJoin = new LocalJoinController(screen, discovery);
            // Returning true lets vanilla handle the scroll; false consumes it. The listener stays
            // on the screen after detach, and the active check makes it inert then. Only scrolls
            // inside the LAN band and the centred column count. For example, with 6 games on a
            // 400-high screen, rows is min(4, 240/24) = 4, so scroll stays within 0..2, and a
            // negative delta moves down by 1.
            ScreenMouseEvents.allowMouseScroll(screen).register((ignored, x, y, horizontal, delta) -> {
                if (active != this || y < lanTop || y >= lanBottom || x < (screen.width - Math.min(200, screen.width - 16)) / 2
                        || x >= (screen.width + Math.min(200, screen.width - 16)) / 2 || delta == 0) return true;
                int count = discovery.richTargets().size();
                int rows = Math.max(1, Math.min(4, (screen.height - 160) / 24));
                int next = Math.max(0, Math.min(Math.max(0, count - rows), scroll + (delta < 0 ? 1 : -1)));
                if (next == scroll) return true;
                scroll = next;
                refresh();
                layout();
                return false;
            });
        }

        void widgets() {
            Minecraft client = Minecraft.getInstance();
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            // Re-initialisation has rebuilt the widget list, so the old row buttons are gone.
            // refresh recreates them.
            rows.clear();
            widgets.removeIf(button -> button instanceof FriendsButton || REMOVED.contains(key(button)));
            // New widgets start at 0,0 with width 1. layout gives them their real position and
            // width.
            code = new EditBox(client.font, 0, 0, 1, 20, Component.translatable("menu.veiled.code"));
            code.setMaxLength(64);
            // The text is set before the responder is attached, so restoring it is not reported to
            // the controller as input.
            code.setValue(controller.raw());
            code.setResponder(controller::input);
            join = Button.builder(Component.translatable("menu.veiled.join"), ignored -> controller.join()).bounds(0, 0, 1, 20).build();
            host = Button.builder(Component.translatable("menu.veiled.host"), ignored -> client.gui.setScreen(new HostingEntryScreen(screen))).bounds(0, 0, 1, 20).build();
            status = new MultiLineTextWidget(0, 0, Component.empty(), client.font).setMaxWidth(200).setMaxRows(2);
            widgets.add(code);
            widgets.add(join);
            widgets.add(host);
            widgets.add(status);
            controller.renderer(this::refresh);
            layout();
        }

        void refresh() {
            // refresh may be called before widgets has built the buttons.
            if (join == null) return;
            var state = controller.state();
            // The join button, host button and LAN rows are disabled when multiplayer is
            // disallowed or hosting is busy. Join also needs a PUBLIC or FRIEND state.
            boolean allowed = Minecraft.getInstance().allowsMultiplayer() && !PrivateHosting.busy();
            join.setMessage(Component.translatable(state == TitleJoinController.State.PUBLIC ? "menu.veiled.join" : "menu.veiled.join_friend"));
            join.active = allowed && (state == TitleJoinController.State.PUBLIC || state == TitleJoinController.State.FRIEND);
            host.active = allowed;
            String message = switch (state) {
                case PUBLIC -> "menu.veiled.code";
                case CHECKING -> "menu.veiled.code_checking";
                case RETIRING -> "menu.veiled.code_retiring";
                case JOINING -> "menu.veiled.code_joining";
                case INVALID -> "menu.veiled.code_invalid_characters";
                case INCOMPLETE -> "menu.veiled.code_incomplete";
                case LOOKUP_FAILED -> "menu.veiled.code_lookup_failed";
                case NOT_FOUND -> "menu.veiled.code_not_found";
                case INCOMPATIBLE -> "menu.veiled.code_incompatible";
                case NOT_READY -> "menu.veiled.code_not_ready";
                case NOT_ACCEPTING -> "menu.veiled.code_not_accepting";
                default -> "menu.veiled.code";
            };
            // FRIEND shows the resolved room's host and map, or nothing if none resolved. PUBLIC
            // shows nothing. INCOMPLETE passes 4 into its message, and every other state shows its
            // own key.
            Component statusText = state == TitleJoinController.State.FRIEND
                    ? controller.resolvedRoom()
                    .map(room -> Component.translatable("menu.veiled.code_found",
                            Component.literal(room.hostDisplayName()), Component.literal(room.mapDisplayName())))
                    .orElse(Component.empty())
                    : state == TitleJoinController.State.PUBLIC ? Component.empty()
                    : state == TitleJoinController.State.INCOMPLETE
                    ? Component.translatable(message, 4)
                    : Component.translatable(message);
            if (state == TitleJoinController.State.LOOKUP_FAILED || state == TitleJoinController.State.NOT_FOUND
                    || state == TitleJoinController.State.NOT_READY || state == TitleJoinController.State.NOT_ACCEPTING) {
                statusText = statusText.copy().append(" \u00b7 ").append(Component.translatable("menu.veiled.code_checking_again"));
            }
            // True when visibility flips. For example, a hidden status receiving a non-empty text
            // gives false == false, which is true.
            boolean statusChanged = status.visible == statusText.getString().isEmpty();
            status.visible = !statusText.getString().isEmpty();
            status.setMessage(statusText);
            code.setTooltip(Tooltip.create(statusText));
            join.setTooltip(Tooltip.create(statusText));

            var targets = discovery.richTargets();
            // Keys of the games discovered now. Rows for games no longer listed are removed from
            // both the screen and the map.
            Set<LanKey> seen = targets.stream().map(target -> target.listing().key()).collect(Collectors.toSet());
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            boolean rowSetChanged = statusChanged;
            var iterator = rows.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (!seen.contains(entry.getKey())) {
                    widgets.remove(entry.getValue());
                    iterator.remove();
                    rowSetChanged = true;
                }
            }
            for (RichLanDiscovery.Target target : targets) {
                var listing = target.listing();
                LanKey key = listing.key();
                Button row = rows.get(key);
                // Existing buttons are updated in place, so repeated refreshes never add a second
                // button for the same game.
                if (row == null) {
                    row = Button.builder(Component.empty(), ignored -> localJoin.join(key)).bounds(0, 0, 1, 20).build();
                    rows.put(key, row);
                    widgets.add(row);
                    rowSetChanged = true;
                }
                Component map = listing.mapName().<Component>map(Component::literal).orElseGet(() -> Component.translatable("hosting.veiled.local.no_map"));
                row.setMessage(Component.translatable("menu.veiled.local_game", listing.hostName(), listing.population().connected(), listing.population().capacity(), map));
                // This switch expression has no default, so it must cover every arrival hint. A
                // new hint value stops compilation here until it is handled.
                row.setTooltip(Tooltip.create(Component.translatable(switch (listing.arrivalHint()) {
                    case WAITING_ROOM -> "hosting.veiled.local.arrival.waiting_room";
                    case PRIVATE_MATCH -> "hosting.veiled.local.arrival.private_match";
                    case PUBLIC_LOBBY -> "hosting.veiled.local.arrival.public_lobby";
                    case SERVER_WAITING -> "hosting.veiled.local.arrival.server_waiting";
                })));
                row.active = allowed;
            }
            // Uses the same page formula as the scroll handler. scroll is clamped again because
            // the game count may have shrunk: with 3 games and 4 rows per page, a scroll of 2
            // falls to 0.
            int rowsPerPage = Math.max(1, Math.min(4, (screen.height - 160) / 24));
            scroll = Math.max(0, Math.min(scroll, Math.max(0, targets.size() - rowsPerPage)));
            int index = 0;
            for (RichLanDiscovery.Target target : targets) {
                // Never null, because the loop above gave every current target a row.
                Button row = rows.get(target.listing().key());
                boolean visible = index >= scroll && index < scroll + rowsPerPage;
                if (row.visible != visible) rowSetChanged = true;
                row.visible = visible;
                ++index;
            }
            // Positions are recomputed only when a row or the status line changed visibility or
            // membership.
            if (rowSetChanged) layout();
        }

        void place(AbstractWidget widget, int x, int y, int width) {
            widget.setPosition(x, y);
            // Narrow screens can produce zero or negative widths, so every widget keeps at least
            // 1.
            widget.setWidth(Math.max(1, width));
        }

        void layout() {
            int screenWidth = screen.width;
            int outer = 8;
            int gap = 6;
            int iconWidth = Math.max(84, Minecraft.getInstance().font.width(host.getMessage()) + 16);
            int minimumPickerWidth = 200;
            // The width left for join between the code field and host button. For a screen 480
            // wide with iconWidth 84, 480 - 2*(8+6+84) = 284 is capped at 200. At width 280 it is
            // 84, below 100, so the controls stack instead.
            int primaryWidth = Math.min(minimumPickerWidth, screenWidth - 2 * (outer + gap + iconWidth));
            int visibleRows = (int) rows.values().stream().filter(row -> row.visible).count();
            boolean compact = primaryWidth >= 100;
            // Counts the rows to fit: one control row plus the bottom row when compact, four when
            // stacked, plus the visible LAN rows and status.
            int rowCount = (compact ? 2 : 4) + visibleRows + (status.visible ? 1 : 0);
            int rowHeight = Math.min(24, Math.max(20, screen.height / Math.max(1, rowCount)));
            // Starts a quarter down plus 48, but is pulled up so the last row ends 24 above the
            // bottom. At height 240 with 5 rows, rowHeight is 24 and y = min(108, 240-24-96) =
            // 108.
            int y = Math.max(0, Math.min(screen.height / 4 + 48, screen.height - 24 - (rowCount - 1) * rowHeight));
            int menuWidth = Math.min(200, screenWidth - 2 * outer);
            int menuX = (screenWidth - menuWidth) / 2;
            if (compact) {
                // In compact mode, LAN rows take join's x and width, so they line up beneath it.
                menuX = (screenWidth - primaryWidth) / 2;
                menuWidth = primaryWidth;
                place(code, menuX - gap - iconWidth, y, iconWidth);
                place(join, menuX, y, primaryWidth);
                place(host, menuX + primaryWidth + gap, y, iconWidth);
                y += rowHeight;
            } else {
                place(code, menuX, y, menuWidth);
                y += rowHeight;
                place(join, menuX, y, menuWidth);
                y += rowHeight;
                place(host, menuX, y, menuWidth);
                y += rowHeight;
            }
            lanTop = y;
            for (RichLanDiscovery.Target target : discovery.richTargets()) {
                Button row = rows.get(target.listing().key());
                if (row != null && row.visible) {
                    place(row, menuX, y, menuWidth);
                    y += rowHeight;
                }
            }
            lanBottom = y;
            // The status line sits below the LAN rows even while hidden, but takes up a row only
            // when visible.
            int statusWidth = Math.max(1, Math.min(200, screenWidth - 16));
            status.setX((screenWidth - statusWidth) / 2);
            status.setY(y);
            status.setMaxWidth(statusWidth);
            if (status.visible) y += rowHeight;
            int bottomWidth = Math.min(200, screenWidth - 2 * (outer + 24));
            int bottomX = (screenWidth - bottomWidth) / 2;
            int split = (bottomWidth - 4) / 2;
            // Options and quit share the bottom row, and the language icon sits 24 to the left of
            // it. At width 400, bottomWidth is 200 and split is 98, so quit starts at bottomX +
            // 102.
            for (AbstractWidget widget : Screens.getWidgets(screen)) {
                switch (key(widget)) {
                    case "menu.options" -> place(widget, bottomX, y, split);
                    case "menu.quit" -> place(widget, bottomX + split + 4, y, split);
                    case "options.language" -> widget.setPosition(bottomX - 24, y);
                    default -> {
                    }
                }
            }
        }
    }

    private static String key(AbstractWidget widget) {
        // Labels that are not translatable give an empty key, which matches neither REMOVED nor
        // any layout case.
        return widget.getMessage().getContents() instanceof TranslatableContents contents ? contents.getKey() : "";
    }
}
