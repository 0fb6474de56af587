/*
 * Shows one page of a cartography document at a time as a pannable, zoomable map, with page links,
 * an optional sidebar, and a player marker when a world position is known. A CartographyViewSource
 * supplies the document, identity, starting page and position; the four nested sources read live
 * gameplay state, the upcoming preview, a catalogue document or a fixed snapshot. init() must run
 * before any drawing or mouse handling, because it computes the layout that every bounds helper
 * reads and rebuilds all widgets from the panel's flags. tick() re-checks the source, follows the
 * player and turns a deferred rebuildPages request into rebuildWidgets(). Mouse handlers edit a
 * per-page transform cached in transforms, which extractRenderState then draws from.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.cartography.ClientCartographyState;
import net.dornerex.veiled.client.cartography.ClientLiveCartographyState;
import net.dornerex.veiled.client.cartography.ClientMapAnnotations;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.ReferencePanel;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.client.screen.cartography.render.MapPaperRenderer;
import net.dornerex.veiled.client.screen.cartography.render.MapRenderOptions;
import net.dornerex.veiled.client.screen.cartography.workspace.CartographyPageList;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientLobbyDestinationState;
import net.dornerex.veiled.client.session.ClientLobbyTutorialState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageResolver;
import net.dornerex.veiled.map.cartography.model.MapPlayerMarker;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;
import net.dornerex.veiled.network.view.LobbyDestinationView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Cartography viewer over gameplay, catalogue, snapshot and preview sources. */
public final class CartographyPanel extends ReferencePanel {
    private final MapPaperRenderer paper = new MapPaperRenderer();
    /**
     * Pan and zoom state for each page id, so every page keeps its own view; entries are created
     * lazily by transform() and rescaled in init() when the viewport changes.
     */
    private final Map<String, MapCanvasTransform> transforms = new HashMap<>();
    /**
     * Stack of earlier page ids, pushed only by remembered navigation in openPage; the back button
     * pops it, and the render code reads it to build the breadcrumb.
     */
    private final Deque<String> history = new ArrayDeque<>();
    private final CartographyViewSource source;
    private final String identity;
    private final Screen returnScreen;
    private final Screen shell;
    /**
     * Null until the first init(), which picks the starting page; later inits keep it.
     */
    private String pageId;
    /**
     * Set when a press starts a drag on the map and cleared on release; while set, mouseDragged
     * pans instead of passing the event on.
     */
    private boolean panning;
    /**
     * When set, each tick re-centres on the player; zooming, panning and remembered page changes
     * clear it.
     */
    private boolean followPlayer;
    /**
     * Viewport from the previous init(), used to carry cached views across a resize or a sidebar
     * toggle.
     */
    private UiRect previousViewport;
    /**
     * Null when the document has a single page, so tick() must check it before updating its state.
     */
    private Button backButton;
    private final CartographyPageList pages = new CartographyPageList();
    private boolean showPages;
    private boolean showHotspots;
    /**
     * Deferred rebuild request, consumed by the next tick() rather than rebuilding inside a
     * callback.
     */
    private boolean rebuildPages;
    private CartographyViewerLayout layout;
    /**
     * Index of the first visible connection row; it may run past the end until init() clamps it.
     */
    private int connectionOffset;
    private List<LobbyDestinationView> destinations = List.of();
    private String selectedDestination;
    private LobbyTutorialStatusPayload.Status tutorialStatus = LobbyTutorialStatusPayload.Status.UNAVAILABLE;
    private boolean showDestinations;
    /**
     * Index of the first visible tutorial or destination row, clamped in init() the same way.
     */
    private int destinationOffset;
    /**
     * Set by initInBody before init(), so the layout is computed for a host menu body and the
     * sidebar switches between pages and connections.
     */
    private boolean embedded;
    /**
     * Only used when embedded: true while the sidebar shows connections instead of the page list.
     */
    private boolean showConnections;

    /** Initializes the panel embedded in a host menu body. */
    public void initInBody(int width, int bodyHeight) {
        // Has to be set before init() runs, because init() chooses computeInBody from this flag.
        this.embedded = true;
        init(width, bodyHeight);
    }

    /**
     * One navigable link touching a page; outgoing means the link starts on the page in question,
     * and focus is the point to centre on the page named by pageId.
     */
    record Connection(String pageId, MapPoint focus, boolean outgoing, String label) {}

    /**
     * Scans every hotspot on every page for OpenPage links whose target exists. A link leaving
     * pageId becomes an outgoing entry with the link's own focus. A link arriving at pageId
     * becomes an incoming entry that points back to the source page, focused on an interior point
     * of the hotspot polygon. Example: page A with a hotspot to B yields (B, focus, true) for A
     * and (A, interior point, false) for B. A link from a page to itself matches only the outgoing
     * branch.
     */
    static List<Connection> connections(CartographyDefinition book, String pageId) {
        ArrayList<Connection> result = new ArrayList<>();
        for (MapPage page : book.pages()) {
            for (MapHotspot hotspot : page.hotspots()) {
                if (hotspot.action() instanceof MapHotspotAction.OpenPage link
                        && book.page(link.pageId()) != null) {
                    if (page.id().equals(pageId)) {
                        result.add(new Connection(
                                link.pageId(), link.focus(), true, hotspot.label()));
                    } else if (link.pageId().equals(pageId)) {
                        result.add(new Connection(
                                page.id(),
                                MapPolygons.interiorPoint(hotspot.polygon()),
                                false,
                                hotspot.label()));
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /** Creates a gameplay viewer, optionally nested over the given shell. */
    public CartographyPanel(Screen shell) {
        this(new GameplaySource(), shell, null);
    }

    /** Validates and views a catalogue document without world-position data. */
    public static CartographyPanel catalogue(
            CartographyDefinition document, String previewDigest, Screen returnScreen) {
        // Validation and the hash check run before construction, so an invalid document or digest
        // fails here and no panel is built; the digest then becomes the source identity.
        CartographyValidator.requireValid(Objects.requireNonNull(document));
        PackagePaths.requireHash(previewDigest);
        return new CartographyPanel(new CatalogueSource(document, previewDigest), null, returnScreen);
    }

    /**
     * The record components supply document() and identity(). There is no world position, so the
     * marker and the locate button stay off. Each init starts from the base page, and rememberPage
     * discards the page.
     */
    private record CatalogueSource(CartographyDefinition document, String identity)
            implements CartographyViewSource {
        @Override
        public String initialPageId() {
            return document.basePageId();
        }

        @Override
        public WorldPosition worldPosition() {
            return null;
        }

        @Override
        public boolean allowAnnotations() {
            return false;
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public void rememberPage(String pageId) {}
    }

    /** Creates a viewer over a fixed document, initial page and position. */
    public CartographyPanel(
            CartographyDefinition document,
            String initialPageId,
            CartographyViewSource.WorldPosition position,
            Screen shell,
            Screen returnScreen) {
        // The snapshot's pageId moves with navigation, so a later init() reopens the page last
        // shown.
        this(new SnapshotSource(document, initialPageId, position), shell, returnScreen);
    }

    /** Creates a viewer over the supplied source; closing delegates to {@code shell}, or opens {@code returnScreen} without one. */
    public CartographyPanel(CartographyViewSource source, Screen shell, Screen returnScreen) {
        super(Component.translatable("screen.veiled.map.title"));
        // Defaults to this panel, so onClose() can tell a nested viewer from a standalone one by
        // comparing shell with this.
        this.shell = shell == null ? this : shell;
        this.source = source;
        this.returnScreen = returnScreen;
        // Read once here; GameplaySource has already captured its own identity when it was
        // constructed.
        this.identity = source.identity();
    }

    private CartographyDefinition book() {
        return source.document();
    }

    private CartographyViewSource.WorldPosition worldPosition() {
        return source.worldPosition();
    }

    private boolean showPlayerMarker() {
        return worldPosition() != null;
    }

    /**
     * Without a sidebar in the layout, this is a zero-width strip at the window's left edge from
     * top + 30 to bottom - 30, so sidebar hit tests and sizes still have a rectangle to work with.
     */
    private UiRect pageBounds() {
        return layout.pages() == null
                ? new UiRect(
                        layout.window().left() + 8, layout.window().top() + 30,
                        layout.window().left() + 8, layout.window().bottom() - 30)
                : layout.pages();
    }

    /**
     * Lower half of the sidebar; when not embedded, the page list fills the upper half and
     * connections fill this part.
     */
    private UiRect connectionBounds() {
        UiRect bounds = pageBounds();
        return new UiRect(
                bounds.left(), (bounds.top() + bounds.bottom()) / 2, bounds.right(), bounds.bottom());
    }

    private UiRect paperBounds() {
        return layout.paper();
    }

    private UiRect viewport() {
        return layout.viewport();
    }

    private MapPage page() {
        CartographyDefinition book = book();
        return book == null ? null : book.page(pageId);
    }

    /**
     * Builds the view lazily for the current page. A gameplay source first restores a reading view
     * saved for this identity and page; any other source, or a page with nothing saved, starts
     * fitted to the viewport.
     */
    private MapCanvasTransform transform() {
        return transforms.computeIfAbsent(pageId, id -> {
            ClientLiveCartographyState.ReadingView saved =
                    source instanceof GameplaySource ? ClientLiveCartographyState.readingView(identity, id) : null;
            return saved == null ? fit() : restoreView(saved, page(), viewport());
        });
    }

    private MapCanvasTransform fit() {
        return fit(page(), viewport());
    }

    private static MapCanvasTransform fit(MapPage page, UiRect bounds) {
        return MapCanvasTransform.fit(
                page.width(), page.height(), bounds.left(), bounds.top(), bounds.width(), bounds.height());
    }

    /**
     * Stores a view without depending on the viewport: the canvas point under the viewport centre,
     * plus the scale as a ratio of the fitted scale. Example: a fitted scale of 0.5 and a current
     * scale of 1.0 give a relative scale of 2.0.
     */
    private static ClientLiveCartographyState.ReadingView readingView(
            MapCanvasTransform transform, MapPage page, UiRect bounds) {
        MapPoint center = transform.toCanvas((bounds.left() + bounds.right()) / 2d, (bounds.top() + bounds.bottom()) / 2d);
        return new ClientLiveCartographyState.ReadingView(
                center, transform.scale() / fit(page, bounds).scale());
    }

    /**
     * Reverses readingView for a possibly different viewport: starts from the fitted view of the
     * new bounds, zooms about its centre by the saved ratio, then centres the saved canvas point.
     */
    private static MapCanvasTransform restoreView(
            ClientLiveCartographyState.ReadingView saved, MapPage page, UiRect bounds) {
        double x = (bounds.left() + bounds.right()) / 2d;
        double y = (bounds.top() + bounds.bottom()) / 2d;
        return fit(page, bounds).zoom(x, y, saved.relativeScale()).center(saved.center(), x, y);
    }

    /**
     * Every change to the view goes through here, so the cache and the gameplay reading view stay
     * in step.
     */
    private void setTransform(MapCanvasTransform transform) {
        transforms.put(pageId, transform);
        // Following the player does not overwrite the saved gameplay reading view.
        if (source instanceof GameplaySource && !followPlayer) {
            ClientLiveCartographyState.readingView(
                    identity, pageId, readingView(transform, page(), viewport()));
        }
    }

    /**
     * Only gameplay viewers list lobby destinations; every other source gets an empty list, which
     * hides the destinations button.
     */
    private List<LobbyDestinationView> availableDestinations() {
        return source instanceof GameplaySource ? ClientLobbyDestinationState.destinations() : List.of();
    }

    /**
     * Non-gameplay sources always report UNAVAILABLE, so no tutorial rows or status text appear
     * for them.
     */
    private LobbyTutorialStatusPayload.Status availableTutorial() {
        return source instanceof GameplaySource
                ? ClientLobbyTutorialState.status()
                : LobbyTutorialStatusPayload.Status.UNAVAILABLE;
    }

    @Override
    protected void init() {
        // Closes at once when the source is gone; the rest of init() would otherwise read a
        // document that may be missing.
        if (!source.available()) {
            onClose();
            return;
        }
        // Runs only on the first init(). An unknown or null starting page falls back to the base
        // page. locate(false) may then switch to the page holding the player without centring,
        // because centring reads the viewport and the layout does not exist yet.
        if (pageId == null) {
            pageId = source.initialPageId();
            if (pageId == null || book().page(pageId) == null) pageId = book().basePageId();
            if (worldPosition() != null) locate(false);
        }
        boolean multiplePages = book().pages().size() > 1;
        // Forces the page sidebar off for a one-page document, even if the flag was set before.
        showPages &= multiplePages;
        destinations = availableDestinations();
        selectedDestination = ClientLobbyDestinationState.selected();
        tutorialStatus = availableTutorial();
        boolean hasDestinations = !destinations.isEmpty()
                || tutorialStatus != LobbyTutorialStatusPayload.Status.UNAVAILABLE;
        // The destinations sidebar closes by itself once there are no destinations and no
        // tutorial.
        showDestinations &= hasDestinations;
        boolean showSidebar = showPages || showDestinations;
        // The standalone layout gets the screen height minus 60 and the page's own size, while the
        // embedded layout fills the body it was given.
        layout = embedded
                ? CartographyViewerLayout.computeInBody(width, height, showSidebar)
                : CartographyViewerLayout.compute(
                        width, height - 60, page().width(), page().height(), showSidebar);
        UiRect nextViewport = viewport();
        // When a resize or sidebar toggle changes the viewport, each cached view is turned into a
        // reading view under the old viewport and restored under the new one, which keeps the
        // centre point and the relative zoom.
        if (previousViewport != null && !previousViewport.equals(nextViewport)) {
            transforms.replaceAll((id, saved) -> {
                MapPage savedPage = book().page(id);
                return restoreView(readingView(saved, savedPage, previousViewport), savedPage, nextViewport);
            });
        }
        previousViewport = nextViewport;
        UiRect window = layout.window();
        // Footer widths shrink with the window. Example: a window 300 wide gives footerWidth
        // min(56, 69) = 56, and locateWidth min(104, 220 / 3) = 73 with destinations, or min(104,
        // 110) = 104 without.
        int footerWidth = multiplePages ? Math.min(56, (window.width() - 24) / 4) : 0;
        int locateWidth = Math.min(104, (window.width() - 24 - footerWidth) / (hasDestinations ? 3 : 2));
        int fitWidth = locateWidth;
        // init() runs again on every rebuild, so the field is cleared first and set again only
        // when a back button is created.
        backButton = null;
        if (multiplePages) {
            backButton = button(
                    "screen.veiled.map.back",
                    window.left() + 8,
                    window.bottom() - 26,
                    footerWidth,
                    () -> {
                        // Opens the popped page without remembering it; otherwise going back would
                        // push the page just left and the history would never shrink.
                        if (!history.isEmpty()) openPage(history.pop(), null, false);
                    });
            backButton.active = !history.isEmpty();
        }
        Button locate = button(
                "screen.veiled.map.locate",
                window.left() + 8 + (multiplePages ? footerWidth + 4 : 0),
                window.bottom() - 26,
                locateWidth,
                () -> locate(true));
        // Locate needs a world position, so it stays disabled for sources that have none.
        locate.active = showPlayerMarker();
        button("screen.veiled.map.fit", window.right() - 8 - fitWidth, window.bottom() - 26, fitWidth, () -> setTransform(fit()));
        if (hasDestinations) {
            // With no destinations the same button only toggles the tutorial rows, so it carries
            // the tutorial title instead.
            String label = destinations.isEmpty() ? "veiled.tutorial.title" : "screen.veiled.map.destinations";
            button(
                    label,
                    window.right() - 12 - fitWidth - locateWidth,
                    window.bottom() - 26,
                    locateWidth,
                    () -> {
                        showDestinations = !showDestinations;
                        // The two sidebars share one area, so opening destinations closes the page
                        // list.
                        if (showDestinations) showPages = false;
                        rebuildWidgets();
                    });
        }
        if (multiplePages) {
            button(
                    embedded && showConnections ? "screen.veiled.map.connections" : "screen.veiled.map.pages",
                    window.left() + 8,
                    window.top() + 6,
                    Math.max(40, Math.min(120, window.width() - 194)),
                    () -> {
                        // Embedded clicks cycle off, then page list, then connections, then off;
                        // standalone clicks simply toggle the page list. The label names the
                        // connections mode while it is active.
                        if (embedded && showPages && !showConnections) {
                            showConnections = true;
                        } else {
                            showPages = !showPages;
                            showConnections = false;
                        }
                        if (showPages) showDestinations = false;
                        rebuildWidgets();
                    });
        }
        button(
                showHotspots ? "screen.veiled.map.links_on" : "screen.veiled.map.links_off",
                window.left() + (multiplePages ? Math.min(132, window.width() - 172) : 8),
                window.top() + 6,
                80,
                () -> {
                    showHotspots = !showHotspots;
                    rebuildWidgets();
                });
        // The follow toggle is only created in windows at least 430 wide, where there is room for
        // it next to the upcoming button.
        if (window.width() >= 430) {
            button(
                    followPlayer ? "screen.veiled.map.follow_on" : "screen.veiled.map.follow_off",
                    window.right() - 88,
                    window.top() + 6,
                    80,
                    () -> {
                        followPlayer = !followPlayer;
                        // Centres on the player at once instead of waiting for the next tick.
                        if (followPlayer) locate(true);
                        rebuildWidgets();
                    })
                    .active = showPlayerMarker();
        }
        // The preview viewer has no shell of its own and returns to this panel's shell, so closing
        // it brings back the host screen or this panel.
        if (source instanceof GameplaySource
                && ClientSpatialState.context() != null
                && ClientCartographyState.previewReady()) {
            button(
                    "screen.veiled.map.upcoming",
                    window.right() - (window.width() >= 430 ? 172 : 88),
                    window.top() + 6,
                    80,
                    () -> minecraft.gui.setScreen(
                            new CartographyPanel(new PreviewSource(), null, shell)));
        }
        // The factors 0.8 and 1.25 cancel each other, so one click out and one click in give back
        // the same scale.
        button(
                "screen.veiled.map.zoom_out",
                paperBounds().right() - 52,
                window.top() + 34,
                20,
                () -> zoom(0.8));
        button(
                "screen.veiled.map.zoom_in",
                paperBounds().right() - 28,
                window.top() + 34,
                20,
                () -> zoom(1.25));
        if (showPages) {
            UiRect bounds = pageBounds();
            // When embedded, whichever list is showing gets the whole sidebar; otherwise the page
            // list stops 4 pixels above the connections half.
            UiRect connections = embedded ? bounds : connectionBounds();
            CartographyDefinition document = book();
            UiRect pageListBounds = embedded ? bounds : new UiRect(bounds.left(), bounds.top(), bounds.right(), connections.top() - 4);
            if (!embedded || !showConnections) {
                // Pages with validation errors come from a cache keyed by identity and the
                // document object's identity hash. Choosing a page is remembered in history and
                // rebuilds at once, while the list's own change callback only asks for a deferred
                // rebuild.
                pages.build(
                        pageListBounds,
                        font,
                        document,
                        pageId,
                        CartographyValidationCache.invalidPages(
                                identity, System.identityHashCode(document), document),
                        widget -> addRenderableWidget(widget),
                        id -> {
                            openPage(id, null, true);
                            rebuildWidgets();
                        },
                        () -> rebuildPages = true,
                        null);
            }
            List<Connection> links = connections(book(), pageId);
            int header = embedded ? 0 : 20;
            // Rows are 22 pixels apart below a 20-pixel header, and no rows are shown when
            // embedded with the page list open. Example: a connections area 130 high fits (130 -
            // 20) / 22 = 5 rows, so with 8 links the offset is clamped to 0..3.
            int visible = embedded && !showConnections ? 0 : Math.max(0, (connections.height() - header) / 22);
            connectionOffset = Math.clamp(connectionOffset, 0, Math.max(0, links.size() - visible));
            for (int i = connectionOffset; i < Math.min(links.size(), connectionOffset + visible); i++) {
                Connection link = links.get(i);
                MapPage target = book().page(link.pageId());
                // A target page always exists here, because connections() only keeps links whose
                // pages exist; '>' marks an outgoing link and '<' an incoming one.
                MutableComponent label = Component.literal((link.outgoing() ? "> " : "< ") + link.label() + " / " + target.displayName());
                Button button = addRenderableWidget(Button.builder(label, ignored -> openPage(link.pageId(), link.focus(), true))
                        .bounds(connections.left(), connections.top() + header + (i - connectionOffset) * 22, connections.width(), 20)
                        .build());
                button.setTooltip(Tooltip.create(Component.literal(link.outgoing()
                        ? page().displayName() + " -> " + target.displayName()
                        : target.displayName() + " -> " + page().displayName())));
            }
        }
        if (showDestinations) {
            UiRect bounds = pageBounds();
            List<LobbyTutorialActionPayload.Action> tutorialActions =
                    ClientLobbyTutorialState.availableActions(tutorialStatus);
            // The first 22 pixels are kept for the tutorial status line drawn in
            // extractRenderState when a tutorial exists.
            int header = tutorialStatus == LobbyTutorialStatusPayload.Status.UNAVAILABLE ? 0 : 22;
            int visible = Math.max(0, (bounds.height() - header) / 22);
            int count = destinations.size() + tutorialActions.size();
            destinationOffset = Math.clamp(destinationOffset, 0, Math.max(0, count - visible));
            // Tutorial actions take the first row indices and destinations follow, so one offset
            // scrolls through both.
            for (int i = destinationOffset; i < Math.min(count, destinationOffset + visible); i++) {
                int y = bounds.top() + header + (i - destinationOffset) * 22;
                if (i < tutorialActions.size()) {
                    LobbyTutorialActionPayload.Action action = tutorialActions.get(i);
                    button("veiled.tutorial.action." + action.name().toLowerCase(Locale.ROOT),
                            bounds.left(), y, bounds.width(),
                            () -> ClientLobbyTutorialState.request(action));
                    continue;
                }
                // Shifts the row index past the tutorial rows to reach the destination list.
                LobbyDestinationView destination = destinations.get(i - tutorialActions.size());
                MutableComponent label = Component.translatable(destination.labelKey());
                // Reads the live selection, so the '>' marker matches the state that tick()
                // compares against.
                MutableComponent display = destination.id().equals(ClientLobbyDestinationState.selected())
                        ? Component.literal("> ").append(label) : label;
                addRenderableWidget(Button.builder(display,
                        ignored -> ClientLobbyDestinationState.select(destination.id()))
                        .bounds(bounds.left(), y, bounds.width(), 20).build());
            }
        }
    }

    /**
     * Every button made here is 20 pixels high, and its label is a translation key.
     */
    private Button button(String key, int x, int y, int w, Runnable action) {
        return addRenderableWidget(Button.builder(Component.translatable(key), ignored -> action.run())
                .bounds(x, y, w, 20).build());
    }

    /**
     * Zooms about the viewport centre. Following is cleared first, so setTransform also saves this
     * view as the gameplay reading view.
     */
    private void zoom(double factor) {
        UiRect bounds = viewport();
        followPlayer = false;
        setTransform(transform().zoom(
                (bounds.left() + bounds.right()) / 2d,
                (bounds.top() + bounds.bottom()) / 2d,
                factor));
    }

    private void locate(boolean center) {
        CartographyViewSource.WorldPosition position = worldPosition();
        CartographyDefinition book = book();
        if (position == null || book == null) return;
        // Resolves the page for the player's position, starting from the current page, and builds
        // the marker on that page.
        String resolved = MapPageResolver.resolveOnOpen(book, pageId, position.x(), position.y(), position.z());
        MapPage page = book.page(resolved);
        MapPlayerMarker marker = MapPlayerMarker.of(page, position.x(), position.y(), position.z(), position.yaw());
        // The move to the player's page is never remembered, so following the player adds nothing
        // to the history.
        openPage(resolved, center ? marker.position() : null, false);
    }

    private void openPage(String id, MapPoint focus, boolean remember) {
        // Unknown page ids are ignored, so a broken link does nothing.
        if (book().page(id) == null) return;
        // History grows only for user navigation that actually changes the page; reopening the
        // current page pushes nothing.
        if (remember && pageId != null && !pageId.equals(id)) history.push(pageId);
        if (remember) followPlayer = false;
        // The sidebar lists and connections depend on the current page, so a page change asks for
        // a rebuild on the next tick.
        if (!id.equals(pageId)) rebuildPages = true;
        pageId = id;
        // Gameplay stores the page as its last page, preview and snapshot keep it for a later
        // init(), and catalogue drops it.
        source.rememberPage(id);
        if (focus != null) {
            UiRect bounds = viewport();
            // transform() here belongs to the new page and may be created on demand before it is
            // centred on the focus.
            setTransform(transform().center(
                    focus, (bounds.left() + bounds.right()) / 2d, (bounds.top() + bounds.bottom()) / 2d));
        }
    }

    @Override
    public void tick() {
        // Checked every tick, so the viewer closes once the gameplay identity, dimension or
        // preview it depends on changes.
        if (!source.available()) {
            onClose();
            return;
        }
        if (followPlayer) locate(true);
        // Notices outside changes to destinations, tutorial status or the selected destination,
        // and asks for a rebuild so the sidebar shows them.
        if (!destinations.equals(availableDestinations())
                || tutorialStatus != availableTutorial()
                || !Objects.equals(selectedDestination, ClientLobbyDestinationState.selected())) {
            // A new tutorial status can change the number of action rows, so the scroll position
            // goes back to the top.
            if (tutorialStatus != availableTutorial()) destinationOffset = 0;
            rebuildPages = true;
        }
        if (backButton != null) backButton.active = !history.isEmpty();
        if (rebuildPages) {
            rebuildPages = false;
            rebuildWidgets();
            // After a rebuild, focus goes to the first text field among the new widgets, if there
            // is one.
            for (GuiEventListener child : children()) {
                if (child instanceof EditBox box) {
                    setFocused(box);
                    break;
                }
            }
            return;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click outside the panel window closes the viewer, and the click is consumed.
        if (layout != null && !layout.window().contains(event.x(), event.y())) {
            onClose();
            return true;
        }
        // Widgets take the click before the map does.
        if (getChildAt(event.x(), event.y()).isPresent()) return super.mouseClicked(event, doubleClick);
        if (page() == null || !viewport().contains(event.x(), event.y())) return false;
        setFocused(null);
        // Mouse button 3 places a new note or edits the one under the cursor.
        if (event.button() == 3 && source.allowAnnotations()) {
            MapPoint point = transform().toCanvas(event.x(), event.y());
            // Notes can only be placed inside the page outline; a click outside is consumed and
            // does nothing.
            if (!CartographyValidator.inside(page(), point)) return true;
            // The first saved note whose screen position lies within 8 pixels of the cursor is
            // edited instead of adding a new one.
            ClientMapAnnotations.Note selected = ClientMapAnnotations.page(pageId).stream()
                    .filter(note -> {
                        MapPoint screen = transform().toScreen(note.point());
                        return Math.hypot(screen.x() - event.x(), screen.y() - event.y()) <= 8;
                    })
                    .findFirst()
                    .orElse(null);
            // When annotation storage is full, existing notes can still be edited but no new note
            // is created.
            if (selected == null && ClientMapAnnotations.full()) return true;
            // Page, id and point are copied into locals now, because the save callback runs later
            // from the annotation screen, after pageId may have changed.
            String notePage = pageId;
            UUID noteId = selected == null ? UUID.randomUUID() : selected.id();
            MapPoint notePoint = selected == null ? point : selected.point();
            minecraft.gui.setScreen(new MapAnnotationScreen(
                    shell,
                    selected == null ? "" : selected.text(),
                    text -> ClientMapAnnotations.save(identity, noteId, notePage, notePoint, text)));
            return true;
        }
        // Button 2 always starts a pan, even over a hotspot.
        if (event.button() == 2) {
            panning = true;
            followPlayer = false;
            return true;
        }
        if (event.button() != 1) return false;
        MapPoint point = transform().toCanvas(event.x(), event.y());
        // Only points inside the page outline can hit a hotspot; a press anywhere else starts a
        // pan.
        MapHotspot hotspot = CartographyValidator.inside(page(), point)
                ? MapPolygons.hit(page().hotspots(), point)
                : null;
        if (hotspot != null) {
            switch (hotspot.action()) {
                case MapHotspotAction.OpenPage action -> openPage(action.pageId(), action.focus(), true);
            }
        } else {
            panning = true;
            followPlayer = false;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (panning) {
            // Each drag step goes through setTransform, so a gameplay reading view is saved while
            // panning.
            setTransform(transform().pan(dx, dy));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (panning) {
            panning = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scroll targets in order: the destinations list, then the connections rows, then the page
        // list, then the map zoom. The list offsets subtract the truncated wheel delta and only
        // stop at 0 here, while init() limits them from above on rebuild.
        if (showDestinations && pageBounds().contains(x, y)) {
            destinationOffset = Math.max(0, destinationOffset - (int) vertical);
            rebuildWidgets();
            return true;
        }
        // The connections area is the whole sidebar when embedded in connections mode and the
        // lower half otherwise; embedded page-list mode is left for the page list below.
        if (showPages
                && (embedded && showConnections ? pageBounds() : connectionBounds()).contains(x, y)
                && (!embedded || showConnections)) {
            connectionOffset = Math.max(0, connectionOffset - (int) vertical);
            rebuildWidgets();
            return true;
        }
        if (showPages && pageBounds().contains(x, y)) {
            pages.scroll(vertical);
            rebuildWidgets();
            return true;
        }
        if (page() == null || !viewport().contains(x, y)) return super.mouseScrolled(x, y, horizontal, vertical);
        followPlayer = false;
        // One notch up scales by 1.15, one notch down by 1 / 1.15, about 0.87, around the cursor
        // position.
        setTransform(transform().zoom(x, y, Math.pow(1.15, vertical)));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        MapCanvasRenderer.beginFrame();
        MapPage page = page();
        // Without a page, for example after the document goes away, only the base screen is drawn.
        if (page == null) {
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        OnboardingExposure.mapVisible();
        // The paper gets an int built from identity and page id, so its look is fixed for each
        // page of a document; the mask it returns is passed on to the canvas renderer.
        List<UiRect> paintMask = paper.extract(graphics, paperBounds(), (identity + pageId).hashCode());
        UiRect bounds = viewport();
        graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
        // The hotspot under the cursor is found in canvas coordinates and sent as the highlight
        // id.
        MapHotspot hovered = bounds.contains(mouseX, mouseY)
                ? MapPolygons.hit(page.hotspots(), transform().toCanvas(mouseX, mouseY))
                : null;
        CartographyViewSource.WorldPosition position = worldPosition();
        MapPlayerMarker marker = position == null
                ? null
                : MapPlayerMarker.of(
                        page, position.x(), position.y(), position.z(), position.yaw());
        MapCanvasRenderer.render(
                graphics,
                page,
                transform(),
                new MapRenderOptions(
                        showHotspots, false, hovered == null ? null : hovered.id(), null, List.of(), null, List.of(), 48,
                        true, marker),
                bounds,
                paintMask);
        if (source.allowAnnotations()) {
            // This second scissor is nested inside the viewport one, and the two disableScissor
            // calls below close both.
            graphics.enableScissor(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
            for (ClientMapAnnotations.Note note : ClientMapAnnotations.page(pageId)) {
                MapPoint notePosition = transform().toScreen(note.point());
                graphics.fill((int) notePosition.x() - 2, (int) notePosition.y() - 2, (int) notePosition.x() + 3,
                        (int) notePosition.y() + 3, 0xFF9B3351);
                graphics.text(font, note.text(), (int) notePosition.x() + 5, (int) notePosition.y() - 3, 0xFF9B3351, false);
            }
            graphics.disableScissor();
        }
        graphics.disableScissor();
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (showPages && (!embedded || !showConnections)) pages.extract(graphics, font);
        if (showDestinations
                && tutorialStatus != LobbyTutorialStatusPayload.Status.UNAVAILABLE) {
            UiRect sidebar = pageBounds();
            MutableComponent status = Component.translatable(
                    "veiled.tutorial.status." + tutorialStatus.name().toLowerCase(Locale.ROOT));
            graphics.text(font, font.plainSubstrByWidth(status.getString(), sidebar.width()),
                    sidebar.left(), sidebar.top() + 6, 0xFFDCCDA7, false);
        }
        // The scale shown as a percentage, for example 1.25 becomes "125%"; the page title is cut
        // to the space left of this text.
        String zoom = Math.round(transform().scale() * 100) + "%";
        int zoomX = paperBounds().right() - 58 - font.width(zoom);
        graphics.text(font, zoom, zoomX, layout.window().top() + 38, 0xFF4C3627, false);
        int textLeft = embedded && showPages ? viewport().left() + 4 : paperBounds().left() + 12;
        graphics.text(
                font,
                font.plainSubstrByWidth(page.displayName(), Math.max(1, zoomX - textLeft - 6)),
                textLeft,
                layout.window().top() + 38,
                0xFF4C3627,
                false);
        String breadcrumb = "";
        if (!history.isEmpty()) {
            // The history deque yields the most recent page first, and addFirst reverses that.
            // Example: visiting A, then B, then C gives the breadcrumb "A > B > C". Ids no longer
            // in the document are skipped.
            ArrayList<String> path = new ArrayList<>();
            for (String id : history) {
                MapPage previous = book().page(id);
                if (previous != null) path.addFirst(previous.displayName());
            }
            path.add(page.displayName());
            breadcrumb = String.join(" > ", path);
        }
        boolean outside = marker != null && marker.presence() == MapPlayerMarker.Presence.OUTSIDE;
        // When the player is projected from outside the page, a notice goes in front of any
        // breadcrumb, and the line is drawn in the warning colour.
        if (outside) {
            breadcrumb = Component.translatable("screen.veiled.map.projected_outside").getString()
                    + (breadcrumb.isEmpty() ? "" : " | " + breadcrumb);
        }
        if (!breadcrumb.isEmpty()) {
            graphics.text(
                    font,
                    font.plainSubstrByWidth(breadcrumb, Math.max(1, paperBounds().right() - textLeft - 12)),
                    textLeft,
                    layout.window().top() + 52,
                    outside ? 0xFFB35424 : 0xFF4C3627,
                    false);
        }
        if (showPages && !embedded) {
            graphics.text(
                    font,
                    font.plainSubstrByWidth(
                            Component.translatable("screen.veiled.map.connections").getString(),
                            connectionBounds().width()),
                    connectionBounds().left(),
                    connectionBounds().top() + 4,
                    0xFFDCCDA7,
                    false);
        }
        if (bounds.contains(mouseX, mouseY)) {
            MapHotspot hotspot = MapPolygons.hit(page.hotspots(), transform().toCanvas(mouseX, mouseY));
            if (hotspot != null) {
                // The cast relies on OpenPage being the only action that init() and mouseClicked
                // handle; a missing target shows as "?".
                MapHotspotAction.OpenPage action = (MapHotspotAction.OpenPage) hotspot.action();
                MapPage target = book().page(action.pageId());
                graphics.setTooltipForNextFrame(font, Component.literal(hotspot.label() + " > "
                        + (target == null ? "?" : target.displayName())), mouseX, mouseY);
            } else if (marker != null) {
                // With no hotspot under the cursor, hovering within 8 pixels of the marker shows
                // what its presence state means.
                MapPoint markerPoint = MapCanvasRenderer.markerPosition(page, transform(), marker);
                if (Math.hypot(markerPoint.x() - mouseX, markerPoint.y() - mouseY) <= 8) {
                    graphics.setTooltipForNextFrame(font, Component.translatable(switch (marker.presence()) {
                        case INSIDE -> "screen.veiled.map.marker_inside";
                        case OUTSIDE -> "screen.veiled.map.marker_other_level";
                        case UNCONFIGURED -> "screen.veiled.map.marker_unconfigured";
                    }), mouseX, mouseY);
                }
            }
        }
    }

    @Override
    public void onClose() {
        // A nested viewer hands closing to its shell; a standalone one opens returnScreen, which
        // is null for the gameplay constructor.
        if (shell != this) shell.onClose();
        else minecraft.gui.setScreen(returnScreen);
    }

    /**
     * Left empty, so no default screen background is drawn behind the paper.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Reads live client cartography state. The identity is captured when the source is built, so
     * available() turns false, and the viewer closes, once the client's cartography identity
     * changes.
     */
    private static final class GameplaySource implements CartographyViewSource {
        private final String identity = ClientCartographyState.identity();

        @Override
        public CartographyDefinition document() {
            return ClientCartographyState.book();
        }

        @Override
        public String initialPageId() {
            return ClientCartographyState.lastPage();
        }

        @Override
        public String identity() {
            return identity;
        }

        @Override
        public WorldPosition worldPosition() {
            Minecraft client = Minecraft.getInstance();
            // No position in preview mode or without a local player, which also disables the
            // marker and the locate button.
            if (ClientCartographyState.preview() || client.player == null) return null;
            LocalPlayer player = client.player;
            return new WorldPosition(player.getX(), player.getY(), player.getZ(), player.getYRot());
        }

        @Override
        public boolean allowAnnotations() {
            return !ClientCartographyState.preview();
        }

        @Override
        public boolean available() {
            Minecraft client = Minecraft.getInstance();
            // Also requires a player and a level, and that the current dimension's identifier is
            // one the client state marks as viewable.
            return identity.equals(ClientCartographyState.identity())
                    && client.player != null
                    && client.level != null
                    && ClientCartographyState.viewable(client.level.dimension().identifier().toString());
        }

        @Override
        public void rememberPage(String pageId) {
            ClientCartographyState.lastPage(pageId);
        }
    }

    /**
     * Views the upcoming preview book without position or notes. pageId starts null, so the first
     * init() opens the base page, and rememberPage keeps later pages for any re-init.
     */
    private static final class PreviewSource implements CartographyViewSource {
        private final String identity = ClientCartographyState.previewIdentity();
        private String pageId;

        @Override
        public CartographyDefinition document() {
            return ClientCartographyState.previewBook();
        }

        @Override
        public String initialPageId() {
            return pageId;
        }

        @Override
        public String identity() {
            return identity;
        }

        @Override
        public WorldPosition worldPosition() {
            return null;
        }

        @Override
        public boolean allowAnnotations() {
            return false;
        }

        @Override
        public boolean available() {
            return ClientCartographyState.previewReady() && identity.equals(ClientCartographyState.previewIdentity());
        }

        @Override
        public void rememberPage(String pageId) {
            this.pageId = pageId;
        }
    }

    /**
     * Views a fixed document with an optional fixed position. A fresh random identity per instance
     * keeps keys built from identity, such as the validation cache and the paper input, apart from
     * other snapshot viewers.
     */
    private static final class SnapshotSource implements CartographyViewSource {
        private final CartographyDefinition document;
        private final WorldPosition position;
        private final String identity = UUID.randomUUID().toString();
        private String pageId;

        private SnapshotSource(
                CartographyDefinition document, String initialPageId, WorldPosition position) {
            this.document = Objects.requireNonNull(document);
            this.pageId = initialPageId;
            this.position = position;
        }

        @Override
        public CartographyDefinition document() {
            return document;
        }

        @Override
        public String initialPageId() {
            return pageId;
        }

        @Override
        public String identity() {
            return identity;
        }

        @Override
        public WorldPosition worldPosition() {
            return position;
        }

        @Override
        public boolean allowAnnotations() {
            return false;
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public void rememberPage(String pageId) {
            this.pageId = pageId;
        }
    }
}
