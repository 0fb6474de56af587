/*
 * Shows the role reference book beside the player's letters and an envelope dock, over a hotbar
 * inventory screen that still allows movement. Each init rebuilds everything from the current book
 * reference view and game state. It paginates the chapter's role list and the selected entry's
 * detail, rebuilds the letter models and reconciles them with the shared
 * ClientLetterPresentationStore, then lays out open letters and closed envelopes. Clicks, scrolls
 * and page buttons change the chapter, role, page or letter state and call rebuildWidgets, which
 * runs init again. The book position is read from the store in the constructor and written back in
 * removed, so it survives closing and reopening the screen.
 */
package net.dornerex.veiled.client.screen;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.network.view.BookReferenceView;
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
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

public final class BookAndLetterScreen extends HotbarInventoryScreen implements LiveVeiledScreen, VeiledScreenInputPolicy {
    @Override
    public boolean allowMovement() {
        return true;
    }
    /**
     * Sprites for the page-turn buttons built by addPageButton.
     */
    private static final WidgetSprites NEXT_PAGE = new WidgetSprites(
        Identifier.fromNamespaceAndPath("veiled", "ui/next_page")
    );
    private static final WidgetSprites PREVIOUS_PAGE = new WidgetSprites(
        Identifier.fromNamespaceAndPath("veiled", "ui/previous_page")
    );

    /**
     * Screen restored by onClose; null when one of the shorter constructors is used.
     */
    private final Screen back;
    private final RoleBookRenderer bookRenderer = new RoleBookRenderer();
    private final RoleBookDetailRenderer detailRenderer = new RoleBookDetailRenderer();
    private final RoleBookMarkerRenderer markerRenderer = new RoleBookMarkerRenderer();
    /**
     * Process-wide store, also handed to LetterStack and EnvelopeDock, so letter state and book
     * position outlive this screen instance.
     */
    private final ClientLetterPresentationStore presentation = ClientLetterPresentationStore.get();
    private final LetterStack letters = new LetterStack(presentation);
    private final EnvelopeDock envelopes = new EnvelopeDock(presentation);
    /**
     * Rebuilt on every init; every lookup by letter id (letter, openEnvelope, envelope tooltips)
     * searches this list.
     */
    private List<LetterModel> letterModels = List.of();
    /**
     * Letter kind to show on the first init only; cleared once handled so later rebuilds do not
     * reopen it.
     */
    private LetterKind initialLetter;
    private RoleBookSection chapter = RoleBookSection.TERMINOLOGY;
    private RoleBookLayout.Layout bookLayout;
    /**
     * Role list pages of the current chapter; stays empty when no book view is available, and then
     * no book widgets are added.
     */
    private List<List<RoleBookSection.Entry>> rolePages = List.of();
    /**
     * Pages of the selected entry's detail, or null when nothing is selected; detail drawing and
     * link hits are skipped while null.
     */
    private RoleBookDetailRenderer.Pages detailPages;
    /**
     * Page indices are clamped into range at each init, so page buttons and restored positions may
     * set them freely.
     */
    private int roleListPage;
    private int detailPage;
    private String selectedRoleId;
    private Button compactAccess;

    public BookAndLetterScreen(Player player) {
        this(player, null, null);
    }
    public BookAndLetterScreen(Player player, Screen back) {
        this(player, back, null);
    }

    /**
     * initialLetter asks for one letter kind to be shown when the screen first opens.
     */
    public BookAndLetterScreen(Player player, Screen back, LetterKind initialLetter) {
        super(player, Component.translatable("screen.veiled.book_and_letter"));
        this.back = back;
        this.initialLetter = initialLetter;
        // Restores where the book was left when an earlier instance of this screen was removed.
        var position = presentation.bookPosition;
        if (position != null) {
            chapter = position.chapter();
            selectedRoleId = position.roleId();
            roleListPage = position.roleListPage();
            detailPage = position.detailPage();
        }
    }

    @Override
    protected void initVeiledWidgets() {
        // Layout and paginated content are reset first, so a missing book view leaves an empty
        // book instead of stale pages.
        bookLayout = RoleBookLayout.calculate(width, height);
        detailPages = null;
        rolePages = List.of();
        var view = ClientBookReferenceState.view();
        if (view == null) return;
        // Falls back to the chapter's first entry when the remembered role is not part of the
        // chapter.
        ensureSelection(view);
        rolePages = RoleBookRoleList.paginate(
            view,
            chapter.entries(view),
            bookLayout.leftBody(),
            font
        );
        // Set by refreshFromView: after new data arrives, the role list jumps to whichever page
        // now holds the selected role, then following stops so manual paging sticks.
        if (followSelectedRole) {

            for (int page = 0; page < rolePages.size(); page++) {
                if (rolePages.get(page).stream().anyMatch(role -> role.id().equals(selectedRoleId))) {
                    roleListPage = page;
                    break;
                }
            }
            followSelectedRole = false;
        }

        // Keeps a remembered page valid when the list got shorter; page 5 remembered with 3 pages
        // becomes page 2.
        roleListPage = Math.clamp(roleListPage, 0, rolePages.size() - 1);
        addRoleListWidgets();
        addNavigation(bookLayout.leftPage(), roleListPage, rolePages.size(), false);

        var selected = selectedRole(view);
        if (selected != null) {
            // Detail pagination depends on the right page's body size, so it is redone on every
            // init, including after a resize.
            detailPages = detailRenderer.paginate(font, selected, bookLayout.rightBody());
            detailPage = Math.clamp(detailPage, 0, detailPages.body().size() - 1);
            addNavigation(bookLayout.rightPage(), detailPage, detailPages.body().size(), true);
        }
        // While a game is live its match id keys letter state; with no game but a last result, the
        // old match is kept so its letters stay; with neither, the store is reset to no match.
        var game = ClientGameState.view();
        var result = game != null ? game.result() : ClientGameState.lastResult();
        if (game != null) presentation.setMatch(game.matchId());
        else if (result == null) presentation.setMatch(null);
        letterModels = LetterModelFactory.build(view, game, result);
        // reconcile returns the ids seen for the first time; the last of them is the letter shown
        // by default.
        var newlyAdded = presentation.reconcile(letterModels);
        String requestedId = newlyAdded.isEmpty() ? null : newlyAdded.getLast();
        // An explicit initialLetter overrides that choice: its first matching model is marked
        // open, but only when letters fit on this screen.
        if (initialLetter != null) {
            var requested = letterModels.stream()
                .filter(model -> model.kind() == initialLetter)
                .findFirst();
            if (requested.isPresent()) {
                requestedId = requested.get().id();
                if (maximumOpenLetters() > 0) presentation.state(requestedId).open();
            }
            initialLetter = null;
        }

        // Fallback access to closed letters for when the envelope dock cannot show them all; the
        // selector calls back into openEnvelope. Its size is capped at 80 by 20 and at the screen
        // size.
        compactAccess = (Button) addRenderableWidget(Button.builder(
            Component.translatable("ui.veiled.letters"),
            ignored -> minecraft.gui.setScreen(new ClosedLetterSelectorScreen(
                this,
                closedModels(),
                this::openEnvelope
            ))
        ).bounds(0, 0, Math.min(width, 80), Math.min(height, 20)).build());
        // Layout runs before bringToFront so the requested letter is already in the stack, and the
        // requested id is spared from eviction.
        refreshLetterLayout(requestedId);
        if (requestedId != null) {
            // When no letter fits, the requested one opens in the separate reader screen instead.
            if (maximumOpenLetters() > 0) {
                letters.bringToFront(requestedId);
                letters.layout(bookLayout.letterArea(), font);
            } else openEnvelope(requestedId);
        }
    }
    /**
     * A letter counts as open when its store state is not closed; state throws for ids the store
     * never reconciled.
     */
    private List<LetterModel> openModels() {
        return letterModels.stream()
            .filter(model -> !presentation.state(model.id()).closed)
            .toList();
    }

    List<LetterModel> closedModels() {
        return letterModels.stream()
            .filter(model -> presentation.state(model.id()).closed)
            .toList();
    }

    // How many letters fit in the letter area at once; 0 means letters open in a separate reader screen.
    private int maximumOpenLetters() {
        var area = bookLayout.letterArea();
        int inset = 20;
        // Example with lineHeight 9 and a 200 by 120 area: minimumHeight 49, byHeight 1+120-49 =
        // 72, byVisibleStrips 1+159/4 = 40, so 40 letters fit.
        int minimumHeight = inset * 2 + font.lineHeight;
        if (area.height() < minimumHeight || area.width() <= inset * 2) return 0;

        int byHeight = 1 + area.height() - minimumHeight;
        // Beyond the first, each letter is counted as a 4 px strip of the width left inside the
        // insets.
        int byVisibleStrips = 1 + (area.width() - inset * 2 - 1) / 4;
        return Math.max(0, Math.min(byHeight, byVisibleStrips));
    }
    /**
     * Closes open letters until no more remain than maximumOpenLetters allows, each time taking
     * the oldest id in the store's open order other than preferredId, or the first open id when no
     * other candidate is left. The open list and order are recomputed after each close.
     */
    private void enforceOpenLetterCapacity(String preferredId) {
        var openIds = openModels().stream().map(LetterModel::id).toList();
        presentation.reconcileOpenOrder(openIds);
        int allowed = maximumOpenLetters();
        while (openIds.size() > allowed) {

            String evict = presentation.openOrder().stream()
                .filter(id -> !id.equals(preferredId))
                .findFirst()
                .orElse(openIds.getFirst());
            presentation.state(evict).close();

            openIds = openModels().stream().map(LetterModel::id).toList();
            presentation.reconcileOpenOrder(openIds);
        }
    }
    private void refreshLetterLayout(String preferredId) {
        // Capacity is enforced before letters and envelopes reconcile, so a letter closed here
        // turns up as an envelope in the same pass.
        enforceOpenLetterCapacity(preferredId);
        letters.reconcile(openModels());
        letters.layout(bookLayout.letterArea(), font);
        envelopes.reconcile(closedModels(), width, height, player.getMainArm());

        // Null only before the first init creates the button.
        if (compactAccess != null) compactAccess.visible = envelopes.needsCompactAccess();
    }
    /**
     * With room for zero letters the model opens in LetterReaderScreen, and orElseThrow requires
     * the id to be in the current letterModels. Otherwise the letter opens in place, is spared
     * from eviction and brought to the front.
     */
    private void openEnvelope(String id) {
        if (maximumOpenLetters() == 0) {
            var model = letterModels.stream().filter(letter -> letter.id().equals(id)).findFirst().orElseThrow();
            minecraft.gui.setScreen(new LetterReaderScreen(this, model, presentation));
            return;
        }
        presentation.state(id).open();
        refreshLetterLayout(id);
        letters.bringToFront(id);
        // Laid out again so positions follow the new front order.
        letters.layout(bookLayout.letterArea(), font);
        playPageTurnSound();
    }

    private void closeLetter(String id) {
        presentation.state(id).close();
        refreshLetterLayout(null);
        playPageTurnSound();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The main arm is polled every tick because the setting can change while the screen stays
        // open.
        envelopes.updateMainArm(player.getMainArm());

        if (compactAccess != null) compactAccess.visible = envelopes.needsCompactAccess();
    }

    /**
     * Resets to the chapter's first entry, with both pages at 0, only when the remembered role is
     * missing from the chapter.
     */
    private void ensureSelection(BookReferenceView view) {
        var selected = selectedRole(view);
        if (selected != null) return;
        selectedRoleId = chapter.entries(view).getFirst().id();
        roleListPage = 0;
        detailPage = 0;
    }
    private RoleBookSection.Entry selectedRole(BookReferenceView view) {
        return chapter.entries(view).stream()
            .filter(role -> role.id().equals(selectedRoleId))
            .findFirst()
            .orElse(null);
    }

    private void selectChapter(RoleBookSection next) {
        if (chapter == next) return;
        playPageTurnSound();
        chapter = next;
        // Clearing the id makes the next init select the new chapter's first entry through
        // ensureSelection.
        selectedRoleId = null;
        roleListPage = 0;
        detailPage = 0;
        rebuildWidgets();
    }

    /**
     * Opens a role or term from a letter or detail link. The chapter comes from the role's
     * archetype, whose text must name a RoleBookSection constant for valueOf, or is TERMINOLOGY
     * for term ids. The role list is paginated here to find the page holding the entry before the
     * rebuild.
     */
    private void openRole(String roleId) {
        var reference = ClientBookReferenceState.view();
        if (reference == null) return;
        var role = reference.roles().stream()
            .filter(candidate -> candidate.id().equals(roleId))
            .findFirst()
            .orElse(null);
        // Terminology entries are not roles; their ids carry the "term:" prefix.
        if (role == null && !roleId.startsWith("term:")) return;
        playPageTurnSound();
        chapter = role == null
            ? RoleBookSection.TERMINOLOGY
            : RoleBookSection.valueOf(role.archetype());
        selectedRoleId = roleId;
        detailPage = 0;
        var pages = RoleBookRoleList.paginate(
            reference,
            chapter.entries(reference),
            bookLayout.leftBody(),
            font
        );
        for (int page = 0; page < pages.size(); page++) {
            if (pages.get(page).stream().anyMatch(candidate -> candidate.id().equals(roleId))) {
                roleListPage = page;
                break;
            }
        }
        rebuildWidgets();
    }

    void openTerm(String termId) {
        openRole("term:" + termId);
    }
    private void selectRole(String roleId) {
        // Reselecting the current role is ignored, so neither a rebuild nor a detail page reset
        // happens.
        if (roleId.equals(selectedRoleId)) return;
        selectedRoleId = roleId;
        detailPage = 0;
        rebuildWidgets();
    }
    private void playPageTurnSound() {
        minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F)
        );
    }
    /**
     * Adds one plain text button per entry on the current role page, stacked down from the body
     * top; nothing is added when the body has zero width or height.
     */
    private void addRoleListWidgets() {
        var bounds = bookLayout.leftBody();
        if (bounds.width() == 0 || bounds.height() == 0) return;
        int y = bounds.top();
        for (var role : rolePages.get(roleListPage)) {
            var label = RoleBookRoleList.label(
                ClientBookReferenceState.view(),
                role,
                role.id().equals(selectedRoleId),
                font,
                bounds
            );
            // Section headers get an inset of up to 4 px but never the whole width; a 3 px wide
            // body gives an inset of 2.
            int inset = role.sectionHeader() ? Math.min(4, bounds.width() - 1) : 0;
            // Button height spans every wrapped line, so a click anywhere on a multi-line label
            // hits it.
            int textHeight = font.split(label, Math.max(1, bounds.width() - inset)).size() * font.lineHeight;
            var button = addRenderableWidget(new PlainTextButton(
                bounds.left() + inset,
                y,
                bounds.width() - inset,
                textHeight,
                label,
                ignored -> selectRole(role.id()),
                font
            ) {
                @Override
                public void playDownSound(SoundManager soundManager) {
                    playPageTurnSound();
                }

                @Override
                public void extractContents(
                    GuiGraphicsExtractor graphics,
                    int mouseX,
                    int mouseY,
                    float delta
                ) {
                    // Only selectable entries are underlined on hover or focus.
                    var text = role.sectionHeader() || !isHoveredOrFocused()
                        ? getMessage()
                        : getMessage().copy().withStyle(ChatFormatting.UNDERLINE);
                    RoleBookTextRenderer.drawWrapped(
                        graphics,
                        BookAndLetterScreen.this.font,
                        text,
                        getX(),
                        getY(),
                        getWidth()
                    );
                }
            });
            // Headers stay visible but cannot be clicked.
            if (role.sectionHeader()) button.active = false;
            if (role.role() != null) {
                var eligibility = RoleBookEligibility.of(
                    ClientBookReferenceState.view(),
                    role.id()
                );
                button.setTooltip(Tooltip.create(
                    role.title().copy().append(eligibility.suffix(false))
                        .append("\n")
                        .append(eligibility.tooltip())
                        .append("\n")
                        .append(Component.translatable("tooltip.veiled.role.open"))
                ));
            }
            // Advances by the row height RoleBookRoleList reports, the same class that paginated
            // these rows.
            y += RoleBookRoleList.height(
                ClientBookReferenceState.view(),
                role,
                font,
                bounds
            );
        }
    }
    private void addNavigation(
        UiRect page,
        int current,
        int count,
        boolean detail
    ) {
        // Pages under 32 by 16 get no buttons; previous appears after page 0 and next before the
        // last page, so page 1 of 3 shows both.
        if (page.width() < 32 || page.height() < 16) return;
        if (current > 0) addPageButton(page, false, detail);
        if (current + 1 < count) addPageButton(page, true, detail);
    }
    private void addPageButton(
        UiRect page,
        boolean next,
        boolean detail
    ) {
        var bounds = bookLayout.navigation(page, next);
        var label = Component.translatable(next ? "gui.veiled.next" : "gui.veiled.previous");
        var button = new ImageButton(
            bounds.left(),
            bounds.top(),
            bounds.width(),
            bounds.height(),
            next ? NEXT_PAGE : PREVIOUS_PAGE,
            ignored -> {
                int step = next ? 1 : -1;
                // The new index is checked only by the clamp in the next init, which
                // rebuildWidgets triggers.
                if (detail) detailPage += step;
                else roleListPage += step;
                rebuildWidgets();
            },
            label
        ) {
            @Override
            public void playDownSound(SoundManager soundManager) {
                playPageTurnSound();
            }
        };
        button.setTooltip(Tooltip.create(label));
        addRenderableWidget(button);
    }
    @Override
    protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // bookLayout stays null until the first init, so drawing stops here before it.
        if (bookLayout == null) return;
        bookRenderer.extract(graphics, bookLayout.book());
        markerRenderer.extract(graphics, bookLayout.book(), chapter, mouseX, mouseY);
    }
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (bookLayout == null) return;
        if (detailPages != null) {
            detailRenderer.extract(graphics, font, detailPages, detailPage, bookLayout.rightBody());
        }
        // Arm and hover are refreshed each frame before any hit test, so envelopes and letters
        // agree on what lies under the cursor.
        envelopes.updateMainArm(player.getMainArm());
        envelopes.updateHover(mouseX, mouseY);
        var envelopeId = envelopes.clickableAt(mouseX, mouseY);
        boolean overEnvelope = envelopeId != null;
        // An envelope over a letter takes the hover: letters get an unreachable cursor position,
        // so they show no hover of their own.
        letters.extract(graphics, font,
            overEnvelope ? Integer.MIN_VALUE : mouseX,
            overEnvelope ? Integer.MIN_VALUE : mouseY);
        envelopes.extract(graphics);
        var hoveredLetter = overEnvelope ? null : letters.exposedLetterAt(mouseX, mouseY);
        // A hint shows only when no letter action lies under the cursor: the close control first,
        // then bring forward for letters behind the front one, then scroll when the front letter
        // can scroll.
        if (hoveredLetter != null && letters.actionAt(mouseX, mouseY) == null) {
            String hint = letters.closeAt(mouseX, mouseY) != null
                ? "tooltip.veiled.letter.close"
                : !letters.isFront(hoveredLetter)
                ? "tooltip.veiled.letter.bring_forward"
                    : letters.frontScrollable()
                    ? "tooltip.veiled.letter.scroll"
                    : null;
            if (hint != null) {
                graphics.setComponentTooltipForNextFrame(
                    font, List.of(Component.translatable(hint)), mouseX, mouseY);
            }
        }
        var hoveredChapter = markerRenderer.at(bookLayout.book(), chapter, mouseX, mouseY);
        // Chapter marker titles show only when no envelope or letter is hovered.
        if (!overEnvelope && hoveredLetter == null && hoveredChapter != null) {
            graphics.setComponentTooltipForNextFrame(
                font, List.of(hoveredChapter.title()), mouseX, mouseY);
        }
        if (overEnvelope) {
            // Envelope tooltip: the kind from its lowercased enum name, an open hint, pin or unpin
            // by the current pin state, and an overflow line when the dock has more than it shows.
            var model = letterModels.stream()
                .filter(candidate -> candidate.id().equals(envelopeId))
                .findFirst()
                .orElseThrow();
            var tooltip = new java.util.ArrayList<Component>();
            tooltip.add(Component.translatable(
                "letter.veiled.envelope." + model.kind().name().toLowerCase(Locale.ROOT)
            ));
            tooltip.add(Component.translatable("tooltip.veiled.envelope.open"));
            tooltip.add(Component.translatable(
                presentation.state(envelopeId).pinned
                    ? "tooltip.veiled.envelope.unpin"
                    : "tooltip.veiled.envelope.pin"
            ));
            if (envelopes.overflowing()) {
                tooltip.add(Component.translatable(
                    envelopes.scrollBlocked()
                        ? "tooltip.veiled.envelope.scroll_blocked"
                        : "tooltip.veiled.envelope.more"
                ));
            }
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        } else if (envelopes.overflowing() && envelopes.insideDock(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(Component.translatable(
                envelopes.scrollBlocked()
                    ? "tooltip.veiled.envelope.scroll_blocked"
                    : "tooltip.veiled.envelope.more"
            )), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Before the first init there is no layout, so only the widgets see the click.
        if (bookLayout == null) return super.mouseClicked(event, doubleClick);
        envelopes.updateMainArm(player.getMainArm());
        // Hover is updated at the click position so clickableAt works even without a frame drawn
        // at that spot.
        envelopes.updateHover(event.x(), event.y());
        var envelopeId = envelopes.clickableAt(event.x(), event.y());
        // Button 2 over an envelope toggles its pin. Only button 0 reaches the letter, link and
        // marker handling below; other buttons go straight to the widgets.
        if (event.button() == 2 && envelopeId != null) {
            envelopes.togglePin(envelopeId);
            return true;
        }
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        // Left clicks try targets in priority order and the first hit consumes the click:
        // envelope, letter close control, letter body, detail role link, chapter marker, then
        // widgets.
        if (envelopeId != null) {
            openEnvelope(envelopeId);
            return true;
        }
        var closeId = letters.closeAt(event.x(), event.y());
        if (closeId != null) {
            closeLetter(closeId);
            return true;
        }
        var letterHit = letters.hitAt(event.x(), event.y());
        if (letterHit != null) {
            var action = letterHit.action();
            // A link inside a letter wins over bringing the letter forward; a click on the front
            // letter without a link is still consumed.
            if (action != null) {
                switch (action) {
                    case LetterAction.OpenRole role -> openRole(role.roleId());
                    case LetterAction.OpenTerm term -> openTerm(term.termId());
                    case LetterAction.OpenGrimoire grimoire -> {
                        playPageTurnSound();
                        minecraft.gui.setScreen(new GrimoireScreen(this, grimoire.entries()));
                    }
                }
            } else if (!letters.isFront(letterHit.letterId())) {
                letters.bringToFront(letterHit.letterId());
                refreshLetterLayout(null);
            }
            return true;
        }
        if (detailPages != null) {
            var roleLink = detailRenderer.roleLinkAt(
                detailPages,
                detailPage,
                event.x(),
                event.y()
            );
            if (roleLink != null) {
                openRole(roleLink.roleId());
                return true;
            }
        }
        var marker = markerRenderer.at(
            bookLayout.book(),
            chapter,
            event.x(),
            event.y()
        );
        if (marker != null) {
            selectChapter(marker);
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The dock scrolls first; over an envelope the event is consumed even when the dock did
        // not scroll, so letters underneath stay put.
        if (envelopes.scroll(mouseX, mouseY, vertical)) return true;
        if (envelopes.clickableAt(mouseX, mouseY) != null) return true;
        return letters.scroll(mouseX, mouseY, vertical)
            || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The book key and the inventory key both close the screen.
        if (VeiledKeyMappings.matchesBookAndLetter(event)
            || minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
    /**
     * Set by refreshFromView and cleared by the next init once the role list has followed the
     * selection.
     */
    private boolean followSelectedRole;

    @Override
    public void refreshFromView() {
        // Keeps chapter, role and pages, but rebuilds everything from the new views.
        followSelectedRole = true;
        rebuildWidgets();
    }
    /**
     * Returns null for ids not among the current models.
     */
    LetterModel letter(String id) {
        return letterModels.stream()
            .filter(model -> model.id().equals(id))
            .findFirst()
            .orElse(null);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public void removed() {
        // Saves where the book is so the next instance's constructor can restore it.
        presentation.bookPosition = new ClientLetterPresentationStore.BookPosition(
            chapter,
            selectedRoleId,
            roleListPage,
            detailPage
        );
        super.removed();
    }
}
