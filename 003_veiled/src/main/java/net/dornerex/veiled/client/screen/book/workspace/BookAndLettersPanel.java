/*
 * Draws a two-page role reference book with a letter and envelope workspace laid over it, and
 * routes mouse, scroll and key input between the two. Each init rebuilds everything from the
 * current reference view: it computes the page layout, paginates the role list and the selected
 * role's details, adds the page and role widgets, then reconciles the letter models and lays out
 * letters and envelopes. Book navigation lives in a BookNavigationController. Its snapshot is
 * stored in the letter presentation store whenever navigation changes or the panel is removed, and
 * the constructor restores it from there. Letter open, closed and pinned state lives in that same
 * store. Each frame also reports to the onboarding and diagnostics hooks which parts of the book
 * and letters are showing.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.diagnostics.RoomDiagnosticScene;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.ReferencePanel;
import net.dornerex.veiled.client.screen.RoomScreenAccess;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.book.LetterLinkFocus;
import net.dornerex.veiled.client.screen.book.reference.BookReferenceContext;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTextRenderer;
import net.dornerex.veiled.client.screen.book.render.RoleBookRenderer;
import net.dornerex.veiled.client.screen.book.screen.GrimoireScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.setup.room.LobbyStatusPresenter;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.HumanoidArm;
import org.lwjgl.sdl.SDLMouse;

/**
 * A panel hosted inside a shell screen. It draws the book, handles letter input, and refreshes
 * itself from view updates through the LiveVeiledScreen callbacks.
 */
public final class BookAndLettersPanel extends ReferencePanel implements LiveVeiledScreen {

    /**
     * True for the two screen types this panel opens over its shell when a letter must be read or
     * chosen outside the workspace. Both receive this panel as their parent.
     */
    public static boolean isLetterChild(Screen screen) {
        return screen instanceof LetterReaderScreen
                || screen instanceof ClosedLetterSelectorScreen;
    }

    /**
     * Sprites for the page-turn buttons. addPageButton uses NEXT_PAGE for forward buttons and
     * PREVIOUS_PAGE for back buttons on either page.
     */
    private static final WidgetSprites NEXT_PAGE = new WidgetSprites(
            Veiled.id("ui/next_page"));
    private static final WidgetSprites PREVIOUS_PAGE = new WidgetSprites(
            Veiled.id("ui/previous_page"));

    /**
     * Host screen. Closing is delegated to it, child screens are opened with it, and lobby focus
     * is only restored while it is the current screen.
     */
    private final Screen shell;
    /**
     * Holds the chapter, the selected role id, the role-list and detail page indexes, and the
     * onboarding workspace token. It is restored from the presentation store in the constructor.
     */
    private final BookNavigationController navigation = new BookNavigationController();
    private final BookReferenceContext referenceContext;
    private boolean followSelectedRole;

    /**
     * The token that every onboarding exposure call from this panel passes along, so callers can
     * tie exposure events to this book.
     */
    public BookWorkspaceToken workspaceToken() {
        return navigation.workspaceToken;
    }

    private final RoleBookRenderer bookRenderer = new RoleBookRenderer();
    private final RoleBookDetailRenderer detailRenderer = new RoleBookDetailRenderer();
    private final RoleBookMarkerRenderer markerRenderer = new RoleBookMarkerRenderer();

    /**
     * When non-null, the book and letters come from this fixed document instead of the live
     * per-match reference state.
     */
    private final PublicReferenceDocument preview;

    /**
     * Per-letter state, the saved book position and cached page layouts. A preview or
     * reference-only panel gets a fresh store, so its changes never reach the store that
     * ClientLetterPresentationStore.get() returns.
     */
    private final ClientLetterPresentationStore presentation;
    private final LettersWorkspaceController workspace;

    /**
     * One-shot request. init reads it once, then clears it, so later rebuilds do not reopen the
     * same letter.
     */
    private LetterKind initialLetter;
    /**
     * Null until the first init. The render and click handlers skip book-specific work while it is
     * null.
     */
    private RoleBookLayout.Layout bookLayout;

    /// Opens the book workspace at the requested folded envelope.
    public void showLetter(LetterKind kind) {
        // A positive width means the panel has already been initialised, so it rebuilds now.
        // Otherwise the next init picks up the request.
        initialLetter = kind;
        if (width > 0) {
            rebuildWidgets();
        }
    }

    /**
     * The role list split into pages of entries. It is reset to empty at the start of each init
     * and indexed by navigation.roleListPage.
     */
    private List<List<RoleBookSection.Entry>> rolePages = List.of();
    /**
     * Null when there is no reference view or no selected role. It then disables the detail
     * drawing and detail link clicks.
     */
    private RoleBookDetailRenderer.Pages detailPages;

    /**
     * Opens the closed-letter selector. It is visible only while the envelope dock reports it
     * cannot show every envelope itself.
     */
    private Button compactAccess;
    private Button lobbyStatus;
    /**
     * Set by initInBody. It switches to the in-body layout and moves the compact and lobby buttons
     * to opposite corners.
     */
    private boolean embedded;

    /**
     * Marks the panel as embedded before running the normal init, so the layout is computed for a
     * body area of the given height.
     */
    public void initInBody(int width, int bodyHeight) {
        embedded = true;
        init(width, bodyHeight);
    }

    /**
     * Read again on every layout, tick, frame and click, so a change in the player's main hand
     * moves the envelope dock without a rebuild.
     */
    private final Supplier<HumanoidArm> dominantArm;
    private final Supplier<PlayerGameView> gameSource;

    /**
     * Live panel with no preview. Its match id comes from the current game view.
     */
    public BookAndLettersPanel(
            Screen shell,
            Supplier<HumanoidArm> dominantArm,
            Supplier<PlayerGameView> gameSource,
            LetterKind initialLetter
    ) {
        this(shell, dominantArm, gameSource, initialLetter, null);
    }

    /// Creates a panel that shows the given preview document, or the live reference when it is null.
    public BookAndLettersPanel(
            Screen shell,
            Supplier<HumanoidArm> dominantArm,
            Supplier<PlayerGameView> gameSource,
            LetterKind initialLetter,
            PublicReferenceDocument preview
    ) {
        // Builds a context that resolves the match id lazily from gameSource. When no game view
        // exists, the id is null.
        this(
                shell,
                dominantArm,
                gameSource,
                initialLetter,
                preview,
                new BookReferenceContext(
                        () -> {
                            PlayerGameView game = gameSource.get();
                            return game == null ? null : game.matchId();
                        },
                        false
                )
        );
    }

    /**
     * Uses a caller-supplied context and opens no initial letter. The reference-only flag of that
     * context decides whether letters are shown at all.
     */
    public BookAndLettersPanel(
            Screen shell,
            Supplier<HumanoidArm> dominantArm,
            Supplier<PlayerGameView> gameSource,
            BookReferenceContext referenceContext
    ) {
        this(shell, dominantArm, gameSource, null, null, referenceContext);
    }

    private BookAndLettersPanel(
            Screen shell,
            Supplier<HumanoidArm> dominantArm,
            Supplier<PlayerGameView> gameSource,
            LetterKind initialLetter,
            PublicReferenceDocument preview,
            BookReferenceContext referenceContext
    ) {
        super(Component.translatable("screen.veiled.book_and_letter"));
        // The context is required because reference(), document() and init all call
        // matchId().get() or referenceOnly() without a null check.
        this.referenceContext = Objects.requireNonNull(referenceContext);
        this.preview = preview;
        // Only a live, non-reference-only panel uses the store from
        // ClientLetterPresentationStore.get(). A preview or reference-only panel keeps its letter
        // state and book position in its own store.
        this.presentation = preview == null && !referenceContext.referenceOnly()
                ? ClientLetterPresentationStore.get()
                : new ClientLetterPresentationStore();
        this.workspace = new LettersWorkspaceController(presentation);
        this.shell = shell;
        this.dominantArm = dominantArm;
        this.gameSource = gameSource;
        this.initialLetter = initialLetter;
        // Restores the chapter, selection and page indexes from the last saved position before the
        // first init runs.
        navigation.restore(presentation.bookPosition);
    }

    /**
     * Returns the preview's book, or the reference for the current match. It may be null while the
     * reference has not arrived, and every caller handles that case.
     */
    private BookReferenceView reference() {
        if (preview != null) {
            return preview.content().book();
        }
        return ClientBookReferenceState.viewForMatch(referenceContext.matchId().get());
    }

    /**
     * Same source rule as reference(), but returns the whole document. A null document makes init
     * paginate directly instead of through the cached layouts.
     */
    private PublicReferenceDocument document() {
        return preview != null
                ? preview
                : ClientBookReferenceState.documentForMatch(referenceContext.matchId().get());
    }

    @Override
    protected void init() {
        // Rebuilding replaces every widget, so the old lobby button reference is dropped and the
        // role-link focus widgets are cleared and installed again.
        lobbyStatus = null;
        roleLink.clear();
        roleLink.install(this::addWidget);
        bookLayout = embedded
                ? RoleBookLayout.calculateInBody(width, height)
                : RoleBookLayout.calculate(width, height);
        detailPages = null;
        rolePages = List.of();
        // Without a reference view there is no book. A reference-only panel just records the
        // match. A live panel still shows its envelope dock and compact access.
        BookReferenceView view = reference();
        if (view == null) {
            workspace.models = List.of();
            if (referenceContext.referenceOnly()) {
                presentation.setMatch(referenceContext.matchId().get());
                return;
            }
            workspace.empty(preview == null);
            addCompactAccess();
            refreshLetterLayout(null);
            return;
        }
        // Makes sure a chapter and role are selected for this view before pagination reads them.
        navigation.ensureSelection(view);
        PublicReferenceDocument currentDocument = document();
        // With a document, pagination goes through the store's cached layouts. Without one, the
        // role list is paginated directly from the view.
        rolePages = currentDocument == null
                ? RoleBookRoleList.paginate(
                view,
                navigation.chapter.entries(view),
                bookLayout.leftBody(),
                font
        )
                : presentation.layouts.roles(
                currentDocument,
                navigation.chapter,
                bookLayout.leftBody(),
                font
        );
        if (followSelectedRole) {
            navigation.followSelection(rolePages);
            followSelectedRole = false;
        }
        // Page counts can shrink after a resize or a reference change, so both page indexes are
        // clamped before any widget reads them.
        navigation.clampPage(false, rolePages.size());
        addRoleListWidgets();
        addNavigation(bookLayout.leftPage(), navigation.roleListPage, rolePages.size(), false);

        // Details are paginated only for a selected role. Its page index is clamped against the
        // new detail page count, and navigation buttons are added on the right page.
        RoleBookSection.Entry selected = navigation.selectedRole(view);
        if (selected != null) {
            detailPages = currentDocument == null
                    ? detailRenderer.paginate(font, selected, bookLayout.rightBody())
                    : presentation.layouts.details(currentDocument, selected, bookLayout.rightBody(), font);
            navigation.clampPage(true, detailPages.body().size());
            addNavigation(bookLayout.rightPage(), navigation.detailPage, detailPages.body().size(), true);
        }

        // A reference-only panel shows the book alone. It records the match and empties the letter
        // workspace, then skips every letter step below.
        if (referenceContext.referenceOnly()) {
            presentation.setMatch(referenceContext.matchId().get());
            workspace.empty(false);
            return;
        }
        PlayerGameView game = gameSource.get();
        // Rebuilds the letter models from the reference, the current game and the document. The
        // last flag tells the workspace whether this is a preview.
        workspace.reconcile(view, game, document(), preview != null);

        String requestedId = null;
        // Finds the first model of the requested kind, never a LAST_MATCH one. If the workspace
        // can fit any letter on screen, it is marked open before layout so the layout includes it.
        if (initialLetter != null) {
            Optional<LetterModel> requested = workspace.models.stream()
                    .filter(model -> model.kind() == initialLetter)
                    .filter(model -> model.kind() != LetterKind.LAST_MATCH)
                    .findFirst();
            if (requested.isPresent()) {
                requestedId = requested.get().id();
                if (workspace.capacity(bookLayout.letterArea(), font) > 0) {
                    presentation.state(requestedId).open();
                }
            }
            initialLetter = null;
        }

        addCompactAccess();
        refreshLetterLayout(requestedId);
        // After layout, a requested letter is raised and laid out again. With zero capacity it
        // goes through openEnvelope, which opens a recap or a separate reader screen instead.
        if (requestedId != null) {
            if (workspace.capacity(bookLayout.letterArea(), font) > 0) {
                workspace.letters.bringToFront(requestedId);
                workspace.letters.layout(bookLayout.letterArea(), font);
            } else {
                openEnvelope(requestedId);
            }
        }
    }

    /**
     * The compact button sits at the top-right when embedded and at the top-left otherwise. With
     * width 50 it starts at x 0 and is 50 wide, because both the position and the width are
     * clamped to the panel.
     */
    private void addCompactAccess() {
        compactAccess = (Button) addRenderableWidget(
                Button.builder(Component.translatable("ui.veiled.letters"),
                        button -> minecraft.gui.setScreen(new ClosedLetterSelectorScreen(
                                shell,
                                this,
                                closedModels(),
                                this::openEnvelope)))
                        .bounds(embedded ? Math.max(0, width - 80) : 0, 0,
                                Math.min(width, 80), Math.min(height, 20)).build());
        // Preview and reference-only panels get no lobby button. lobbyStatus then stays null, and
        // refreshLobbyStatus does nothing.
        if (preview != null || referenceContext.referenceOnly()) {
            return;
        }
        // Half the width, capped at 104. For example, a 150-wide panel gets a 75-wide button.
        int buttonWidth = Math.min(104, width / 2);
        lobbyStatus = (Button) addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.lobby.status"),
                        button -> minecraft.gui.setScreen(RoomScreenAccess.lobbyStatus(
                                shell,
                                this::focusLobbyStatus)))
                .bounds(embedded ? 0 : width - buttonWidth, 0, buttonWidth, Math.min(height, 20))
                .build());
        refreshLobbyStatus();
    }

    /**
     * Callback used by the lobby status screen. It refocuses the lobby button only when the shell
     * is back on screen and the button is visible.
     */
    private void focusLobbyStatus() {
        if (minecraft.gui.screen() == shell
                && lobbyStatus != null
                && lobbyStatus.visible) {
            shell.setFocused(this);
            setFocused(lobbyStatus);
        }
    }

    /**
     * Shows and enables the lobby button only when LobbyStatusPresenter says status is available
     * for this room and player. If it is hidden, it also gives up keyboard focus.
     */
    private void refreshLobbyStatus() {
        if (lobbyStatus == null) {
            return;
        }
        RoomView room = ClientRoomState.view();
        UUID player = minecraft.player == null ? null : minecraft.player.getUUID();
        lobbyStatus.visible = LobbyStatusPresenter.available(room, player);
        lobbyStatus.active = lobbyStatus.visible;
        if (!lobbyStatus.visible && getFocused() == lobbyStatus) {
            setFocused(null);
        }
    }

    /**
     * True when at least one letter is open on the workspace. Render and onboarding checks use
     * this to tell the letter view from the book view.
     */
    public boolean lettersVisible() {
        return !workspace.openModels().isEmpty();
    }

    List<LetterModel> closedModels() {
        return workspace.closedModels();
    }

    /**
     * Link geometry is invalidated before the new layout, so stale link rectangles are not used.
     * The preferred id is passed through so the layout can favour that letter.
     */
    private void refreshLetterLayout(String preferredId) {
        invalidateLetterLinks();
        workspace.layout(
                bookLayout.letterArea(),
                font,
                width,
                height,
                dominantArm.get(),
                preferredId
        );
        // Reports letters as the diagnostic workload while any letter is open, and the role book
        // otherwise.
        RoomDiagnosticScene.contentChanged(lettersVisible()
                ? DiagnosticWorkload.LETTERS
                : DiagnosticWorkload.ROLE_BOOK);
        if (compactAccess != null) {
            compactAccess.visible = workspace.envelopes.needsCompactAccess();
        }
    }

    /**
     * Tells both the role-link focus widgets and the onboarding role-link anchor that letter
     * geometry has moved.
     */
    private void invalidateLetterLinks() {
        roleLink.layoutChanged();
        ClientOnboarding.roleLinkLayoutChanged(shell);
    }

    /**
     * The id must match a model, or orElseThrow fails. A recap letter opens its recap. A workspace
     * with zero capacity opens the letter in its own reader screen.
     */
    private void openEnvelope(String id) {
        LetterModel selected = workspace.models.stream()
                .filter(letter -> letter.id().equals(id))
                .findFirst()
                .orElseThrow();
        if (selected.recapKey() != null) {
            ClientMatchRecapStore.open(selected.recapKey());
            return;
        }
        if (workspace.capacity(bookLayout.letterArea(), font) == 0) {
            LetterModel model = workspace.models.stream()
                    .filter(letter -> letter.id().equals(id))
                    .findFirst()
                    .orElseThrow();
            minecraft.gui.setScreen(new LetterReaderScreen(shell, this, model, presentation));
            return;
        }
        // The letter is marked open, laid out with priority, raised, then laid out again so the
        // new stacking order is reflected.
        presentation.state(id).open();
        refreshLetterLayout(id);
        workspace.letters.bringToFront(id);
        workspace.letters.layout(bookLayout.letterArea(), font);
        playPageTurnSound();
    }

    /**
     * Marks the letter closed and lays the workspace out again without a preferred letter.
     */
    private void closeLetter(String id) {
        presentation.state(id).close();
        refreshLetterLayout(null);
        playPageTurnSound();
    }

    /**
     * Keeps the envelope dock on the current main-hand side and updates compact access each tick,
     * even without input.
     */
    @Override
    public void tick() {
        workspace.envelopes.updateMainArm(dominantArm.get());
        if (compactAccess != null) {
            compactAccess.visible = workspace.envelopes.needsCompactAccess();
        }
    }

    /**
     * navigation.selectChapter returns false when nothing changed. In that case there is no sound
     * and no rebuild.
     */
    private void selectChapter(RoleBookSection next) {
        if (!navigation.selectChapter(next)) {
            return;
        }
        playPageTurnSound();
        navigationChanged();
    }

    /**
     * Keyboard and hover focus for links drawn on letters. Activating one calls openLetterLink.
     */
    private final LetterLinkFocus roleLink = new LetterLinkFocus(this::openLetterLink);

    /**
     * Role and term links record a reference-link exposure and then navigate the book. A grimoire
     * link replaces the current screen with a grimoire over the shell.
     */
    private void openLetterLink(LetterAction action) {
        switch (action) {
            case LetterAction.OpenRole role -> {
                OnboardingExposure.referenceLinkOpened(navigation.workspaceToken);
                openRole(role.roleId());
            }
            case LetterAction.OpenTerm term -> {
                OnboardingExposure.referenceLinkOpened(navigation.workspaceToken);
                openTerm(term.termId());
            }
            case LetterAction.OpenGrimoire grimoire -> {
                playPageTurnSound();
                minecraft.gui.setScreen(new GrimoireScreen(shell, grimoire.entries()));
            }
        }
    }

    /**
     * Returns quietly when there is no reference or navigation rejects the id. On success it
     * paginates the role list and moves the list page to the one holding the new selection, then
     * saves and rebuilds.
     */
    private void openRole(String roleId) {
        BookReferenceView reference = reference();
        if (reference == null || !navigation.openRole(reference, roleId)) {
            return;
        }
        ClientOnboarding.roleLinkSelected(roleId);
        playPageTurnSound();
        List<List<RoleBookSection.Entry>> pages = RoleBookRoleList.paginate(
                reference,
                navigation.chapter.entries(reference),
                bookLayout.leftBody(),
                font
        );
        navigation.followSelection(pages);
        navigationChanged();
    }

    /// Opens a role-shaped dictionary entry at the selected public term.
    public void openTerm(String termId) {
        // Terms are addressed as role entries with a "term:" prefix. For example, term id "x"
        // opens entry "term:x".
        openRole("term:" + termId);
    }

    /**
     * A rebuild happens only when navigation reports that the selection actually changed.
     */
    private void selectRole(String roleId) {
        if (!navigation.selectRole(roleId)) {
            return;
        }
        navigationChanged();
    }

    private void playPageTurnSound() {
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /**
     * Adds one clickable text entry per role on the current list page. It relies on clampPage
     * having put roleListPage inside rolePages, and it skips a zero-sized body.
     */
    private void addRoleListWidgets() {
        UiRect bounds = bookLayout.leftBody();
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }
        int y = bounds.top();
        for (RoleBookSection.Entry role : rolePages.get(navigation.roleListPage)) {
            Component label = RoleBookRoleList.label(
                    reference(),
                    role,
                    role.id().equals(navigation.selectedRoleId),
                    font,
                    bounds
            );
            // Section headers are indented by up to 4 pixels, and the inset always leaves at least
            // 1 pixel of width. A 3-wide body gets an inset of 2.
            int inset = role.sectionHeader() ? Math.min(4, bounds.width() - 1) : 0;
            // The button's height is its wrapped line count times the font line height. The next
            // entry's y comes from RoleBookRoleList.height instead.
            int height = font.split(label, Math.max(1, bounds.width() - inset)).size() * font.lineHeight;
            PlainTextButton button = addRenderableWidget(new PlainTextButton(
                    bounds.left() + inset,
                    y,
                    bounds.width() - inset,
                    height,
                    label,
                    ignored -> selectRole(role.id()),
                    font
            ) {
                @Override
                public void playDownSound(SoundManager soundManager) {
                    playPageTurnSound();
                }

                @Override
                public void extractContents(GuiGraphicsExtractor graphics, int mouseX,
                                            int mouseY, float tick) {
                    // Only real entries underline on hover or focus. Headers never do, and they
                    // are also made inactive below.
                    Component text = !role.sectionHeader() && isHoveredOrFocused()
                            ? getMessage().copy().withStyle(ChatFormatting.UNDERLINE)
                            : getMessage();
                    RoleBookTextRenderer.drawWrapped(graphics, BookAndLettersPanel.this.font, text,
                            getX(), getY(), getWidth());
                }
            });
            if (role.sectionHeader()) {
                button.active = false;
            }
            // Entries backed by a role get a tooltip: the title with an eligibility suffix, the
            // eligibility text, and an open hint on separate lines.
            if (role.role() != null) {
                RoleBookEligibility eligibility = RoleBookEligibility.of(
                        reference(),
                        role.id());
                button.setTooltip(Tooltip.create(role.title()
                        .copy()
                        .append(eligibility.suffix(false))
                        .append("\n")
                        .append(eligibility.tooltip())
                        .append("\n")
                        .append(Component.translatable("tooltip.veiled.role.open"))));
            }
            y += RoleBookRoleList.height(reference(), role, font, bounds);
        }
    }

    /**
     * Pages smaller than 32 by 16 get no buttons. With current 0 and count 3 only next is added.
     * With current 2 and count 3 only previous is added.
     */
    private void addNavigation(UiRect page, int current, int count, boolean detail) {
        if (page.width() < 32 || page.height() < 16) {
            return;
        }
        if (current > 0) {
            addPageButton(page, false, detail);
        }
        if (current + 1 < count) {
            addPageButton(page, true, detail);
        }
    }

    /**
     * The button turns the left list or the right detail page, then saves the position and
     * rebuilds so the new page's widgets replace the old ones.
     */
    private void addPageButton(UiRect page, boolean next, boolean detail) {
        UiRect bounds = bookLayout.navigation(page, next);
        Component label = Component.translatable(next ? "gui.veiled.next" : "gui.veiled.previous");
        ImageButton button = new ImageButton(bounds.left(), bounds.top(), bounds.width(), bounds.height(),
                next ? NEXT_PAGE : PREVIOUS_PAGE, ignored -> {
            navigation.turnPage(detail, next);
            navigationChanged();
        }, label) {
            @Override
            public void playDownSound(SoundManager soundManager) {
                playPageTurnSound();
            }
        };
        button.setTooltip(Tooltip.create(label));
        addRenderableWidget(button);
    }

    /**
     * Without a reference it only draws a centred loading message. Otherwise it draws the book,
     * signals the paper opening, and draws chapter markers with hover from the mouse position.
     */
    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        if (reference() == null) {
            Component loading = Component.translatable("screen.veiled.book.loading");
            graphics.text(font, loading, width / 2 - font.width(loading) / 2, height / 2, 0xFFFFFFFF,
                    true);
            return;
        }
        if (bookLayout == null) {
            return;
        }
        bookRenderer.extract(graphics, bookLayout.book());
        ClientUiOpening.background(shell, "paper");
        markerRenderer.extract(graphics, bookLayout.book(), navigation.chapter, mouseX, mouseY);
    }

    /**
     * Order matters: widgets first, then details, then letters, then envelopes, so the envelopes
     * draw on top. Tooltips come last, and each one is suppressed when something above it claims
     * the mouse.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (bookLayout == null) {
            return;
        }
        // Onboarding exposures fire only for a live, non-reference-only book. The roster counts
        // only while no letter is open and the current list page holds a real role.
        if (preview == null && !referenceContext.referenceOnly() && reference() != null) {
            OnboardingExposure.bookWorkspaceVisible(navigation.workspaceToken);
        }
        if (preview == null
                && !referenceContext.referenceOnly()
                && !lettersVisible()
                && navigation.roleListPage >= 0
                && navigation.roleListPage < rolePages.size()
                && rolePages.get(navigation.roleListPage).stream()
                .anyMatch(entry -> entry.role() != null)) {
            OnboardingExposure.rosterVisible();
        }
        if (detailPages != null) {
            detailRenderer.extract(graphics, font, detailPages, navigation.detailPage, bookLayout.rightBody());
            if (preview == null && !referenceContext.referenceOnly() && !lettersVisible()) {
                ClientOnboarding.roleDetailVisible(navigation.selectedRoleId);
            }
            if (preview == null && !referenceContext.referenceOnly() && !lettersVisible()) {
                OnboardingExposure.referenceDetailVisible(navigation.workspaceToken);
            }
        }
        workspace.envelopes.updateMainArm(dominantArm.get());
        workspace.envelopes.updateHover(mouseX, mouseY);
        String envelopeId = workspace.envelopes.clickableAt(mouseX, mouseY);
        boolean overEnvelope = envelopeId != null;
        // Letters under a hovered envelope get no hover position.
        int paperX = overEnvelope ? Integer.MIN_VALUE : mouseX;
        int paperY = overEnvelope ? Integer.MIN_VALUE : mouseY;
        workspace.letters.extract(graphics, font, paperX, paperY);
        workspace.envelopes.extract(graphics);
        // Keeps links in visibleLinks order. A link rectangle is kept only if an envelope does not
        // cover its centre. A rectangle from 10 to 30 across and 5 to 15 down is tested at (20,
        // 10).
        LinkedHashMap<LetterAction, List<UiRect>> links = new LinkedHashMap<>();
        workspace.letters.visibleLinks().forEach((linkAction, geometry) -> {
            List<UiRect> visible = geometry.stream()
                    .filter(link -> workspace.envelopes.clickableAt(
                            (link.left() + link.right()) / 2.0,
                            (link.top() + link.bottom()) / 2.0) == null)
                    .toList();
            if (!visible.isEmpty()) {
                links.put(linkAction, visible);
            }
        });
        roleLink.extract(graphics, links);
        RolePublicView ownRole = ClientGameState.view() == null
                ? null
                : ClientGameState.view().ownRole();
        // Gives onboarding the visible rectangles of the link to the player's own role, plus a
        // test that a point hits that link and no envelope.
        if (preview == null && !referenceContext.referenceOnly() && ownRole != null) {
            LetterAction.OpenRole action = new LetterAction.OpenRole(ownRole.id());
            List<UiRect> bounds = links.getOrDefault(action, List.of());
            ClientOnboarding.roleLinkAnchor(shell, bounds, roleLink.widget(action),
                    (x, y) -> workspace.envelopes.clickableAt(x, y) == null
                            && action.equals(workspace.letters.actionAt(x, y)));
        }
        if (reference() != null) {
            ClientUiOpening.content(shell);
        }
        // Hint priority for an exposed letter away from links: close control, then bring forward
        // for a back letter, then scroll for a scrollable front letter.
        String hoveredLetter = overEnvelope ? null : workspace.letters.exposedLetterAt(mouseX, mouseY);
        if (hoveredLetter != null && workspace.letters.actionAt(mouseX, mouseY) == null) {
            String hint = workspace.letters.closeAt(mouseX, mouseY) != null ? "tooltip.veiled.letter.close"
                    : !workspace.letters.isFront(hoveredLetter) ? "tooltip.veiled.letter.bring_forward"
                    : workspace.letters.frontScrollable() ? "tooltip.veiled.letter.scroll" : null;
            if (hint != null) {
                graphics.setComponentTooltipForNextFrame(font, List.of(Component.translatable(hint)),
                        mouseX, mouseY);
            }
        }
        // The chapter marker title shows only when no envelope or letter is under the mouse.
        RoleBookSection hoveredChapter = markerRenderer.at(bookLayout.book(), navigation.chapter, mouseX, mouseY);
        if (!overEnvelope && hoveredLetter == null && hoveredChapter != null) {
            graphics.setComponentTooltipForNextFrame(font, List.of(hoveredChapter.title()), mouseX, mouseY);
        }
        // The envelope tooltip shows the title, open and pin or unpin hints, and dock scroll state
        // when the dock overflows. Over an empty part of the dock, only the scroll hint is shown.
        if (overEnvelope) {
            LetterModel model = workspace.models.stream()
                    .filter(candidate -> candidate.id().equals(envelopeId))
                    .findFirst()
                    .orElseThrow();
            ArrayList<Component> tooltip = new ArrayList<>();
            tooltip.add(model.title());
            tooltip.add(Component.translatable("tooltip.veiled.envelope.open"));
            tooltip.add(Component.translatable(
                    presentation.state(envelopeId).pinned
                            ? "tooltip.veiled.envelope.unpin"
                            : "tooltip.veiled.envelope.pin"));
            if (workspace.envelopes.overflowing()) {
                tooltip.add(Component.translatable(workspace.envelopes.scrollBlocked()
                        ? "tooltip.veiled.envelope.scroll_blocked"
                        : "tooltip.veiled.envelope.more"));
            }
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        } else if (workspace.envelopes.overflowing() && workspace.envelopes.insideDock(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(Component.translatable(
                            workspace.envelopes.scrollBlocked()
                                    ? "tooltip.veiled.envelope.scroll_blocked"
                                    : "tooltip.veiled.envelope.more")),
                    mouseX, mouseY);
        }
    }

    /**
     * Focus-cycle keys are left unhandled here, so the shell can move focus between its own parts.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        return !event.isCycleFocus() && super.keyPressed(event);
    }

    /**
     * Checks run in a fixed order: envelopes, letter close, letter body, detail role links,
     * chapter markers, then ordinary widgets. The first hit consumes the click.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (bookLayout == null) {
            return super.mouseClicked(event, doubleClick);
        }
        // An embedded compact button can overlap the envelope area, so a click on it skips the
        // envelope hit tests.
        if (embedded && compactAccess != null && compactAccess.visible
                && compactAccess.isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        workspace.envelopes.updateMainArm(dominantArm.get());
        workspace.envelopes.updateHover(event.x(), event.y());
        String envelopeId = workspace.envelopes.clickableAt(event.x(), event.y());
        // A middle click on an envelope toggles its pin. Links are invalidated because pinning can
        // move envelopes.
        if (event.button() == SDLMouse.SDL_BUTTON_MIDDLE && envelopeId != null) {
            workspace.envelopes.togglePin(envelopeId);
            invalidateLetterLinks();
            return true;
        }
        // Only primary (left) clicks drive envelopes, letters, links and chapter markers. Every
        // other button goes to the normal widget handling.
        if (event.button() != SDLMouse.SDL_BUTTON_LEFT) {
            return super.mouseClicked(event, doubleClick);
        }
        if (envelopeId != null) {
            openEnvelope(envelopeId);
            return true;
        }
        String closeId = workspace.letters.closeAt(event.x(), event.y());
        if (closeId != null) {
            closeLetter(closeId);
            return true;
        }
        // A click on a letter either follows its link or raises a back letter. A click on the
        // front letter's plain text is still consumed.
        LetterStack.Hit letterHit = workspace.letters.hitAt(event.x(), event.y());
        if (letterHit != null) {
            LetterAction action = letterHit.action();
            if (action != null) {
                openLetterLink(action);
            } else if (!workspace.letters.isFront(letterHit.letterId())) {
                workspace.letters.bringToFront(letterHit.letterId());
                refreshLetterLayout(null);
            }
            return true;
        }
        if (detailPages != null) {
            RoleBookLinkHit link = detailRenderer.roleLinkAt(detailPages, navigation.detailPage, event.x(),
                    event.y());
            if (link != null) {
                openRole(link.roleId());
                return true;
            }
        }
        RoleBookSection marker = markerRenderer.at(bookLayout.book(), navigation.chapter, event.x(), event.y());
        if (marker != null) {
            selectChapter(marker);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * The envelope dock scrolls first. Scrolling over an envelope is swallowed even when the dock
     * cannot move. Letter scrolling comes next.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (workspace.envelopes.scroll(mouseX, mouseY, vertical)) {
            invalidateLetterLinks();
            return true;
        }
        if (workspace.envelopes.clickableAt(mouseX, mouseY) != null) {
            return true;
        }
        if (workspace.letters.scroll(mouseX, mouseY, vertical)) {
            invalidateLetterLinks();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * A change with no domain information rebuilds the whole panel.
     */
    @Override
    public void refreshFromView() {
        rebuildWidgets();
    }

    /**
     * Lobby changes update only the lobby button. Context or reference changes rebuild everything.
     * Letter changes in a live panel with a game only reconcile and re-lay the letters.
     */
    @Override
    public void refreshFromView(Set<UiDomain> changes) {
        if (changes.contains(UiDomain.LOBBY_STATUS)) {
            refreshLobbyStatus();
        }
        if (changes.contains(UiDomain.CONTEXT) || changes.contains(UiDomain.REFERENCE)) {
            rebuildWidgets();
            return;
        }
        if (changes.contains(UiDomain.LETTERS) && preview == null) {
            // Letter changes only re-lay the letter workspace, not the whole book.
            if (gameSource.get() != null) {
                workspace.reconcileLetters();
                if (bookLayout != null) {
                    refreshLetterLayout(null);
                }
            }
        }
    }

    /**
     * Returns null when no model has the id, unlike openEnvelope, which requires a match.
     */
    public LetterModel letter(String id) {
        return workspace.models.stream()
                .filter(model -> model.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Closing the panel closes its host shell.
     */
    @Override
    public void onClose() {
        shell.onClose();
    }

    /**
     * Saves the book position into the store so a later panel using the same store reopens at the
     * same chapter and pages.
     */
    @Override
    public void removed() {
        roleLink.clear();
        saveBookPosition();
        super.removed();
    }

    private void saveBookPosition() {
        presentation.bookPosition = navigation.snapshot();
    }

    /**
     * The position is saved before rebuilding, so it is stored even if the rebuild never finishes.
     */
    private void navigationChanged() {
        saveBookPosition();
        rebuildWidgets();
    }
}
