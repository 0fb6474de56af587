/*
 * Tracks which inspector section and side panel the cartography workspace shows, and decides when
 * a structured form draft is opened, cleared or re-baselined against server data. The current
 * section lives in the shared workspace state from ClientMapEditorState, while the panel flags,
 * any pending copy or redirect choice and the inspected baseline live in this controller.
 * inspectorObject() builds an equality-comparable snapshot of what the section shows.
 * observeSelection and reconcile compare that snapshot with the stored baseline to decide whether
 * the selection draft revision may move forward. Effects on the screen go out through the
 * Navigation callbacks, and draft storage goes through the form host.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.cartography.CartographyWorkspaceState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapPolygons;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.chat.Component;

/**
 * Owns inspector navigation and structured-form lifetime decisions. It has no widget references,
 * so it can be reasoned about without a Minecraft screen instance.
 */
final class CartographyInspectorController {
    /**
     * Read on every use rather than cached, so snapshots and keys always follow whichever page the
     * screen currently holds, and may see null when there is none.
     */
    private final Supplier<MapPage> page;
    private final CartographyInspectorFormHost formHost;
    private final MapCanvasToolController tools;
    private final CartographyElementInspector elementInspector;
    private final CartographyRegionInspector regionInspector;
    private final CartographyProjectionInspector projectionInspector;
    private final Navigation navigation;

    /**
     * Baseline snapshot from inspectorObject(), compared with equals against fresh snapshots; it
     * is null until initialize, a section change or acceptBaseline sets it.
     */
    private Object inspectedObject;
    private String inspectedPageId;
    /**
     * Id of a page whose creation was submitted, kept until selectCreatedPage finds it in the
     * loaded definition.
     */
    private String newPageId;
    private boolean creatingPage;
    private boolean showPages;
    /**
     * The methods below set the inspector and page-list flags together, so one panel usually
     * replaces the other.
     */
    private boolean showInspector = true;
    private boolean copyMode;
    private boolean redirectMode;
    /**
     * Page awaiting deletion while redirectMode is on; choosePage passes it to confirmRedirect
     * together with the chosen target page.
     */
    private String redirectDeletePageId;
    /**
     * Mirrors the form store's conflict state for the current key; while true, reconcile and
     * observeSelection keep the old baseline.
     */
    private boolean formConflict;

    CartographyInspectorController(
            Supplier<MapPage> page,
            CartographyInspectorFormHost formHost,
            MapCanvasToolController tools,
            CartographyElementInspector elementInspector,
            CartographyRegionInspector regionInspector,
            CartographyProjectionInspector projectionInspector,
            Navigation navigation
    ) {
        this.page = page;
        this.formHost = formHost;
        this.tools = tools;
        this.elementInspector = elementInspector;
        this.regionInspector = regionInspector;
        this.projectionInspector = projectionInspector;
        this.navigation = navigation;
    }

    /**
     * Reads the section from shared workspace state on each call, so changes made elsewhere are
     * seen at once.
     */
    CartographyWorkspaceState.Inspector inspector() {
        return ClientMapEditorState.cartographyWorkspace().inspector();
    }

    boolean creatingPage() {
        return creatingPage;
    }

    boolean showingPages() {
        return showPages;
    }

    boolean showingInspector() {
        return showInspector;
    }

    boolean choosingCopy() {
        return copyMode;
    }

    boolean choosingRedirect() {
        return redirectMode;
    }

    String deletingPageId() {
        return redirectDeletePageId;
    }

    String inspectedPageId() {
        return inspectedPageId;
    }

    boolean formConflict() {
        return formConflict;
    }

    /**
     * The selection draft revision that acceptBaseline, observeSelection, reconcile, setInspector
     * and choosePage set to a document revision.
     */
    long selectionRevision() {
        return ClientMapEditorState.cartographyWorkspace().selectionDraft();
    }

    /**
     * Opens the page list in place of the inspector, so the next choosePage call picks the
     * redirect target instead of navigating.
     */
    void beginRedirect(String pageId) {
        redirectDeletePageId = pageId;
        redirectMode = true;
        showPages = true;
        showInspector = false;
    }

    void startCopy() {
        copyMode = true;
        showPages = true;
        showInspector = false;
    }

    void showPages() {
        showPages = true;
        showInspector = false;
    }

    void hidePanels() {
        showInspector = false;
        showPages = false;
    }

    void showDrawingAndPages() {
        ClientMapEditorState.cartographyWorkspace().inspector(CartographyWorkspaceState.Inspector.DRAWING);
        showInspector = true;
        showPages = true;
    }

    /**
     * Switches the section only; unlike resumeRegionCapture, it leaves the panels, scroll and link
     * state as they are.
     */
    void openCapturedRegion() {
        ClientMapEditorState.cartographyWorkspace().inspector(CartographyWorkspaceState.Inspector.REGIONS);
    }

    /**
     * Cancels the canvas gesture before switching to regions, then drops link and copy state and
     * shows only the inspector.
     */
    void resumeRegionCapture() {
        navigation.cancelGesture();
        ClientMapEditorState.cartographyWorkspace().inspector(CartographyWorkspaceState.Inspector.REGIONS);
        navigation.resetScroll();
        elementInspector.clearLink();
        copyMode = false;
        showPages = false;
        showInspector = true;
    }

    /**
     * Closes the creation form at once but defers selecting the page until it appears in the
     * definition.
     */
    void pageCreationSubmitted(String pageId) {
        newPageId = pageId;
        creatingPage = false;
    }

    /**
     * Safe to call repeatedly: the page is selected only when cartography is ready and the new id
     * resolves, and the id is then cleared so this happens once.
     */
    void selectCreatedPage() {
        if (newPageId != null
                && ClientMapEditorState.cartographyReady()
                && ClientMapEditorState.cartography().page(newPageId) != null) {
            ClientMapEditorState.cartographyPage(newPageId);
            newPageId = null;
        }
    }

    /**
     * Falls back to the PAGE section and drops typed values and the baseline; a null baseline
     * differs from any non-null snapshot, so the next reconcile without a conflict adopts a fresh
     * one.
     */
    void handleMissingPage() {
        ClientMapEditorState.cartographyWorkspace().inspector(CartographyWorkspaceState.Inspector.PAGE);
        formHost.values().clear();
        inspectedObject = null;
        formConflict = false;
    }

    /**
     * Unlike handleMissingPage, this keeps the baseline and the conflict flag.
     */
    void resetForConfigurationChange() {
        ClientMapEditorState.cartographyWorkspace().inspector(CartographyWorkspaceState.Inspector.DRAWING);
        elementInspector.clearLink();
        formHost.values().clear();
    }

    /**
     * Adopts the given snapshot as the baseline, moves the selection draft to the document
     * revision and clears any conflict.
     */
    void acceptBaseline(Object baseline, long documentRevision) {
        inspectedObject = baseline;
        ClientMapEditorState.cartographyWorkspace().selectionDraft(documentRevision);
        formConflict = false;
    }

    /**
     * Takes a fresh snapshot first, so the draft opens against current data.
     */
    void reopenInspectorDraft(long revision) {
        inspectedObject = inspectorObject();
        openInspectorDraft(revision);
    }

    /**
     * Builds a snapshot whose equals reports whether the inspected data changed: lists, records
     * and Optionals compare by content, and sections without form data return fixed strings that
     * never change; it is null without a page. For example, LINK yields [hotspot Optional, page
     * width, page height, target width, target height], so resizing only the destination page
     * still changes the snapshot.
     */
    Object inspectorObject() {
        MapPage page = this.page.get();
        if (page == null) {
            return null;
        }
        return switch (inspector()) {
            case PAGE -> List.of(page.displayName(), page.width(), page.height());
            case PROJECTION -> page.projection();
            // Yields Optional.empty when no region is selected or the selected one was removed,
            // since equals against a null id never matches.
            case REGIONS -> page.worldRegions().stream()
                    .filter(region -> region.id().equals(regionInspector.selectedRegionId()))
                    .findFirst();
            // List.of rejects null elements, so a missing element is wrapped as an empty Optional.
            case LABEL -> List.of(
                    Optional.ofNullable(tools.selection.element(page)), page.width(), page.height());
            case WORLD_BRUSH -> "world_brush";
            case DRAWING -> "drawing";
            case LINK -> {
                // A missing destination page is recorded as -1 for both sizes.
                MapPage target = ClientMapEditorState.cartography()
                        .page(elementInspector.destinationPageId());
                MapHotspot selected = elementInspector.selectedHotspot();
                yield List.of(
                        page.hotspots().stream()
                                .filter(hotspot -> selected != null && hotspot.id().equals(selected.id()))
                                .findFirst(),
                        page.width(), page.height(),
                        target == null ? -1 : target.width(),
                        target == null ? -1 : target.height());
            }
            case SETTINGS -> {
                // Book-wide values; the snapshot still becomes null when no page is present,
                // because of the check above.
                CartographyDefinition book = ClientMapEditorState.cartography();
                yield List.of(
                        book.basePageId(), book.automaticPageSelection(), book.fallback());
            }
        };
    }

    /**
     * Keys a draft by page id, section name and the object selected in that section, so two labels
     * on one page get separate drafts while PAGE or PROJECTION share one per page. For example,
     * REGIONS with region "r1" on page "p" gives ("p", "REGIONS", "r1").
     */
    CartographyEditorForms.FormKey formKey(
            CartographyWorkspaceState.Inspector section,
            String pageId
    ) {
        String objectId = switch (section) {
            case REGIONS -> regionInspector.selectedRegionId();
            case LABEL -> tools.selection.id();
            case LINK -> elementInspector.selectedHotspot() == null
                    ? null
                    : elementInspector.selectedHotspot().id();
            default -> null;
        };
        return new CartographyEditorForms.FormKey(pageId, section.name(), objectId);
    }

    void openInspectorDraft(long revision) {
        // These four sections get an empty current value map and no conflict; only the remaining
        // sections open a draft under formKey here.
        if (inspector() == CartographyWorkspaceState.Inspector.PAGE
                || inspector() == CartographyWorkspaceState.Inspector.LABEL
                || inspector() == CartographyWorkspaceState.Inspector.LINK
                || inspector() == CartographyWorkspaceState.Inspector.REGIONS) {
            formHost.clearCurrent();
            formConflict = false;
            return;
        }
        CartographyEditorForms.FormKey key = formKey(inspector(), inspectedPageId);
        // openCurrent reports whether the opened draft conflicts with the baseline.
        formConflict = formHost.openCurrent(key, inspectedObject, revision);
    }

    /**
     * Builds a "page name / operation" label for a saved draft. A null or unknown page id uses the
     * add-page text as the name, and an unknown section uses the rename text; for example, a
     * PROJECTION_SCALE key on a page named North gives "North / " followed by the translated
     * scale-draft text.
     */
    String describeForm(CartographyEditorForms.FormKey key) {
        CartographyDefinition definition = ClientMapEditorState.cartography();
        MapPage page = key.pageId() == null || definition == null
                ? null
                : definition.page(key.pageId());
        String pageName = page == null
                ? Component.translatable("screen.veiled.cartography.add_page").getString()
                : page.displayName();
        String operationKey = switch (key.section()) {
            case "PAGE_CREATE" -> "draft_page_create";
            case "PAGE_RENAME" -> "draft_page_rename";
            case "PAGE_DIMENSIONS" -> "draft_page_dimensions";
            case "PAGE_WINDOW" -> "draft_page_window";
            case "PROJECTION_CENTER" -> "draft_projection_center";
            case "PROJECTION_CALIBRATION" -> "draft_projection_calibration";
            case "PROJECTION_COVERAGE" -> "draft_projection_coverage";
            case "PROJECTION_SCALE" -> "draft_projection_scale";
            case "PROJECTION_MANUAL" -> "draft_projection_manual";
            case "LABEL", "LABEL_CREATE" -> "draft_label";
            case "LINK" -> "draft_link";
            case "REGION", "REGION_CREATE" -> "draft_region";
            case "PALETTE" -> "draft_palette";
            default -> "draft_page_rename";
        };
        String operation = Component.translatable(
                "screen.veiled.cartography." + operationKey).getString();
        return pageName + " / " + operation;
    }

    /**
     * True only when an object id is selected but no longer exists on the page; with no selection
     * there is nothing to lose. LINK counts only while a link is being replaced.
     */
    private boolean inspectedTargetMissing() {
        MapPage page = this.page.get();
        return switch (inspector()) {
            case REGIONS -> regionInspector.selectedRegionId() != null
                    && (page == null || page.worldRegions().stream()
                    .noneMatch(region -> region.id().equals(regionInspector.selectedRegionId())));
            case LABEL -> tools.selection.id() != null && tools.selection.element(page) == null;
            case LINK -> elementInspector.replacingLink()
                    && elementInspector.selectedHotspot() != null
                    && (page == null || page.hotspots().stream()
                    .noneMatch(hotspot -> hotspot.id().equals(elementInspector.selectedHotspot().id())));
            default -> false;
        };
    }

    /**
     * The snapshot is taken only when there is no baseline yet, so one set earlier by
     * acceptBaseline survives, while the page id is refreshed on every call.
     */
    void initialize(long revision) {
        if (inspectedObject == null) {
            inspectedObject = inspectorObject();
            inspectedPageId = page.get().id();
        }
        inspectedPageId = page.get().id();
        openInspectorDraft(revision);
    }

    /**
     * Advances the selection draft only while there is no conflict and the inspected data still
     * equals the baseline; otherwise reconcile decides.
     */
    void observeSelection(long documentRevision) {
        if (formConflict || !Objects.equals(inspectedObject, inspectorObject())) {
            return;
        }
        ClientMapEditorState.cartographyWorkspace().selectionDraft(documentRevision);
    }

    /**
     * Hands the current snapshot and the missing-target flag to the form store, which decides the
     * conflict. When there is no conflict and the data changed, the snapshot becomes the new
     * baseline. Without a page, the last inspected page id keeps the key equal to the one used
     * when the draft was opened.
     */
    void reconcile(long revision, long documentRevision) {
        Object current = inspectorObject();
        CartographyEditorForms.FormKey key = formKey(
                inspector(), page.get() == null ? inspectedPageId : page.get().id());
        formHost.forms().observeServer(key, current, revision, inspectedTargetMissing());
        formConflict = formHost.forms().conflicted(key);
        if (!formConflict && !Objects.equals(inspectedObject, current)) {
            inspectedObject = current;
            ClientMapEditorState.cartographyWorkspace().selectionDraft(documentRevision);
        }
    }

    /**
     * Navigates back to a saved draft. It selects the draft's page if it still exists, then maps
     * the section string to an inspector, with PALETTE going to DRAWING and unknown strings to
     * PAGE. It restores creation or selection state and shows the inspector. For example,
     * "REGION_CREATE" with id "r2" opens REGIONS and resumes creating "r2".
     */
    void returnToForm(CartographyEditorForms.FormKey key) {
        CartographyDefinition definition = ClientMapEditorState.cartography();
        if (key.pageId() != null
                && definition != null
                && definition.page(key.pageId()) != null) {
            ClientMapEditorState.cartographyPage(key.pageId());
        }
        CartographyWorkspaceState state = ClientMapEditorState.cartographyWorkspace();
        state.inspector(switch (key.section()) {
            case "PAGE_CREATE", "PAGE_RENAME", "PAGE_DIMENSIONS", "PAGE_WINDOW" ->
                    CartographyWorkspaceState.Inspector.PAGE;
            case "PROJECTION_CENTER", "PROJECTION_CALIBRATION",
                    "PROJECTION_COVERAGE", "PROJECTION_SCALE",
                    "PROJECTION_MANUAL" ->
                    CartographyWorkspaceState.Inspector.PROJECTION;
            case "LABEL", "LABEL_CREATE" -> CartographyWorkspaceState.Inspector.LABEL;
            case "LINK" -> CartographyWorkspaceState.Inspector.LINK;
            case "REGION", "REGION_CREATE" -> CartographyWorkspaceState.Inspector.REGIONS;
            case "PALETTE" -> CartographyWorkspaceState.Inspector.DRAWING;
            default -> CartographyWorkspaceState.Inspector.PAGE;
        });
        if (key.section().equals("PAGE_CREATE")) {
            creatingPage = true;
        }
        if (key.section().equals("REGION_CREATE")) {
            regionInspector.resumeCreate(key.objectId());
        } else if (key.section().equals("REGION")) {
            regionInspector.selectRegion(key.objectId());
        }
        if (key.section().equals("LABEL")) {
            tools.selection.id(key.objectId());
        }
        showPages = false;
        showInspector = true;
    }

    /**
     * Order matters: the document revision is copied from the view before switching, copy mode
     * survives only into PAGE, and redirect mode is always dropped. Projection capture is
     * cancelled when leaving PROJECTION. After the switch it takes a new snapshot and opens the
     * draft at the view's cartography revision, or -1 without a view.
     */
    void setInspector(CartographyWorkspaceState.Inspector next) {
        MapEditorView view = ClientMapEditorState.view();
        if (view != null && ClientMapEditorState.cartographyReady()) {
            navigation.documentRevision(view.draftRevision());
        }
        if (next != CartographyWorkspaceState.Inspector.PAGE) {
            copyMode = false;
        }
        redirectMode = false;
        if (next != CartographyWorkspaceState.Inspector.PROJECTION) {
            projectionInspector.cancelCapture();
        }
        // An empty id stands in when no page is present, so inspectedPageId is never left pointing
        // at the previous page.
        String pageId = page.get() == null ? "" : page.get().id();
        ClientMapEditorState.cartographyWorkspace().inspector(next);
        navigation.resetScroll();
        navigation.clearError();
        ClientMapEditorState.cartographyWorkspace().selectionDraft(navigation.documentRevision());
        inspectedPageId = pageId;
        inspectedObject = inspectorObject();
        openInspectorDraft(view == null ? -1L : view.cartography().revision());
        showInspector = true;
        showPages = false;
        navigation.refresh();
    }

    /**
     * One page list serves four purposes, checked in this priority: redirect target, link
     * destination, copy target, and otherwise plain navigation. Every branch closes the list,
     * shows the inspector and refreshes at the end.
     */
    void choosePage(String id) {
        if (redirectMode) {
            redirectMode = false;
            showPages = false;
            showInspector = true;
            navigation.confirmRedirect(redirectDeletePageId, id);
        } else if (elementInspector.choosingDestination()) {
            elementInspector.chooseDestination(id);
            showPages = false;
            showInspector = true;
            inspectedObject = inspectorObject();
        } else if (copyMode) {
            copyMode = false;
            showPages = false;
            showInspector = true;
            // Copying a page onto itself does nothing.
            if (!id.equals(page.get().id())) {
                MapEditorAction.CopyMapDrawing action =
                        new MapEditorAction.CopyMapDrawing(page.get().id(), id);
                // A source page with no tiles and no elements is copied at once; otherwise the
                // user must confirm first.
                if (page.get().drawing().pixels().tiles().isEmpty()
                        && page.get().drawing().elements().isEmpty()) {
                    navigation.commit(action);
                } else {
                    navigation.confirm("screen.veiled.cartography.copy_drawing", action);
                }
            }
        } else {
            // Plain navigation cancels any gesture, resets projection state, clears the tool
            // selection and lands on the PAGE section of the chosen page.
            navigation.cancelGesture();
            projectionInspector.reset();
            ClientMapEditorState.cartographyPage(id);
            tools.selection.id(null);
            ClientMapEditorState.cartographyWorkspace().inspector(
                    CartographyWorkspaceState.Inspector.PAGE);
            showPages = false;
            showInspector = true;
            inspectedPageId = id;
            inspectedObject = inspectorObject();
            openInspectorDraft(ClientMapEditorState.view().cartography().revision());
            ClientMapEditorState.cartographyWorkspace().selectionDraft(
                    navigation.documentRevision());
        }
        navigation.refresh();
    }

    /**
     * setInspector does not touch creatingPage, so the flag is set afterwards and a second refresh
     * lets the screen show the creation form.
     */
    void newPage() {
        setInspector(CartographyWorkspaceState.Inspector.PAGE);
        creatingPage = true;
        navigation.refresh();
    }

    /**
     * Jumps to a validation issue. A null target or a missing page falls back to SETTINGS. The
     * same object id is given to both the tool selection and the region selection, since the id
     * may name either kind. The section string then chooses the inspector. Finally the canvas
     * centers on the hotspot interior, else the label position, else the projected region center.
     */
    void focusTarget(CartographyIssueTarget target) {
        if (target == null || ClientMapEditorState.cartography().page(target.pageId()) == null) {
            setInspector(CartographyWorkspaceState.Inspector.SETTINGS);
            return;
        }
        navigation.cancelGesture();
        ClientMapEditorState.cartographyPage(target.pageId());
        tools.selection.id(target.objectId());
        regionInspector.selectRegion(target.objectId());
        switch (target.section()) {
            // Hotspots open through the element inspector's link flow rather than setInspector,
            // and fall back to PAGE when the id is not a hotspot.
            case "hotspots" -> {
                MapHotspot hotspot = tools.selection.hotspot(page.get());
                if (hotspot != null) {
                    elementInspector.openLink(page.get(), hotspot);
                } else {
                    setInspector(CartographyWorkspaceState.Inspector.PAGE);
                }
            }
            case "drawing.elements" -> setInspector(tools.selection.element(page.get()) == null
                    ? CartographyWorkspaceState.Inspector.PAGE
                    : CartographyWorkspaceState.Inspector.LABEL);
            case "worldRegions" -> setInspector(CartographyWorkspaceState.Inspector.REGIONS);
            case "projection" -> setInspector(CartographyWorkspaceState.Inspector.PROJECTION);
            case "settings" -> setInspector(CartographyWorkspaceState.Inspector.SETTINGS);
            default -> setInspector(CartographyWorkspaceState.Inspector.PAGE);
        }
        navigation.syncTransform();
        MapElement element = tools.selection.element(page.get());
        MapHotspot hotspot = tools.selection.hotspot(page.get());
        MapWorldRegion region = page.get().worldRegions().stream()
                .filter(candidate -> candidate.id().equals(regionInspector.selectedRegionId()))
                .findFirst()
                .orElse(null);
        // Casting minX to double before adding keeps both the sum and the halving in double, so an
        // int sum cannot overflow and odd spans are not truncated: minX 0 and maxX 15 give 7.5,
        // not 7.
        MapPoint center = hotspot != null
                ? MapPolygons.interiorPoint(hotspot.polygon())
                : element instanceof MapElement.Label label
                ? label.position()
                : region != null
                ? page.get().projection().project(
                ((double) region.minX() + region.maxX()) / 2.0,
                ((double) region.minZ() + region.maxZ()) / 2.0)
                : null;
        if (center != null) {
            navigation.centerCanvas(center);
        }
    }

    /**
     * Callbacks into the owning screen. The documentRevision getter and setter hold the revision
     * that setInspector and choosePage copy into the selection draft.
     */
    interface Navigation {
        long documentRevision();
        void documentRevision(long revision);
        void resetScroll();
        void clearError();
        void refresh();
        void cancelGesture();
        void syncTransform();
        void centerCanvas(MapPoint center);
        void confirmRedirect(String fromPageId, String toPageId);
        void commit(MapEditorAction action);
        void confirm(String messageKey, MapEditorAction action);
    }
}
