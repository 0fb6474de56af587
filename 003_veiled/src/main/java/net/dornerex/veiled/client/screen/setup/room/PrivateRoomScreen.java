/*
 * Runs one private room as a single screen: a route held in per-room UI state picks what the body
 * shows, whether the lobby list, the map catalogue, roster or rules pages, presets, a setting, the
 * options list, access pages or the admissions drawer. Every rebuild runs init again, which
 * measures the layout, adds the navigation and utility buttons, mounts the page cached for the
 * current route into the body and adds the apply, discard, preview and start actions. tick polls
 * the client room view and rebuilds when capabilities, the invite panel, the access owner or, for
 * routes without a page, the room revision change. Navigation keeps the focused text field and the
 * lobby scroll anchor across rebuilds. Escape walks back along the route chain instead of closing
 * the screen.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.hosting.ClientHostedMapProgress;
import net.dornerex.veiled.client.hosting.ClientHostedMapSelection;
import net.dornerex.veiled.client.hosting.HostAccessPage;
import net.dornerex.veiled.client.hosting.HostCataloguePage;
import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.HostInvitePanel;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.hosting.admission.HostAccessModel;
import net.dornerex.veiled.client.hosting.admission.HostAdmissionPresenter;
import net.dornerex.veiled.client.hosting.admission.PendingAdmissionsDrawer;
import net.dornerex.veiled.client.onboarding.OnboardingActionConcepts;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.RoomScreenAccess;
import net.dornerex.veiled.client.screen.book.workspace.LocalBookAndLetterScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.MatchSetupIssueText;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupConfirmScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.roster.RosterSetupPage;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingsPage;
import net.dornerex.veiled.client.screen.widgets.CyclingControl;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupRecovery;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.client.voice.RoomVoiceStrip;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.SetupCapabilities;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/**
 * Lobby, map selection and every host settings page inside one private room.
 */
public final class PrivateRoomScreen extends Screen implements VeiledScreenInputPolicy, LiveVeiledScreen {
    /**
     * Replaced in init whenever SetupDashboardModel.get() returns a different instance, and the
     * room UI state is rebuilt along with it.
     */
    private SetupDashboardModel model = SetupDashboardModel.get();
    /**
     * Null until the first init that sees a room view; it is tied to an owner made of the session
     * token and the room epoch, so a new session or epoch discards it.
     */
    private RoomUiState state;
    private RoomLayout layout;
    private HostInvitePanel invite;
    private RoomVoiceStrip voice;
    private Button readyControl;
    /**
     * Records the ready button so extractRenderState can show the readiness onboarding topic only
     * while that button is visible and still a child of this screen.
     */
    void readyControl(Button button) {
        readyControl = button;
    }
    private Button apply;
    private Button discard;
    private Button start;
    private Button preview;
    private Button hostControls;
    /**
     * Starts at -1, so the first tick on a route with no page rebuilds unless the view reports
     * that same revision.
     */
    private long roomRevision = -1;
    private SetupCapabilities capabilities;
    /**
     * Scroll offset for body content built directly from the room view (lobby, view-only map,
     * presets); the options list uses settingsScroll, and contentHeight holds whichever of the two
     * was built last.
     */
    private final VerticalScrollState scroll = new VerticalScrollState();
    private int contentHeight;
    private final VerticalScrollState settingsScroll = new VerticalScrollState();
    /**
     * Pages are cached by route equality and survive rebuilds, so their own state persists; they
     * are closed only in dispose, or in disposeAccess for access routes.
     */
    private final Map<RoomRoute, RoomPage> pages = new HashMap<>();
    private RoomPage activePage;
    /**
     * While the admissions drawer is open, the origin page and the chrome widgets are held here,
     * outside children(), so they are drawn behind the drawer but receive no input.
     */
    private RoomPage coveredPage;
    private final List<AbstractWidget> coveredWidgets = new ArrayList<>();
    private UiRect drawerBody;
    /**
     * Worklist screen to reopen and the route to restore when the user leaves a location reached
     * through showIssue.
     */
    private Screen issueWorklist;
    private RoomRoute issueOrigin;
    /**
     * Exists only while the local host owns the room and has an admission summary; its change
     * callback only raises accessRefresh, which tick consumes.
     */
    private HostAccessModel access;
    private HostController accessOwner;
    private boolean accessRefresh;

    /**
     * Returns the host only when it is the local owner and HostAdmissionPresenter has a current
     * summary for it; otherwise null, which hides the ACCESS section and the admissions route.
     */
    private HostController localAccessOwner() {
        HostController host = PrivateHosting.host();
        return host != null && HostInvitePanel.isLocalOwner(host)
                && HostAdmissionPresenter.current(host) != null ? host : null;
    }

    /**
     * Compares by identity, so a different controller instance counts as a change even if it is
     * equal in content.
     */
    private boolean accessChanged() {
        return localAccessOwner() != accessOwner;
    }

    /**
     * Disposes the old model and its pages before building a new one, so no cached access page
     * keeps a model bound to a previous owner.
     */
    private void updateAccess() {
        HostController owner = localAccessOwner();
        if (owner == accessOwner) return;
        disposeAccess();
        accessOwner = owner;
        if (owner != null) access = new HostAccessModel(owner, () -> accessRefresh = true);
    }

    /**
     * Closes and evicts every cached page whose route reports the ACCESS section, then releases
     * the model; allowed() then rejects access routes until updateAccess sets a new owner.
     */
    private void disposeAccess() {
        pages.entrySet().removeIf(entry -> {
            if (entry.getKey().section() != RoomRoute.Section.ACCESS) return false;
            entry.getValue().close();
            return true;
        });
        if (access != null) access.dispose();
        access = null;
        accessOwner = null;
    }

    /**
     * Unmounts first so the active and covered pages leave the screen before every cached page is
     * closed; the worklist return is dropped along with them.
     */
    void dispose() {
        unmountPages();
        pages.values().forEach(RoomPage::close);
        pages.clear();
        disposeAccess();
        issueWorklist = null;
        issueOrigin = null;
        activePage = null;
    }

    /**
     * True on rules, roles or presets, or on the map section only for editors; && binds tighter
     * than ||, so the capability check applies to MAP alone, and the options route is always
     * excluded.
     */
    boolean setupContext() {
        return state != null && !state.options() && (
                state.section() == RoomRoute.Section.RULES
                        || state.section() == RoomRoute.Section.ROLES
                        || state.section() == RoomRoute.Section.MAP && capabilities.editSetup()
                        || state.presets());
    }

    public PrivateRoomScreen() {
        super(Component.translatable("screen.veiled.private_room"));
    }

    /**
     * Options takes precedence over the section, so options opened from the map section still
     * report ROOM_OPTIONS.
     */
    public DiagnosticWorkload workload() {
        if (state != null && state.options()) return DiagnosticWorkload.ROOM_OPTIONS;
        if (state != null && state.section() == RoomRoute.Section.MAP) return DiagnosticWorkload.MAP_CATALOGUE;
        return DiagnosticWorkload.OTHER;
    }

    /**
     * Does nothing without a local player, a room view or the viewReferences capability.
     */
    void showBook() {
        if (minecraft.player == null || ClientRoomState.view() == null
                || !ClientRoomState.view().capabilities().viewReferences()) return;
        minecraft.gui.setScreen(RoomNavigation.referenceChild(this,
                LocalBookAndLetterScreen.waitingRoom(minecraft.player, this)));
    }

    /** Opens the map section. */
    public void showMaps() {
        select(RoomRoute.Section.MAP);
    }

    /** Opens the location where {@code issue} can be resolved. */
    public void showIssue(Screen worklist, MatchSetupIssueView issue) {
        // Captures the current route before navigating, because navigate replaces state.route; a
        // GAME_SETTING issue also stores that route as the setting page's origin.
        if (state == null || !capabilities.editSetup()) return;
        RoomRoute origin = state.route;
        switch (issue.destination()) {
            case PARTICIPANTS -> select(RoomRoute.Section.LOBBY);
            case MAP_SELECTION -> select(RoomRoute.Section.MAP);
            case PRESET_SELECTION -> navigate(new RoomRoute.Presets());
            case ROLES -> select(RoomRoute.Section.ROLES);
            case GAME_SETTING -> navigate(new RoomRoute.Setting(issue.path(), state.route));
            // Unknown destinations return before the worklist fields are touched, so an earlier
            // issue return stays in place.
            default -> {
                return;
            }
        }
        // A worklist that is this screen is not kept, so onClose never reopens this screen as a
        // child of itself.
        issueWorklist = worklist == this ? null : worklist;
        issueOrigin = origin;
    }

    void openTerm(String id) {
        RoomNavigation.openTerm(this, id);
    }

    void showResult() {
        ClientMatchRecapStore.openLast();
    }

    /**
     * A section picked directly cancels any pending return to an issue worklist.
     */
    private void select(RoomRoute.Section section) {
        issueWorklist = null;
        issueOrigin = null;
        navigate(new RoomRoute.Page(section));
    }

    /**
     * A no-op without state or when the route is equal to the current one.
     */
    private void navigate(RoomRoute route) {
        if (state == null || state.route.equals(route)) return;
        // Focus and the lobby anchor are recorded while the old widgets and layout still describe
        // the old route, and only then are pages unmounted and the route swapped.
        rememberFocus();
        rememberLobbyAnchor();
        unmountPages();
        activePage = null;
        setDragging(false);
        setFocused(null);
        state.route = route;
        scroll.reset();
        // Width 0 means init has not run yet, so nothing is built. In the lobby the first rebuild
        // measures the new layout, the anchor is restored against it, and the second rebuild
        // places the rows at the restored offset.
        if (width > 0) {
            rebuildWidgets();
            if (isLobby()) {
                restoreLobbyAnchor(ClientRoomState.view());
                rebuildWidgets();
            }
        }
    }

    /**
     * Only an EditBox that is still a child is remembered, so a field already removed by a rebuild
     * is never restored.
     */
    private void rememberFocus() {
        if (getFocused() instanceof EditBox field && children().contains(field)) state.remember(field);
    }

    private void restoreFocus() {
        EditBox field = state.focusedField();
        if (field != null && field.visible && children().contains(field)) setFocused(field);
    }

    /**
     * super.rebuildWidgets clears every child before init runs, so the focused field is captured
     * first and matched to its rebuilt counterpart afterwards.
     */
    @Override
    protected void rebuildWidgets() {
        if (state != null) rememberFocus();
        super.rebuildWidgets();
        if (state != null) restoreFocus();
    }

    private boolean isLobby() {
        return state.route instanceof RoomRoute.Page page && page.section() == RoomRoute.Section.LOBBY;
    }

    /**
     * Without a room view nothing is built, and the screen stays empty until tick sees one.
     */
    @Override
    protected void init() {
        RoomView room = ClientRoomState.view();
        if (room == null) return;
        RoomUiState.Owner owner = new RoomUiState.Owner(ClientRoomSession.token(), room.roomEpoch());
        SetupDashboardModel currentModel = SetupDashboardModel.get();
        // A new session token, room epoch or dashboard model discards all cached pages and starts
        // from a fresh route state.
        if (state == null || !state.owner.equals(owner) || model != currentModel) {
            dispose();
            state = new RoomUiState(owner);
            model = currentModel;
        }
        capabilities = room.capabilities();
        updateAccess();
        // A route that the current capabilities forbid falls back to the lobby; for example losing
        // editSetup while on ROLES returns to LOBBY.
        if (!allowed(state.route)) {
            if (activePage != null) activePage.unmount();
            activePage = null;
            state.route = new RoomRoute.Page(RoomRoute.Section.LOBBY);
        }
        int utilityRows = utilityRows();
        List<RoomRoute.Section> sections = Arrays.stream(RoomRoute.Section.values())
                .filter(section -> allowed(new RoomRoute.Page(section)))
                .toList();
        // The rail is as wide as the widest allowed section label plus 24. With width 600 and a
        // widest label of 70 the rail would be 94, and 600 - 94 = 506 < 540, so the rail is
        // dropped.
        int railWidth = sections.stream()
                .mapToInt(section -> font.width(sectionLabel(section)))
                .max().orElse(0) + 24;
        if (width - railWidth < 540 || height < 280) railWidth = 0;
        layout = RoomLayout.measure(width, height, false, utilityRows, !state.options(), railWidth);
        // The invite panel is reused between rebuilds and only laid out when the header is at
        // least 44 high and the screen at least 80 wide; tick and rendering repeat that guard.
        invite = HostInvitePanel.forLocalOwner(invite);
        if (invite != null && layout.header().height() >= 44 && width >= 80) {
            invite.measure(font, width, 28);
            invite.init(font, 0, 16, widget -> addRenderableWidget(widget));
        }
        attachNavigation(sections);
        attachUtilities();
        // Pages are unmounted and mounted again on every rebuild, because clearing the widgets
        // removed whatever they had added.
        unmountPages();
        activePage = pageFor(state.route);
        // For admissions only drawerBody is set here; the drawer is mounted last by mountDrawer,
        // after every chrome widget exists and can be moved underneath it.
        if (state.route instanceof RoomRoute.Admissions) {
            drawerBody = layout.body();
        } else if (activePage != null) {
            activePage.mount(new RoomPageHost(this, widget -> addRenderableWidget(widget),
                    widget -> removeWidget(widget), layout.body()));
        } else if (state.options()) settingsBody();
        else body(room);
        // Cleared first so the options route ends up with no actions, and updateActions is skipped
        // through the apply != null checks.
        apply = null;
        discard = null;
        start = null;
        preview = null;
        // Four equal columns, at least 1 wide: apply, discard, preview, start.
        int part = Math.max(1, width / 4);
        if (!state.options()) {
            // While an operation awaits acknowledgment, the button resends it instead of applying
            // the draft again.
            apply = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.game_settings.apply"), ignored -> {
                if (ClientSetupOperations.awaitingAcknowledgment()) ClientSetupOperations.retry();
                else model.apply();
            }).bounds(0, layout.actions().top(), part, 20).build());
            discard = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.dashboard.discard"), ignored -> model.discard())
                    .bounds(part, layout.actions().top(), part, 20).build());
            start = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.match_setup.start"), ignored -> start())
                    .bounds(part * 3, layout.actions().top(), part, 20).build());
            preview = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.dashboard.public_preview"), ignored -> {
                // Unsaved changes open the draft preview when it has a book; a clean model opens
                // the committed reference document; otherwise the click does nothing.
                SetupPreviewProtocol.Result draftPreview = model.preview();
                PublicReferenceDocument document = ClientBookReferenceState.documentForMatch(null);
                if (model.dirty() && draftPreview != null && draftPreview.book() != null) {
                    minecraft.gui.setScreen(RoomNavigation.setupChild(this, RoomScreenAccess.preview(this, draftPreview)));
                } else if (!model.dirty() && document != null) minecraft.gui.setScreen(RoomNavigation.referenceChild(this, RoomScreenAccess.preview(this, document)));
            }).bounds(part * 2, layout.actions().top(), part, 20).build());
        }
        voice = RoomVoiceStrip.add(this, width, layout.voice().top(), widget -> addRenderableWidget(widget));
        if (apply != null) updateActions();
        // Must run after every other widget is added, since the drawer moves all present widgets
        // under itself.
        if (state.route instanceof RoomRoute.Admissions admissions) mountDrawer(admissions);
    }

    /**
     * Pulls every widget added so far out of children() and keeps it in coveredWidgets. The origin
     * page is mounted with callbacks that add to that same list, so its widgets are drawn but
     * cannot be used. Expects activePage to be the drawer page chosen for this route in init.
     */
    private void mountDrawer(RoomRoute.Admissions route) {
        List<AbstractWidget> chrome = children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .toList();
        chrome.forEach(this::removeWidget);
        coveredWidgets.addAll(chrome);
        coveredPage = pageFor(route.origin());
        if (coveredPage != null) coveredPage.mount(new RoomPageHost(this,
                coveredWidgets::add, coveredWidgets::remove, layout.body()));
        UiRect body = layout.body();
        // The drawer takes the right three quarters of the body; with body left 100 and width 400
        // it starts at 200, with the back button on the top 20 pixels and the drawer content
        // starting 24 pixels down.
        int left = body.left() + body.width() / 4;
        drawerBody = new UiRect(left, body.top() + 24, body.right(), body.bottom());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
                ignored -> onClose()).bounds(left, body.top(), body.right() - left, 20).build());
        activePage.mount(new RoomPageHost(this, widget -> addRenderableWidget(widget),
                this::removeWidget, drawerBody));
    }

    /**
     * Leaves activePage set for the caller to clear; a null drawerBody tells scrolling and
     * rendering that no drawer is open.
     */
    private void unmountPages() {
        if (activePage != null) activePage.unmount();
        if (coveredPage != null) coveredPage.unmount();
        coveredPage = null;
        coveredWidgets.clear();
        drawerBody = null;
    }

    /**
     * Options inherits the permission of the route it was opened from; the access section and
     * admissions need a live access model.
     */
    private boolean allowed(RoomRoute route) {
        return switch (route) {
            case RoomRoute.Page page -> switch (page.section()) {
                case LOBBY -> true;
                case MAP -> capabilities.viewReferences() || capabilities.editSetup();
                case ROLES, RULES -> capabilities.editSetup();
                case ACCESS -> access != null;
            };
            case RoomRoute.Presets ignored -> capabilities.editSetup();
            case RoomRoute.Setting ignored -> capabilities.editSetup();
            case RoomRoute.Options options -> allowed(options.origin());
            case RoomRoute.Admissions ignored -> access != null;
        };
    }

    /**
     * Options and presets never get a page object. computeIfAbsent stores nothing for a null
     * result, so the lobby and the view-only map are re-evaluated each time and fall through to
     * the lobby content body.
     */
    private RoomPage pageFor(RoomRoute route) {
        if (route instanceof RoomRoute.Options || route instanceof RoomRoute.Presets) return null;
        return pages.computeIfAbsent(route, key -> switch (key) {
            case RoomRoute.Page page -> switch (page.section()) {
                case LOBBY -> null;
                case MAP -> capabilities.editSetup() ? new HostCataloguePage() : null;
                case ROLES -> new RosterSetupPage();
                case RULES -> new GameSettingsPage();
                case ACCESS -> new HostAccessPage(access);
            };
            case RoomRoute.Options ignored -> null;
            case RoomRoute.Presets ignored -> null;
            case RoomRoute.Setting setting -> settingsFor(setting.id());
            case RoomRoute.Admissions ignored -> new PendingAdmissionsDrawer(access);
        });
    }

    /**
     * A setting owned by a role opens that role's page, while any other setting opens its
     * section's page; both are built around the requested setting id.
     */
    private static GameSettingsPage settingsFor(String settingId) {
        GameSettingDefinition setting = GameSettingCatalog.require(settingId);
        return (GameSettingsPage) setting.ownerRoleId()
                .map(role -> new GameSettingsPage(role, settingId))
                .orElseGet(() -> new GameSettingsPage(setting.section(), settingId));
    }

    private void attachNavigation(List<RoomRoute.Section> sections) {
        UiRect navigation = layout.navigation();
        // When the measured body starts at x 0, a single cycling selector replaces the rail and is
        // disabled if only one section is allowed.
        if (layout.body().left() == 0) {
            var selector = new CyclingControl<>(sections, state::section,
                    value -> Component.translatable("screen.veiled.room.section",
                            sectionLabel(value)), this::select,
                    new UiRect(0, navigation.top(), width, navigation.top() + 20));
            addRenderableWidget(selector.widget()).active = sections.size() > 1;
            return;
        }
        // Rail buttons are 24 pixels apart; only the button for the exact current route is
        // inactive, so on a setting or options route every section button stays clickable.
        for (int i = 0; i < sections.size(); i++) {
            RoomRoute.Section section = sections.get(i);
            int y = navigation.top() + i * 24;
            RoomRoute.Page route = new RoomRoute.Page(section);
            addRenderableWidget(Button.builder(sectionLabel(section), ignored -> navigate(route))
                    .bounds(navigation.left(), y, navigation.width() - 4, 20).build())
                    .active = !route.equals(state.route);
        }
    }

    private static Component sectionLabel(RoomRoute.Section section) {
        return Component.translatable(switch (section) {
            case LOBBY -> "screen.veiled.dashboard.players";
            case MAP -> "screen.veiled.dashboard.map";
            case ROLES -> "screen.veiled.dashboard.roles";
            case RULES -> "screen.veiled.dashboard.rules";
            case ACCESS -> "screen.veiled.room.access";
        });
    }

    /**
     * attachUtilities dispatches on position, so the order matters: 0 options, 1 chat, 2 requests
     * for hosts and exit for others, 3 stop hosting.
     */
    private Component[] utilityLabels() {
        return capabilities.manageSharing() ? new Component[]{
                Component.translatable("options.title"), Component.translatable("screen.veiled.room.chat"),
                Component.translatable("hosting.veiled.access.requests"),
                Component.translatable("screen.veiled.room.stop_hosting")
        } : new Component[]{Component.translatable("options.title"),
                Component.translatable("screen.veiled.room.chat"),
                Component.translatable("screen.veiled.room.exit")};
    }

    /**
     * Repeats the wrapping in attachUtilities so the layout reserves the right number of rows.
     * With width 300 and buttons of 80, 60, 120 and 100, x reaches 260 and 260 + 100 > 300 starts
     * a second row, giving 2. Each button is capped at the screen width, so an oversized label
     * still takes one row.
     */
    private int utilityRows() {
        int rows = 1;
        int x = 0;
        for (Component label : utilityLabels()) {
            int w = Math.min(Math.max(1, width), font.width(label) + 24);
            if (x > 0 && x + w > width) {
                rows += 1;
                x = 0;
            }
            x += w;
        }
        return rows;
    }

    private void attachUtilities() {
        Component[] labels = utilityLabels();
        int x = 0;
        int y = layout.utilities().top();
        hostControls = null;
        for (int i = 0; i < labels.length; i++) {
            int w = Math.min(Math.max(1, width), font.width(labels[i]) + 24);
            if (x > 0 && x + w > width) {
                x = 0;
                y += 24;
            }
            int action = i;
            Button button = addRenderableWidget(Button.builder(labels[i], ignored -> {
                // Options cannot be opened from options; leaving it goes through onClose back to
                // the origin.
                if (action == 0) {
                    if (!state.options()) navigate(new RoomRoute.Options(state.route));
                } else if (action == 1) RoomSettingsNavigation.chat(this);
                else if (capabilities.manageSharing() && action == 2) {
                    RoomView room = ClientRoomState.view();
                    if (room != null && access != null
                            && !(state.route instanceof RoomRoute.Admissions)) {
                        navigate(new RoomRoute.Admissions(state.route));
                    }
                } else RoomExitActions.open(this);
            }).bounds(x, y, w, 20).build());
            // Kept so tick can update the requests label with the pending count.
            if (capabilities.manageSharing() && i == 2) hostControls = button;
            x += w;
        }
    }

    /**
     * The four keys match the first four Destination values by position, so their order must
     * follow that enum. Content height is 4 × 24 = 96, and buttons scrolled outside the body are
     * hidden by bodyButton.
     */
    private void settingsBody() {
        int x = layout.body().left() + 8;
        int w = Math.max(1, layout.body().width() - 16);
        int y = layout.body().top() + 4 - settingsScroll.offset();
        String[] keys = {"options.sounds", "options.accessibility.title", "options.controls", "onboarding.veiled.settings"};
        RoomSettingsNavigation.Destination[] destinations = RoomSettingsNavigation.Destination.values();
        for (int i = 0; i < keys.length; i++) {
            RoomSettingsNavigation.Destination destination = destinations[i];
            bodyButton(Component.translatable(keys[i]), x, y, w, () -> RoomSettingsNavigation.open(this, destination));
            y += 24;
        }
        contentHeight = keys.length * 24;
        settingsScroll.clamp(contentHeight, layout.body().height());
    }

    void openPresets() {
        navigate(new RoomRoute.Presets());
    }

    void showLobby() {
        select(RoomRoute.Section.LOBBY);
    }

    /**
     * The lobby content also renders the view-only map and presets; its mount returns the total
     * height. The clamp affects later rebuilds, because the widgets just added used the unclamped
     * offset.
     */
    private void body(RoomView room) {
        contentHeight = new RoomLobbyContent(this, layout.body(), widget -> addRenderableWidget(widget))
                .mount(room, state.section() == RoomRoute.Section.MAP, state.presets(), scroll.offset());
        scroll.clamp(contentHeight, layout.body().height());
    }

    /**
     * Shown only when the whole 20 pixel button lies inside the body; with a body from 40 to 100,
     * a button at y 90 ends at 110 and is hidden.
     */
    private Button bodyButton(Component text, int x, int y, int w, Runnable action) {
        Button button = addRenderableWidget(Button.builder(text, ignored -> action.run())
                .bounds(x, y, w, 20).build());
        button.visible = y >= layout.body().top() && y + 20 <= layout.body().bottom();
        return button;
    }

    /**
     * Included players who are online but not READY, and included players who are offline, are
     * listed separately.
     */
    private void start() {
        RoomView room = ClientRoomState.view();
        if (room == null) return;
        List<String> unready = room.players().stream()
                .filter(p -> p.included() && p.online() && p.readiness() != ReadyState.READY)
                .map(RoomPlayerView::name).toList();
        List<String> offline = room.players().stream()
                .filter(p -> p.included() && !p.online())
                .map(RoomPlayerView::name).toList();
        // Starts at once when both lists are empty or a start is already pending (the retry case);
        // otherwise a confirmation names both groups, using the none text for an empty one.
        if (unready.isEmpty() && offline.isEmpty() || model.startPending()) model.start(room);
        else minecraft.gui.setScreen(new SetupConfirmScreen(this,
                Component.translatable("screen.veiled.room.start_review",
                        unready.isEmpty() ? Component.translatable("command.veiled.none")
                                : Component.literal(String.join(", ", unready)),
                        offline.isEmpty() ? Component.translatable("command.veiled.none")
                                : Component.literal(String.join(", ", offline))),
                () -> model.start(room)));
    }

    /**
     * Visibility follows capabilities and dirty state; the start button appears only in the lobby,
     * and only on a clean model unless a start is being retried.
     */
    private void updateActions() {
        SetupSnapshotPayload snapshot = ClientSetupSnapshotState.available();
        apply.visible = capabilities.editSetup() && (model.dirty() || ClientSetupOperations.awaitingAcknowledgment());
        discard.visible = capabilities.editSetup() && model.dirty();
        start.visible = capabilities.startMatch() && isLobby() && (!model.dirty() || model.startPending());
        preview.visible = capabilities.viewReferences() && (isLobby() || state.section() == RoomRoute.Section.RULES);
        SetupPreviewProtocol.Result draftPreview = model.preview();
        preview.active = model.dirty()
                ? draftPreview != null && draftPreview.book() != null
                : ClientBookReferenceState.documentForMatch(null) != null;
        // Drops focus from a button that just became hidden so keyboard input cannot trigger it.
        if (getFocused() instanceof Button button && !button.visible) setFocused(null);
        apply.active = ClientSetupOperations.awaitingAcknowledgment() || model.canApply();
        apply.setMessage(Component.translatable(ClientSetupOperations.awaitingAcknowledgment()
                ? "screen.veiled.setup.retry_apply" : "screen.veiled.game_settings.apply"));
        discard.active = model.dirty() && !model.busy();
        // A pending start only needs a snapshot to retry; a fresh start also needs current
        // revisions, a ready match setup and a model that is neither dirty nor busy.
        start.active = capabilities.startMatch() && snapshot != null && (model.startPending()
                || ClientSetupSnapshotState.revisionsCurrent() && snapshot.matchSetup().ready()
                && !model.dirty() && !model.busy());
        // The tooltip reason comes first from the model, then from the first start issue in the
        // room view, then from the generic blocked message.
        Component blocked = model.startBlock(snapshot);
        if (blocked == null) {
            blocked = ClientRoomState.view().startStatus().issues().stream().findFirst()
                    .map(MatchSetupIssueText::message)
                    .orElse(Component.translatable("error.veiled.match.start_blocked"));
        }
        start.setTooltip(start.active ? null : Tooltip.create(blocked));
        start.setMessage(Component.translatable(model.startPending()
                ? "screen.veiled.setup.retry_start" : "screen.veiled.match_setup.start"));
    }

    @Override
    public void tick() {
        RoomView room = ClientRoomState.view();
        if (room == null) return;
        // The first tick that sees a view builds the screen, and init creates the state.
        if (state == null) {
            rebuildWidgets();
            return;
        }
        HostInvitePanel next = HostInvitePanel.forLocalOwner(invite);
        // Routes with a page do not rebuild on a new room revision; the lobby and options bodies,
        // built directly from the view, do.
        boolean rebuild = next != invite || !room.capabilities().equals(capabilities)
                || activePage == null && roomRevision != room.roomRevision()
                || accessChanged();
        invite = next;
        roomRevision = room.roomRevision();
        if (invite != null && layout != null && layout.header().height() >= 44 && width >= 80) invite.tick(font);
        if (rebuild) {
            // Restoring the anchor first keeps the same player row in view when rows above it
            // change height.
            if (!state.options()) restoreLobbyAnchor(room);
            rebuildWidgets();
        }
        if (activePage != null) {
            // The access refresh flag is cleared each tick even when the access page is not
            // showing.
            if (accessRefresh && state.section() == RoomRoute.Section.ACCESS) activePage.refresh();
            activePage.tick();
        }
        accessRefresh = false;
        if (voice != null) voice.tick();
        if (hostControls != null) {
            // The requests button is disabled without a summary, and its label switches to the
            // pending text with the count when there are requests.
            HostAdmissionPresenter.Summary summary = HostAdmissionPresenter.current(PrivateHosting.host());
            hostControls.active = summary != null;
            int count = summary == null ? 0 : summary.requests().size();
            hostControls.setMessage(Component.translatable(count == 0
                    ? "hosting.veiled.access.requests" : "hosting.veiled.pending_requests", count));
        }
        if (apply != null) updateActions();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g,int x,int y,float delta) {
        g.fill(0, 0, width, height, 0xB0161B22);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g,int x,int y,float delta) {
        if (layout == null) return;
        if (invite != null && layout.header().height() >= 44 && width >= 80) invite.extract(g, font);
        g.centeredText(font, title, width / 2, 3, 0xFFFFFFFF);
        ClientSetupOperations.Phase setupPhase = ClientSetupOperations.phase();
        // Priority for the status line: awaiting acknowledgment, then synchronizing or the
        // recovery error with a retrying note, then the model error, then busy, then unsaved
        // changes with the changed areas, and finally ready.
        Component status = setupPhase == ClientSetupOperations.Phase.WAITING_FOR_ACKNOWLEDGEMENT
                ? Component.translatable("screen.veiled.setup.operation_pending")
                : setupPhase == ClientSetupOperations.Phase.WAITING_FOR_SNAPSHOT
                || !ClientSetupSnapshotState.revisionsCurrent()
                ? ClientSetupRecovery.error() == null
                ? Component.translatable("screen.veiled.setup.synchronizing")
                : ClientSetupRecovery.error().copy()
                .append(" · ").append(Component.translatable(
                        "screen.veiled.setup.retrying"))
                : model.error() != null
                ? model.error()
                : ClientHostedMapSelection.get().busy() || model.busy()
                ? Component.translatable(
                "screen.veiled.setup.operation_pending")
                : model.dirty()
                ? Component.translatable(
                "screen.veiled.setup.unsaved_changes")
                .append(" · ").append(model.changedAreas())
                : Component.translatable(
                "screen.veiled.setup.configuration_ready");
        // On a clean, idle and current map section, the committed map name replaces the status.
        if (state.section() == RoomRoute.Section.MAP && !model.dirty()
                && setupPhase == ClientSetupOperations.Phase.IDLE
                && ClientSetupSnapshotState.revisionsCurrent()) {
            HostController host = PrivateHosting.host();
            HostedMapAdvertisement advertisement = host == null ? null : host.committedAdvertisement();
            if (advertisement != null) status = Component.literal(advertisement.displayName());
        }
        // Readiness and hosted map messages override everything above, checked in this order.
        if (ClientRoomState.readyPending()) status = Component.translatable("screen.veiled.room.readiness.acknowledging");
        else if (ClientRoomState.readyFeedback() != null) status = Component.translatable("screen.veiled.room.ready_result." + ClientRoomState.readyFeedback().status().name().toLowerCase(Locale.ROOT));
        else if (ClientRoomState.readyContextChange() != null) status = Component.translatable(ClientRoomState.readyContextChange());
        else if (ClientHostedMapProgress.active()) status = ClientHostedMapProgress.label();
        else if (!ClientHostedMapSelection.get().diagnostic().isEmpty()) status = Component.translatable(ClientHostedMapSelection.get().diagnostic());
        else if (ClientHostedMapSelection.get().awaitingResult()) status = Component.translatable("hosting.veiled.selecting").append(" · ").append(ClientHostedMapSelection.get().intendedSelection().mapId());
        else if (ClientHostedMapSelection.get().result() != null && !ClientHostedMapSelection.get().result().errorKey().isEmpty()) status = Component.translatable(ClientHostedMapSelection.get().result().errorKey());
        // Cut to the screen width minus 16 so it stays on one line.
        g.text(font, font.plainSubstrByWidth(status.getString(), Math.max(1, width - 16)),
                8, layout.status().top() + 2, 0xFFFFFF77, false);
        // Covered widgets and the origin page are drawn with mouse -1, -1 so nothing shows hover,
        // then the drawer panel is filled over its part of the body before the live widgets are
        // drawn on top.
        if (drawerBody != null) {
            for (AbstractWidget widget : coveredWidgets) widget.extractRenderState(g, -1, -1, delta);
            if (coveredPage != null) coveredPage.extractContent(g, -1, -1);
            g.fill(drawerBody.left(), layout.body().top(), drawerBody.right(),
                    drawerBody.bottom(), 0xFF222830);
        }
        super.extractRenderState(g, x, y, delta);
        if (activePage != null) activePage.extractContent(g, x, y);
        RoomView room = ClientRoomState.view();
        // Onboarding topics appear only when no drawer covers the room.
        if (room != null && drawerBody == null) {
            if (readyControl != null && readyControl.visible && children().contains(readyControl)) {
                OnboardingExposure.roomTopic(this, "room.readiness", room.readyToken());
            }
            if (start != null && start.visible && !start.active
                    && !room.startStatus().issues().isEmpty()
                    && OnboardingActionConcepts.tooltipVisible(start)) {
                OnboardingExposure.roomTopic(this, "room.start_blocker", room.startStatus().issues());
            }
            if (invite != null && room.capabilities().manageSharing()
                    && layout.header().height() >= 44 && width >= 80) {
                OnboardingExposure.roomTopic(this, "host.sharing", room.roomEpoch());
            }
            if (voice != null) voice.tutorialVisible(this);
        }
    }

    /**
     * Player rows start 28 pixels into the body for a non-host member listed in the room (leaving
     * space for the ready control), and 4 pixels otherwise.
     */
    private int lobbyPlayersTop(RoomView room) {
        boolean hasReadyControl = !capabilities.manageSharing()
                && minecraft.player != null
                && room.players().stream().anyMatch(player ->
                player.playerId().equals(minecraft.player.getUUID()));
        return hasReadyControl ? 28 : 4;
    }

    /**
     * Walks the rows, adding their heights, and anchors on the first row whose bottom lies below
     * the scroll offset, or on the last row. With top 28, rows of 40 and offset 100, row 0 spans
     * 28 to 68 and row 1 68 to 108, so the anchor is row 1 at 32 into the row; an offset above the
     * first row gives a negative value.
     */
    private void rememberLobbyAnchor() {
        RoomView room = ClientRoomState.view();
        if (!isLobby() || room == null || room.players().isEmpty()) return;
        int top = lobbyPlayersTop(room);
        int width = Math.max(1, layout.body().width() - 16);
        for (int i = 0; i < room.players().size(); i++) {
            RoomPlayerView player = room.players().get(i);
            int next = top + RoomPlayerRows.rowHeight(font, player, room.stage(), room.mode(), width);
            if (scroll.offset() < next || i + 1 == room.players().size()) {
                state.lobbyAnchor = new RoomUiState.Anchor(player.playerId().toString(),
                        scroll.offset() - top);
                return;
            }
            top = next;
        }
    }

    /**
     * Finds the anchored player by id and scrolls to that row's new top plus the stored offset.
     * Integer.MAX_VALUE as the content height stops the old height from limiting the jump, and the
     * body rebuild clamps it later. A player who is gone leaves the scroll unchanged.
     */
    private void restoreLobbyAnchor(RoomView room) {
        if (state == null || !isLobby() || room == null || state.lobbyAnchor == null) return;
        int top = lobbyPlayersTop(room);
        int width = Math.max(1, layout.body().width() - 16);
        for (RoomPlayerView player : room.players()) {
            if (player.playerId().toString().equals(state.lobbyAnchor.rowKey())) {
                scroll.scrollTo(top + state.lobbyAnchor.offsetInRow(),
                        Integer.MAX_VALUE, layout.body().height());
                return;
            }
            top += RoomPlayerRows.rowHeight(font, player, room.stage(), room.mode(), width);
        }
    }

    @Override
    public boolean mouseScrolled(double x,double y,double h,double v) {
        // An open drawer takes every wheel event, but only scrolls when the pointer is inside the
        // drawer.
        if (drawerBody != null) {
            if (drawerBody.contains(x, y)) activePage.scroll(v);
            return true;
        }
        if (layout != null && layout.body().contains(x, y)) {
            if (activePage != null) return activePage.scroll(v);
            VerticalScrollState activeScroll = state.options() ? settingsScroll : this.scroll;
            // Body widgets sit at absolute scrolled positions, so a change of offset needs a full
            // rebuild, with the lobby anchor recorded first.
            if (activeScroll.scroll(v, contentHeight, layout.body().height())) {
                rememberLobbyAnchor();
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseScrolled(x, y, h, v);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick) {
        // A click that navigated leaves a new route object, checked by identity; focus left on a
        // removed widget is cleared before the remembered field is restored.
        RoomRoute previous = state == null ? null : state.route;
        boolean handled = super.mouseClicked(event, doubleClick);
        if (state != null && previous != state.route) {
            if (!children().contains(getFocused())) setFocused(null);
            restoreFocus();
        }
        return handled;
    }

    RoomLayout layout() {
        return layout;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape steps back through onClose instead of closing, which matches shouldCloseOnEsc
        // returning false.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (activePage != null) {
            // Page up scrolls the page by +1 and page down by -1; a page that cannot scroll lets
            // the key through.
            if (event.key() == SDLScancode.SDL_SCANCODE_PAGEUP && activePage.scroll(1)) return true;
            if (event.key() == SDLScancode.SDL_SCANCODE_PAGEDOWN && activePage.scroll(-1)) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        unmountPages();
    }

    @Override
    public void onClose() {
        if (state == null) return;
        // Leaving a location reached through showIssue restores the original route and reopens the
        // worklist, except on options or admissions, which first go back to their own origin.
        if (issueWorklist != null && capabilities.editSetup()
                && !(state.route instanceof RoomRoute.Options)
                && !(state.route instanceof RoomRoute.Admissions)) {
            Screen worklist = issueWorklist;
            issueWorklist = null;
            navigate(issueOrigin);
            issueOrigin = null;
            minecraft.gui.setScreen(RoomNavigation.setupChild(this, worklist));
            return;
        }
        // Options, setting and admissions routes go back to their origin; the lobby ignores the
        // request, and any other route returns to the lobby.
        switch (state.route) {
            case RoomRoute.Options options -> navigate(options.origin());
            case RoomRoute.Setting setting -> navigate(setting.origin());
            case RoomRoute.Admissions admissions -> navigate(admissions.origin());
            case RoomRoute.Page page when page.section() == RoomRoute.Section.LOBBY -> {
            }
            default -> select(RoomRoute.Section.LOBBY);
        }
    }

    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void refreshFromView() {
        if (activePage != null) activePage.refresh();
        else if (width > 0) rebuildWidgets();
    }
}
