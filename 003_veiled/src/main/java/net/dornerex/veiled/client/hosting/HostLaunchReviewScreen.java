/*
 * Shows the review step before a private room is hosted: the pinned or chosen map, sharing,
 * admission and offline-account choices, and a start button. Each choice replaces the immutable
 * draft and rebuilds the widgets so labels and tooltips match it. Starting calls
 * PrivateHosting.startHost and keeps the resulting controller in launch; while it is set, the
 * choices are disabled. tick clears it once the controller fails or closes and shows its error for
 * a retry on the same screen, and closing abandons a launch that has not reached RUNNING.
 */
package net.dornerex.veiled.client.hosting;

import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Launch review with map selection, sharing options and same-screen failure retry. */
final class HostLaunchReviewScreen extends Screen {
    private final Screen parent; private final SavedRoomProfilesModel.Saved saved;
    /**
     * launch is non-null only between a start and its failure or close; failure holds a
     * translation key from the last failed controller.
     */
    private HostLaunchDraft draft; private HostController launch; private String failure; private Button start;

    HostLaunchReviewScreen(Screen parent, MapRelease release) { this(parent, null, release); }

    /**
     * Without a saved profile a random profile id and HOST_SELECTED are used; with one, its id and
     * RESUME_PROFILE, so release must then be null or the draft constructor throws. Sharing starts
     * at LAN_ONLY, admission at HOST_APPROVAL, offline accounts off.
     */
    HostLaunchReviewScreen(Screen parent, SavedRoomProfilesModel.Saved saved, MapRelease release) {
        super(Component.translatable("menu.veiled.host")); this.parent = parent; this.saved = saved;
        draft = new HostLaunchDraft(saved == null ? UUID.randomUUID() : saved.profile().id(),
                saved == null ? HostLaunchRequest.LaunchMode.HOST_SELECTED : HostLaunchRequest.LaunchMode.RESUME_PROFILE, release,
                SharingMode.LAN_ONLY, AdmissionPolicy.HOST_APPROVAL, false);
    }

    @Override
    protected void init() {
        // Centred column of at most 340 pixels with an 8-pixel margin each side, starting 60 above
        // the middle.
        int w = Math.min(340, width - 2 * 8), x = (width - w) / 2, y = height / 2 - 60;
        // A resume keeps its saved map, so the picker is offered only for fresh launches.
        if (!draft.resume()) {
            // The map picked in the catalogue replaces only the release and clears the previous
            // failure message.
            Button choose = addRenderableWidget(Button.builder(
                    Component.translatable("screen.veiled.dashboard.select_or_update_map"),
                            ignored -> minecraft.gui.setScreen(new HostCatalogueScreen(this,
                                    map -> { draft = new HostLaunchDraft(draft.profile(), draft.mode(), map,
                                    draft.sharing(), draft.admission(), draft.allowOfflineAccounts());
                                    failure = null; }))
                    ).bounds(x, y, w, 20).build());
            choose.active = launch == null;
        }
        // Three equal controls with two 4-pixel gaps: at w 340 each is 110 wide, at x, x+114 and
        // x+228.
        int controls = (w - 2 * 4) / 3; y += 48;
        Button sharing = addRenderableWidget(HostLaunchOptions.sharing(draft::sharing,
                mode -> { draft = new HostLaunchDraft(draft.profile(), draft.mode(), draft.release(),
                        mode, draft.admission(), draft.allowOfflineAccounts()); rebuildWidgets(); },
                new UiRect(x, y, x + controls, y + 20)));
        // Choices are disabled while a launch is in progress.
        sharing.active = launch == null;
        Button policy = addRenderableWidget(HostLaunchOptions.admission(draft::admission,
                next -> { draft = new HostLaunchDraft(draft.profile(), draft.mode(),
                        draft.release(), draft.sharing(), next, draft.allowOfflineAccounts());
                        rebuildWidgets(); },
                new UiRect(x + controls + 4, y, x + 2 * controls + 4, y + 20)));
        policy.active = launch == null;
        Button offline = addRenderableWidget(Button.builder(CommonComponents.optionStatus(
                        Component.translatable("hosting.veiled.allow_offline_accounts"), draft.allowOfflineAccounts()),
                        ignored -> { draft = new HostLaunchDraft(draft.profile(), draft.mode(), draft.release(),
                                draft.sharing(), draft.admission(), !draft.allowOfflineAccounts());
                                rebuildWidgets(); })
                .bounds(x + 2 * (controls + 4), y, controls, 20).build());
        offline.active = launch == null;
        offline.setTooltip(Tooltip.create(Component.translatable("hosting.veiled.allow_offline_accounts.description")));
        y += 24;
        // Start and back split the row in two with a 4-pixel gap.
        start = addRenderableWidget(Button.builder(Component.translatable(draft.resume()
                ? "hosting.veiled.resume_room" : "hosting.veiled.host_this_version"), ignored -> launch())
                .bounds(x, y, (w - 4) / 2, 20).build());
        start.active = launch == null && blocker() == null;
        // During a launch this button reads cancel, and onClose then stops the launch.
        addRenderableWidget(Button.builder(launch == null ? CommonComponents.GUI_BACK : Component.translatable("gui.cancel"),
                ignored -> onClose()).bounds(x + (w + 4) / 2, y, (w - 4) / 2, 20).build());
    }

    /**
     * Returns the first reason start must stay disabled, or null when a launch may begin; checks
     * run in order: busy, multiplayer, relay, then the map.
     */
    private Component blocker() {
        if (PrivateHosting.busy()) return Component.translatable("hosting.veiled.busy");
        if (!minecraft.allowsMultiplayer()) return Component.translatable("hosting.veiled.multiplayer_disabled");
        // Any sharing mode other than LAN_ONLY needs a configured relay.
        if (draft.sharing() != SharingMode.LAN_ONLY && !PrivateHosting.configuration().relayConfigured()) {
            return Component.translatable("hosting.veiled.resume.relay_unconfigured");
        }
        if (draft.resume()) {
            // A resume needs the saved selection and map name, then the saved compatibility
            // result.
            if (saved.selection() == null || saved.mapName() == null) {
                return Component.translatable("hosting.veiled.profiles.map_unavailable");
            }
            return saved.incompatibility() == null ? null : incompatible(saved.incompatibility());
        }
        MapRelease release = draft.release();
        if (release == null) return Component.translatable("hosting.veiled.no_selected_map");
        MapCompatibility required = release.compatibility();
        MapCompatibility current = HostCompatibility.current(required.requiredStemIds());
        // Only the first mismatch's category is reported.
        if (!required.canLoadOn(current)) return incompatible(required.mismatches(current).getFirst().category());
        return null;
    }

    private static Component incompatible(String category) {
        return Component.translatable("hosting.veiled.compatibility_mismatch",
                Component.translatable("hosting.veiled.compatibility." + category));
    }

    private void launch() {
        // Guards against a double start and against state that changed since the button was
        // enabled.
        if (launch != null || blocker() != null) return;
        failure = null; PrivateHosting.startHost(draft.request(), draft.sharing(), draft.admission(), this);
        // The controller is read back from PrivateHosting after startHost; rebuilding disables the
        // choices and relabels back as cancel.
        launch = PrivateHosting.host(); rebuildWidgets();
    }

    @Override
    public void tick() {
        if (launch != null && (launch.state() == HostController.State.FAILED
                || launch.state() == HostController.State.CLOSED)) {
            // Keeps the controller's error for display and re-enables the choices so the user can
            // retry here.
            failure = launch.error(); launch = null; rebuildWidgets();
        }
        // Recomputed each tick because the blocker depends on state outside this screen, such as
        // busy hosting or relay configuration.
        start.active = launch == null && blocker() == null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 84, 0xFFFFFFFF);
        MapRelease release = draft.release();
        // For a resume the map line shows the saved name, or the map id when no name is stored,
        // followed by the saved release.
        Component map = draft.resume() ? Component.translatable("hosting.veiled.resume.pinned_map",
                saved.selection() == null ? Component.translatable("hosting.veiled.profiles.map_unavailable")
                : Component.literal((saved.mapName() == null ? saved.selection().mapId() : saved.mapName()) + " · " + saved.release()))
                : release == null ? Component.translatable("hosting.veiled.no_selected_map")
                : Component.literal(release.displayName());
        graphics.centeredText(font, map, width / 2, height / 2 - 36, 0xFFFFFFFF);
        // Priority is the live launch state, then the last failure, then any blocker; long text is
        // cut to the screen width minus margins.
        Component status = launch != null ? Component.translatable("hosting.veiled.state."
                + launch.state().name().toLowerCase(Locale.ROOT)) : failure != null ? Component.translatable(failure)
                : blocker();
        if (status != null) graphics.centeredText(font, font.plainSubstrByWidth(status.getString(), width - 2 * 8),
                width / 2, height / 2 + 36, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Only a launch that is still the current host and not yet RUNNING is closed; a running
        // room stays up when returning to the parent.
        if (launch != null && launch == PrivateHosting.host() && launch.state() != HostController.State.RUNNING) launch.close();
        minecraft.gui.setScreen(parent);
    }

}
