/*
 * Shows a map catalogue as a room setup page and lets the user pick a release, preview it, open
 * its panorama, browse versions, read details, repair its installed package and toggle override
 * clearing. With no launch consumer it works in room mode: it shares the room's catalogue fetch
 * controller, restores the last submitted or committed choice, and submits the pick through
 * ClientHostedMapSelection. With a consumer it owns a private controller and hands the chosen
 * release to that consumer instead. Every catalogue change or button press tears down and
 * recreates all widgets, using a paged list or a compact two-row layout depending on body height.
 * Preview and repair run on the hosting content executor and report back on the client thread,
 * where a generation counter discards stale results.
 */
package net.dornerex.veiled.client.hosting;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.room.RoomPage;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.PublishedCatalogue;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.map.packageio.MapPackageInstaller;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class HostCataloguePage implements RoomPage {
    /**
     * In room mode this is the shared room controller; otherwise it is a private instance that
     * only close() shuts down.
     */
    private final MapCatalogueFetchController fetch;
    private final MapCatalogueModel model;
    /**
     * Null selects room mode; every branch on launch mode below tests this field.
     */
    private final java.util.function.Consumer<MapRelease> launchChoice;

    public HostCataloguePage() {
        // Room mode, with the shared room controller.
        this(null);
    }

    public HostCataloguePage(java.util.function.Consumer<MapRelease> launchChoice) {
        this.launchChoice = launchChoice;
        // The consumer's presence decides both the controller source and, in close(), whether that
        // controller is closed here.
        this.fetch = launchChoice == null ? ClientCatalogueWorkflows.acquireRoom() : new MapCatalogueFetchController();
        this.model = fetch.model();
    }

    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Each widget's top relative to the body top, recorded when it was added, so scrolling can
     * shift everything by one offset. Keys are compared by identity.
     */
    private final Map<AbstractWidget, Integer> widgetTops = new IdentityHashMap<>();
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Bottom edge of the lowest widget relative to the body top, recomputed in positionWidgets()
     * and used for scroll limits and for hiding the status line.
     */
    private int contentHeight;
    /**
     * Held in a field so start() and detach() receive the same listener instance.
     */
    private final Runnable catalogueListener = this::catalogueChanged;
    private RoomPageHost host;
    private List<MapRelease> releases = List.of();
    /**
     * Installation state per release, keyed by the selection's archive SHA-256; releases missing
     * from it count as REMOTE.
     */
    private Map<String, MapCatalogueFetchController.Installation> installed = Map.of();
    /**
     * In the full layout this is a page of rows; in the compact layout it is the index of the
     * single release shown.
     */
    private int page;
    private boolean clearOverrides;
    /**
     * True while a preview or repair request is pending; it disables most actions and becomes the
     * first blocker in update().
     */
    private boolean busy;
    /**
     * Chooses which of the two compact button sets is shown.
     */
    private boolean compactActions;
    /**
     * Bumped by each content request and by unmount; a completion runs only if its captured value
     * still matches.
     */
    private long generation;
    /**
     * Passed to Component.translatable when drawn, so it holds a key, a fetch warning or an error
     * key from the selection result.
     */
    private String status = "hosting.veiled.loading_maps";
    /**
     * Resources of the latest content request, closed when a newer request starts or on unmount.
     */
    private OwnedResources contentWork;
    /**
     * In the compact action set this is an unattached placeholder, so update() can still compute
     * the blocker.
     */
    private Button select;
    private Button preview;
    private Button panorama;
    private Button cancel;
    /**
     * Cancellation flag of the running repair, set by unmount(); preview requests do not use it.
     */
    private AtomicBoolean contentCancelled;
    /**
     * Reason why choosing is blocked, or null when allowed; computed in update() and read by
     * select() and extractContent().
     */
    private Component blocker;

    @Override
    public void mount(RoomPageHost host) {
        // The host must be set before start(), because the listener rebuilds widgets through it.
        this.host = host;
        fetch.start(launchChoice == null, catalogueListener);
        // Render the current catalogue state now rather than waiting for the first change
        // notification.
        catalogueChanged();
    }

    private <T extends AbstractWidget> T add(T widget) {
        widgets.add(widget);
        // Store the offset from the body top, not the absolute y, so positionWidgets() can
        // re-apply scrolling.
        widgetTops.put(widget, widget.getY() - host.body().top());
        host.add().accept(widget);
        return widget;
    }

    /**
     * Clears every widget and lays the page out again from current state, so the button fields
     * afterward refer to the new instances.
     */
    private void rebuild() {
        if (host == null) return;
        widgets.forEach(host.remove());
        widgets.clear();
        widgetTops.clear();
        int x = host.body().left(), w = host.body().width(), top = host.body().top();
        // Room for list rows after the navigation and two action rows; for example, a body height
        // of 200 gives (200 - 82) / 24 = 4 rows, and short bodies still get one.
        int rows = Math.max(1, (host.body().height() - 82) / 24);
        // Below 106 pixels the full layout cannot fit, so the compact layout is used instead.
        boolean compact = host.body().height() < 106;
        if (compact) {
            rebuildCompact(x, w, top);
            positionWidgets();
            update();
            return;
        }
        // Clamp to the last page after the list shrinks: 9 releases at 4 rows allow pages 0 to 2,
        // and an empty list gives (-1) / 4 = 0 under integer division.
        page = Math.min(page, Math.max(0, (releases.size() - 1) / rows));
        int first = page * rows;
        for (int i = first; i < Math.min(releases.size(), first + rows); i++) {
            MapRelease release = releases.get(i);
            // The "> " prefix marks the selected row; the installation state becomes a translation
            // key in lower case.
            MutableComponent label = Component.literal((release.equals(selected()) ? "> " : "") + release.displayName()
                    + " · " + model.label(release) + " / " + release.capacity() + " / ")
                    .append(Component.translatable("hosting.veiled.installation." + installation(release).name().toLowerCase(java.util.Locale.ROOT)));
            var button = add(Button.builder(label, b -> {
                // The third argument records whether the release belongs to a catalogue family,
                // which selected() later requires. The rebuild moves the marker.
                fetch.select(release.releaseId(), release.selection(), model.family(release) != null);
                rebuild();
            }).bounds(x, top + (i - first) * 24, w, 20).build());
            // Archive size is shown in whole KiB; integer division truncates, so 1500 bytes shows
            // as 1.
            button.setTooltip(Tooltip.create(Component.literal(release.description()).append("\n")
                    .append(Component.translatable("hosting.veiled.release_revisions", release.selection().metadataRevision(), release.selection().artifactRevision())).append("\n")
                    .append(Component.translatable("hosting.veiled.download_size", release.archiveBytes() / 1024))));
        }
        // The navigation row sits directly below the last possible list row, even when the page is
        // not full.
        int y = top + rows * 24;
        add(Button.builder(Component.literal("<"), b -> {
            --page;
            rebuild();
        }).bounds(x, y, 30, 20).build()).active = page > 0;
        add(Button.builder(Component.literal(">"), b -> {
            ++page;
            rebuild();
        }).bounds(x + w - 30, y, 30, 20).build()).active =
                first + rows < releases.size();
        // Preview and panorama share the space between the two 30-pixel arrows, with a 4-pixel gap
        // after each; for example, a width of 200 gives half = 62.
        int half = Math.max(1, (w - 76) / 2);
        preview = add(Button.builder(Component.translatable("hosting.veiled.preview"), b -> preview()).bounds(x + 34, y, half, 20).build());
        panorama = add(Button.builder(Component.translatable("panorama.veiled.preview"), b -> {
            var release = selected();
            // A release without a panorama does nothing here; update() also disables the button in
            // that case.
            if (release != null && release.panorama() != null) {
                Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(),
                        new net.dornerex.veiled.client.panorama.PanoramaPreviewScreen(host.screen(), release.panorama().reference(), false, release)));
            }
        }).bounds(x + 38 + half, y, half, 20).build());
        y += 24;
        int halfAction = Math.max(1, (w - 4) / 2);
        add(Button.builder(Component.translatable(clearOverrides ? "hosting.veiled.clear_overrides" : "hosting.veiled.preserve_overrides"), b -> {
            clearOverrides = !clearOverrides;
            rebuild();
        }).bounds(x, y, halfAction, 20).build()).active = !busy;
        // Label, tooltip and enabled state are set by update() at the end of the rebuild.
        select = add(Button.builder(Component.translatable("hosting.veiled.select_installed"), b -> select()).bounds(x + halfAction + 4, y, halfAction, 20).build());
        y += 24;
        int third = Math.max(1, (w - 8) / 3);
        // In room mode this cancels the hosted map progress; in launch mode the same slot triggers
        // a repair.
        cancel = add(Button.builder(Component.translatable(launchChoice == null ? "hosting.veiled.cancel_selection" : "hosting.veiled.repair"), b -> {
            if (launchChoice == null) {
                ClientHostedMapProgress.cancel();
            } else {
                repair();
            }
        }).bounds(x, y, third, 20).build());
        // Versions is enabled only for a release that belongs to a catalogue family.
        add(Button.builder(Component.translatable("hosting.veiled.versions"), b -> versions()).bounds(x + third + 4, y, third, 20).build()).active =
                selected() != null && model.family(selected()) != null && !busy;
        add(Button.builder(Component.translatable("hosting.veiled.release_details"), b -> {
            var release = selected();
            if (release != null) {
                Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(), new MapReleaseDetails(host.screen(), release)));
            }
        }).bounds(x + 2 * (third + 4), y, third, 20).build()).active = selected() != null && !busy;
        // Positions are applied first, then update() works on the freshly created buttons.
        positionWidgets();
        update();
    }

    /**
     * Fields are nulled first so update() skips buttons that are not part of the current set.
     */
    private void rebuildCompact(int x, int w, int top) {
        cancel = panorama = preview = select = null;
        // Five equal buttons with four 4-pixel gaps; for example, a width of 200 gives (200 - 16)
        // / 5 = 36.
        int fifth = Math.max(1, (w - 16) / 5);
        if (!compactActions) {
            int rows = releases.size();
            // Here page indexes a single release and is clamped to the last index, or to 0 when
            // the list is empty.
            page = Math.min(page, Math.max(0, rows - 1));
            add(Button.builder(Component.literal("<"), b -> { --page; rebuild(); })
                    .bounds(x, top, 24, 20).build()).active = page > 0;
            // An empty list leaves a blank, disabled centre button.
            var current = releases.isEmpty() ? null : releases.get(page);
            add(Button.builder(Component.literal(current == null ? "" : current.displayName()), b -> {
                if (current != null) {
                    fetch.select(current.releaseId(), current.selection(), model.family(current) != null);
                    rebuild();
                }
            }).bounds(x + 28, top, Math.max(1, w - 56), 20).build()).active = current != null;
            add(Button.builder(Component.literal(">"), b -> { ++page; rebuild(); })
                    .bounds(x + w - 24, top, 24, 20).build()).active = page + 1 < rows;
            select = add(Button.builder(Component.translatable("hosting.veiled.select_installed"), b -> select())
                    .bounds(x, top + 24, Math.max(1, w - 52), 20).build());
            // Switches to the action set; "<" in that set switches back.
            add(Button.builder(Component.literal("..."), b -> { compactActions = true; rebuild(); })
                    .bounds(x + w - 48, top + 24, 48, 20).build());
        } else {
            preview = add(Button.builder(Component.translatable("hosting.veiled.preview"), b -> preview())
                    .bounds(x, top, fifth, 20).build());
            panorama = add(Button.builder(Component.translatable("panorama.veiled.preview"), b -> {
                var release = selected();
                if (release != null && release.panorama() != null) {
                    Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(),
                            new net.dornerex.veiled.client.panorama.PanoramaPreviewScreen(
                                    host.screen(), release.panorama().reference(), false, release)));
                }
            }).bounds(x + fifth + 4, top, fifth, 20).build());
            add(Button.builder(Component.translatable("hosting.veiled.versions"), b -> versions())
                    .bounds(x + 2 * (fifth + 4), top, fifth, 20).build()).active =
                    selected() != null && model.family(selected()) != null && !busy;
            add(Button.builder(Component.translatable("hosting.veiled.release_details"), b -> {
                var release = selected();
                if (release != null) {
                    Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(), new MapReleaseDetails(host.screen(), release)));
                }
            }).bounds(x + 3 * (fifth + 4), top, fifth, 20).build()).active = selected() != null && !busy;
            add(Button.builder(Component.literal("<"), b -> { compactActions = false; rebuild(); })
                    .bounds(x + 4 * (fifth + 4), top, fifth, 20).build());
            add(Button.builder(Component.translatable(clearOverrides ? "hosting.veiled.clear_overrides" : "hosting.veiled.preserve_overrides"), b -> {
                clearOverrides = !clearOverrides;
                rebuild();
            }).bounds(x, top + 24, Math.max(1, (w - 4) / 2), 20).build()).active =
                    launchChoice == null && !busy;
            cancel = add(Button.builder(Component.translatable(launchChoice == null ? "hosting.veiled.cancel_selection" : "hosting.veiled.repair"), b -> {
                if (launchChoice == null) {
                    ClientHostedMapProgress.cancel();
                } else {
                    repair();
                }
            }).bounds(x + (w + 4) / 2, top + 24, Math.max(1, (w - 4) / 2), 20).build());
            // Hidden placeholder so update() still computes the blocker while the select button is not shown.
            select = Button.builder(Component.empty(), b -> {
            }).bounds(0, 0, 1, 1).build();
        }
    }

    /**
     * Runs on every catalogue notification and once at mount. In room mode with no selection yet,
     * it restores the user's intent from the pending submission, or else from the host's committed
     * advertisement.
     */
    private void catalogueChanged() {
        if (launchChoice == null && fetch.selectedId() == null) {
            var submitted = ClientHostedMapSelection.get().intent();
            var currentHost = PrivateHosting.host();
            var committed = currentHost == null ? null : currentHost.committedAdvertisement();
            String id = submitted != null ? submitted.releaseId() : committed == null ? null : committed.releaseId();
            var selection = submitted != null ? submitted.selection() : committed == null ? null : committed.selection();
            if (submitted != null) {
                // Keep the toggle consistent with the submission being restored.
                clearOverrides = submitted.clearOverrides();
            }
            boolean remote = false;
            if (selection != null) {
                for (var family : fetch.families()) {
                    for (var version : family.releases()) {
                        // A release counts as remote only when both its id and its exact selection
                        // match a catalogue version; the model is then pointed at that version.
                        if (version.release().releaseId().equals(id) && version.release().selection().equals(selection)) {
                            model.choose(family, version.release());
                            remote = true;
                        }
                    }
                }
            }
            if (id != null) {
                // Without a catalogue match the id is still selected, with remote false, so a
                // locally known release can be matched.
                fetch.select(id, selection, remote);
            }
        }
        releases = model.rows();
        installed = fetch.installed();
        // An empty list shows the no-maps key unless the warning mentions retrying; otherwise the
        // warning string itself becomes the status.
        status = releases.isEmpty() && !fetch.warning().contains("retrying") ? "hosting.veiled.no_maps" : fetch.warning();
        rebuild();
    }

    /**
     * With no explicit selection, the first row counts as selected. Otherwise it is the first row
     * matching id and selection and, for catalogue choices, only one that still has a family, so
     * it is null once that release disappears.
     */
    private MapRelease selected() {
        if (fetch.selectedId() == null) return releases.isEmpty() ? null : releases.getFirst();
        return releases.stream().filter(r -> r.releaseId().equals(fetch.selectedId())
                        && r.selection().equals(fetch.selectedSelection())
                        && (!fetch.selectedFromCatalogue() || model.family(r) != null))
                .findFirst().orElse(null);
    }

    /**
     * Null or unknown releases count as REMOTE.
     */
    private MapCatalogueFetchController.Installation installation(MapRelease release) {
        return release == null ? MapCatalogueFetchController.Installation.REMOTE
                : installed.getOrDefault(release.selection().archiveSha256(), MapCatalogueFetchController.Installation.REMOTE);
    }

    private void update() {
        // A null select means no rebuild has run yet.
        if (host == null || select == null) return;
        var release = selected();
        // Both the mismatch list and the load check compare against the host state for the
        // release's required stem ids.
        var mismatches = release == null ? List.<MapCompatibility.Mismatch>of()
                : release.compatibility().mismatches(HostCompatibility.current(release.compatibility().requiredStemIds()));
        boolean compatible = release != null && release.compatibility().canLoadOn(HostCompatibility.current(release.compatibility().requiredStemIds()));
        // A trial is a release that can load despite mismatches.
        boolean trial = compatible && !mismatches.isEmpty();
        var room = ClientRoomState.view();
        var draft = SetupDashboardModel.get();
        // The first failing condition wins: busy, multiplayer disabled, no release,
        // incompatibility (named by its first mismatch category), then, in room mode only, room
        // state, draft state, pending operations and stale snapshot revisions.
        blocker = busy ? Component.translatable("hosting.veiled.busy")
                : !Minecraft.getInstance().allowsMultiplayer()
                ? Component.translatable("hosting.veiled.multiplayer_disabled")
                : release == null
                ? Component.translatable(fetch.selectedId() == null ? "hosting.veiled.no_selected_map" : "hosting.veiled.catalogue.selection_unavailable")
                : !compatible
                ? Component.translatable("hosting.veiled.compatibility_mismatch",
                Component.translatable("hosting.veiled.compatibility." + mismatches.getFirst().category()))
                : launchChoice != null ? null
                : room == null || room.mode() != WaitingMode.PRIVATE_ROOM
                || room.stage() != RoomStage.WAITING || !room.capabilities().editSetup()
                ? Component.translatable("screen.veiled.setup.operation_pending")
                : draft.dirty() ? Component.translatable("screen.veiled.room.map_draft_blocked")
                : draft.busy() || ClientHostedMapSelection.get().busy()
                ? Component.translatable("screen.veiled.setup.operation_pending")
                : !ClientSetupSnapshotState.revisionsCurrent()
                ? Component.translatable("screen.veiled.setup.loading") : null;
        // Only a validated install counts as cached; other states get the download labels.
        boolean cached = installation(release) == MapCatalogueFetchController.Installation.INSTALLED_VALID;
        // A pending retry takes priority, then trial versus normal selection, each split by
        // whether a download is needed.
        select.setMessage(Component.translatable(ClientHostedMapSelection.get().awaitingResult() ? "hosting.veiled.retry_selection"
                : trial ? cached ? "hosting.veiled.try_version" : "hosting.veiled.download_and_try"
                : cached ? "hosting.veiled.select_installed" : "hosting.veiled.download_and_select"));
        // Launch mode always uses the plain label, since the consumer decides what happens next.
        if (launchChoice != null) {
            select.setMessage(Component.translatable("hosting.veiled.select_installed"));
        }
        // && binds tighter than ||, so in room mode a pending retry stays clickable even while a
        // blocker is shown.
        select.active = blocker == null || launchChoice == null && ClientHostedMapSelection.get().awaitingResult();
        // The tooltip starts with the blocker, or a prompt when none, and then lists each mismatch
        // with its required and installed values.
        var explanation = blocker == null ? Component.translatable("hosting.veiled.choose_map") : blocker.copy();
        if (trial) explanation.append("\n").append(Component.translatable("hosting.veiled.compatibility_trial"));
        for (var mismatch : mismatches) {
            explanation.append("\n").append(Component.translatable("hosting.veiled.compatibility_detail",
                    Component.translatable("hosting.veiled.compatibility." + mismatch.category()),
                    MapReleaseDetails.mismatchValue(mismatch, mismatch.required()).compact(),
                    MapReleaseDetails.mismatchValue(mismatch, mismatch.installed()).compact()));
        }
        select.setTooltip(Tooltip.create(explanation));
        // Preview and panorama may be null in the compact layout.
        if (preview != null) preview.active = !busy && release != null && release.preview() != null;
        if (panorama != null) panorama.active = !busy && release != null && release.panorama() != null;
        if (cancel != null) {
            // In room mode cancel follows cancellable progress; in launch mode it uses the same
            // conditions that repair() checks.
            cancel.active = launchChoice == null
                    ? ClientHostedMapProgress.active() && ClientHostedMapProgress.view().cancellable()
                    : !busy && compatible && installation(release) != MapCatalogueFetchController.Installation.REMOTE
                    && PrivateHosting.configuration().catalogueBaseUri() != null && !PrivateHosting.busy();
        }
    }

    /**
     * Both branches call update() first, because room or selection state can change between ticks
     * and the blocker must be current.
     */
    private void select() {
        if (launchChoice != null) {
            update();
            var release = selected();
            if (blocker == null && release != null) {
                launchChoice.accept(release);
            }
            return;
        }
        // A pending submission is retried instead of submitted again.
        if (ClientHostedMapSelection.get().awaitingResult()) {
            ClientHostedMapSelection.get().retry();
            return;
        }
        update();
        var release = selected();
        if (blocker != null || release == null) {
            return;
        }
        // The status changes only if the submission was accepted.
        if (ClientHostedMapSelection.get().submit(release, clearOverrides)) {
            status = "hosting.veiled.selecting";
        }
        update();
    }

    /**
     * Opens the versions screen for the selected release's family; the callback marks the chosen
     * version as a catalogue pick and refreshes the rows, which show up on the next rebuild.
     */
    private void versions() {
        var release = selected();
        if (release == null) return;
        var family = model.family(release);
        if (family == null) return;
        Screen screen = host.screen();
        Minecraft.getInstance().gui.setScreen(RoomNavigation.child(screen, new MapVersionsScreen(screen, family, chosen -> {
            model.choose(family, chosen);
            fetch.select(chosen.releaseId(), chosen.selection(), true);
            releases = model.rows();
        })));
    }

    /**
     * Re-checks the conditions that enable the repair button, because the state may have changed
     * since it was drawn.
     */
    private void repair() {
        var release = selected();
        if (release == null || busy
                || installation(release) == MapCatalogueFetchController.Installation.REMOTE
                || PrivateHosting.configuration().catalogueBaseUri() == null
                || PrivateHosting.busy()) {
            return;
        }
        // Each repair gets its own flag, so unmount() cancels only the latest one.
        var cancelled = new AtomicBoolean();
        contentCancelled = cancelled;
        // A newer request closes the resources of the previous one.
        if (contentWork != null) {
            contentWork.close();
        }
        var resources = new OwnedResources();
        contentWork = resources;
        busy = true;
        status = "hosting.veiled.state.installing";
        update();
        // The captured value lets the completion detect that a newer request or an unmount came
        // after it.
        long request = ++generation;
        // Runs off the client thread. The release is authenticated against the catalogue, and the
        // package is downloaded again only if acquiring the installed copy fails.
        PrivateHosting.content().supply(() -> {
            var expected = HostCompatibility.current(release.compatibility().requiredStemIds());
            if (!release.compatibility().canLoadOn(expected)) {
                throw new IOException("Incompatible map release");
            }
            try (var catalogue = new PublishedCatalogue(PrivateHosting.configuration().catalogueBaseUri())) {
                resources.own(catalogue);
                var pinned = catalogue.authenticate(release);
                // A successful acquire means the package is intact, so the pinned selection is
                // returned and the handle is released at once.
                try (var ignored = PrivateHosting.packages().acquire(pinned.selection(), expected)) {
                    return pinned.selection();
                } catch (IOException damaged) {
                    // The installed package did not validate; download and reinstall it.
                    if (cancelled.get()) {
                        // Stop before any download once the page has been unmounted.
                        throw new CancellationException();
                    }
                    try (var installer = new MapPackageInstaller(
                            PrivateHosting.configuration().catalogueBaseUri(),
                            PrivateHosting.packageRoot(), PrivateHosting.packages())) {
                        resources.own(installer);
                        // The cancellation flag is checked during preparation; the two callbacks
                        // ignore their events.
                        try (var prepared = installer.prepare(pinned, expected, cancelled::get,
                                ignored2 -> {
                                }, ignored2 -> {
                                })) {
                            if (cancelled.get()) throw new CancellationException();
                            // Repair, then acquire again so that only a package that validates
                            // after repair counts as success.
                            PrivateHosting.packages().repairValidated(prepared, pinned, expected);
                            try (var verified = PrivateHosting.packages().acquire(pinned.selection(), expected)) {
                                return verified.selection();
                            }
                        }
                    }
                }
            }
        }).whenComplete((selection, failure) -> Minecraft.getInstance().execute(() -> {
            // Completions are posted to the client thread and ignored after a newer request or an
            // unmount.
            if (request != generation || cancelled.get()) return;
            contentCancelled = null;
            busy = false;
            status = failure == null ? "hosting.veiled.choose_map" : "hosting.veiled.install_failed";
            if (failure == null) {
                // On success, local installation state is reloaded from the controller; on
                // failure, update() shows the new status.
                fetch.refreshLocal();
            } else {
                update();
            }
        }));
    }

    /**
     * Opens a map preview, reading it from a validated local package when possible and fetching it
     * from the catalogue otherwise.
     */
    private void preview() {
        var release = selected();
        if (release == null || release.preview() == null || busy) return;
        if (contentWork != null) contentWork.close();
        var resources = new OwnedResources();
        contentWork = resources;
        long request = ++generation;
        busy = true;
        update();
        Screen screen = host.screen();
        PrivateHosting.content().supply(() -> {
            // The local file is capped at 4 * 1024 * 1024 = 4,194,304 bytes before it is read into
            // memory and decoded.
            if (installation(release) == MapCatalogueFetchController.Installation.INSTALLED_VALID) {
                try (var installed = PrivateHosting.packages().acquire(
                        release.selection(), HostCompatibility.current(release.compatibility().requiredStemIds()))) {
                    var file = installed.root().resolve(release.preview().path());
                    if (Files.size(file) > 4 * 1024 * 1024) {
                        throw new IOException("Preview size limit");
                    }
                    return net.dornerex.veiled.network.codec.cartography.CartographyCodec.decode(Files.readAllBytes(file));
                }
            }
            // Without a local copy a catalogue address is required.
            if (PrivateHosting.configuration().catalogueBaseUri() == null) {
                throw new IOException("Catalogue unavailable");
            }
            try (var catalogue = new PublishedCatalogue(PrivateHosting.configuration().catalogueBaseUri())) {
                resources.own(catalogue);
                return catalogue.preview(release);
            }
        }).whenComplete((definition, failure) -> Minecraft.getInstance().execute(() -> {
            // The result is dropped if a newer request started, the page was unmounted, or the
            // user left the screen that made the request.
            if (request != generation || host == null || host.screen() != screen
                    || Minecraft.getInstance().gui.screen() != screen) return;
            busy = false;
            if (failure != null) {
                status = "hosting.veiled.preview_failed";
                update();
                return;
            }
            // The preview's SHA-256 goes to the viewer with the decoded definition, and the viewer
            // opens as a child of this screen.
            Minecraft.getInstance().gui.setScreen(RoomNavigation.child(screen,
                    net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen.catalogue(
                            definition, release.preview().sha256(), screen)));
        }));
    }

    /**
     * Draws one status line at the bottom of the body, skipped when the widgets leave less than 12
     * pixels below them.
     */
    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (host == null) return;
        if (contentHeight + 12 > host.body().height()) return;
        var font = Minecraft.getInstance().font;
        // Active hosted map progress replaces both the status and the blocker.
        Component line = ClientHostedMapProgress.active() ? ClientHostedMapProgress.label() : Component.translatable(status);
        if (blocker != null && !ClientHostedMapProgress.active()) line = line.copy().append(" · ").append(blocker);
        var lines = font.split(line, host.body().width());
        // Only the first wrapped line is drawn, 9 pixels above the bottom, in colour -1, which is
        // opaque white in ARGB.
        if (!lines.isEmpty()) graphics.text(font, lines.getFirst(), host.body().left(), host.body().bottom() - 9, -1, false);
    }

    private void positionWidgets() {
        // With no widgets the height is 0, so scrolling clamps to the top.
        contentHeight = widgets.stream().mapToInt(widget -> widgetTops.get(widget) + widget.getHeight()).max().orElse(0);
        scroll.clamp(contentHeight, host.body().height());
        for (var widget : widgets) {
            // Every widget is placed at its stored relative top minus the current scroll offset.
            host.position(widget, widgetTops.get(widget) - scroll.offset());
        }
    }

    @Override
    public boolean scroll(double amount) {
        // Widgets move only when the scroll state reports a change.
        if (host != null && scroll.scroll(amount, contentHeight, host.body().height())) {
            positionWidgets();
            return true;
        }
        return false;
    }

    @Override
    public void refresh() {
        rebuild();
    }

    /**
     * Maps the selection result, then any diagnostic, then a pending wait, to a status key, and
     * calls update() every tick so the blocker follows room and draft changes.
     */
    @Override
    public void tick() {
        var selection = ClientHostedMapSelection.get();
        var result = selection.result();
        if (result != null) {
            // An applied result still in progress shows as selecting; a failure uses its own error
            // key when it has one.
            status = result.status() == net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload.Status.APPLIED
                    ? selection.busy() ? "hosting.veiled.selecting" : "hosting.veiled.selection_committed"
                    : result.errorKey().isEmpty() ? "hosting.veiled.selection_failed" : result.errorKey();
        } else if (!selection.diagnostic().isEmpty()) {
            status = selection.diagnostic();
        } else if (selection.awaitingResult()) {
            status = "hosting.veiled.selecting";
        }
        update();
    }

    @Override
    public void unmount() {
        // Stops notifications, invalidates pending completions through the generation, cancels a
        // running repair and releases the current request's resources before removing the widgets.
        fetch.detach(catalogueListener);
        ++generation;
        busy = false;
        if (contentCancelled != null) {
            contentCancelled.set(true);
            contentCancelled = null;
        }
        if (contentWork != null) {
            contentWork.close();
            contentWork = null;
        }
        if (host != null) widgets.forEach(host.remove());
        widgets.clear();
        widgetTops.clear();
        host = null;
    }

    @Override
    public void close() {
        unmount();
        // Only a privately created controller is closed; the shared room controller is left open.
        if (launchChoice != null) fetch.close();
    }
}
