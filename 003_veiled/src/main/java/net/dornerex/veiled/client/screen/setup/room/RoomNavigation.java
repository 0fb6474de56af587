/*
 * Decides which screen the client may show while a private room requires presentation, and keeps a
 * registry of child screens opened beneath the room root. Each child is stored with its parent,
 * the session token and room epoch it was registered under, and the capabilities it needs;
 * permitted re-checks all of these against the current room view. route filters any requested
 * screen and falls back to the root or the joining screen; reconcile applies route to the open
 * screen and, during an active match, tears the room screens down once a room is no longer
 * required. screenChanged prunes the registry to the selected screen's chain of ancestors. When
 * the room epoch changes, the root is disposed and every child registration is cleared.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.RoomDiagnosticScene;
import net.dornerex.veiled.client.hosting.HostCatalogueScreen;
import net.dornerex.veiled.client.hosting.HostControlsScreen;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.RoomScreenAccess;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.screen.book.workspace.LocalBookAndLetterScreen;
import net.dornerex.veiled.client.screen.recap.RecapOwnedSurface;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.dornerex.veiled.debug.client.DiagnosticSignal;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.debug.client.NavigationReason;
import net.dornerex.veiled.debug.client.UiMark;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.ErrorScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.MouseSettingsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Owns private-room navigation: which screens are permitted, their ancestry, and room shortcuts.
 */
public final class RoomNavigation {
    /**
     * Holds the required() result of the last reconcile, so that call can tell when room
     * presentation has just ended.
     */
    private static boolean locked;
    /**
     * Room epoch that the current root and child registrations belong to; root() and child()
     * compare it with the room view's epoch.
     */
    private static UUID epoch;
    /**
     * Created lazily by root() and discarded by resetRoot.
     */
    private static PrivateRoomScreen root;

    public static DiagnosticWorkload childWorkload(Screen screen) {
        return RoomScreenAccess.childWorkload(screen);
    }

    /**
     * Each value is checked in permitted against one capability: SETUP against editSetup, SHARING
     * against manageSharing and REFERENCES against viewReferences.
     */
    private enum Access {SETUP, SHARING, REFERENCES}

    /**
     * The owner token and epoch tie a registration to the session and room it was made in, so a
     * surviving entry stops being permitted once either changes.
     */
    private record Entry(
            ClientRoomSession.Token owner,
            UUID epoch,
            Screen parent,
            Set<Access> access) {
    }

    /**
     * Keyed by identity, so screens that compare equal still get separate entries; screenChanged
     * and the reset methods prune it.
     */
    private static final Map<Screen, Entry> children = new IdentityHashMap<>();
    /**
     * A single shared screen that route returns while a room is required but no room view exists.
     */
    private static final Screen joining = new RoomJoiningScreen();
    /**
     * Recorded into the next navigation mark by screenChanged, which then sets it back to
     * USER_OPEN.
     */
    private static NavigationReason reason = NavigationReason.USER_OPEN;
    /**
     * The last screen passed to screenChanged; it is used to skip repeats and to classify where
     * navigation came from.
     */
    private static Screen previousScreen;

    private RoomNavigation() {
    }

    /**
     * Does nothing without a room view, because root() requires one. Shows the root first and then
     * switches it to the book.
     */
    public static void openBook() {
        if (!required() || ClientRoomState.view() == null) return;
        var roomRoot = root();
        openRoot();
        roomRoot.showBook();
    }

    public static boolean required() {
        return ClientRoomSession.requiresPresentation();
    }

    /**
     * Throws NullPointerException when there is no room view, so callers check first. A changed
     * epoch disposes the old root and its children before a new root is built.
     */
    public static PrivateRoomScreen root() {
        var room = java.util.Objects.requireNonNull(ClientRoomState.view());
        if (!room.roomEpoch().equals(epoch)) resetRoot(room.roomEpoch());
        if (root == null) root = new PrivateRoomScreen();
        return root;
    }

    public static <T extends Screen> T child(T screen) {
        return child(Minecraft.getInstance().gui.screen(), screen);
    }

    /**
     * Outside a required room the screen is returned without being registered. HostControlsScreen
     * is checked first and needs only SHARING; setup screens need only SETUP; any other screen
     * takes its parent's requirements. For example, a child of a screen registered with {SETUP,
     * REFERENCES} needs both.
     */
    public static <T extends Screen> T child(Screen parent, T screen) {
        var room = ClientRoomState.view();
        if (!required() || room == null) return screen;
        if (!room.roomEpoch().equals(epoch)) resetRoot(room.roomEpoch());
        if (screen instanceof HostControlsScreen) return sharingChild(parent, screen);
        if (isSetupScreen(screen)) return setupChild(parent, screen);
        return register(parent, screen, inheritedAccess(parent));
    }

    /**
     * The root has no entry, so it passes on SETUP only while it shows setup context. An
     * unregistered parent passes on an empty set, meaning no capability is required.
     */
    private static Set<Access> inheritedAccess(Screen parent) {
        if (root != null && parent == root && root.setupContext()) return Set.of(Access.SETUP);
        var entry = children.get(parent);
        return entry == null ? Set.of() : entry.access();
    }

    /**
     * Registering a screen again replaces its entry. Set.copyOf keeps a snapshot, so later changes
     * to the EnumSet built in referenceChild do not affect the stored access.
     */
    private static <T extends Screen> T register(
            Screen parent, T screen, Set<Access> access) {
        var room = ClientRoomState.view();
        if (!required() || room == null) return screen;
        children.put(
                screen,
                new Entry(
                        ClientRoomSession.token(),
                        room.roomEpoch(),
                        parent,
                        Set.copyOf(access)));
        return screen;
    }

    /**
     * Registers a live-match detail branch without copying setup scope from its host.
     */
    public static <T extends Screen> T roomChild(Screen parent, T screen) {
        return register(parent, screen, Set.of());
    }

    /**
     * Registers setup detail; it stays permitted only while the room allows setup editing.
     */
    public static <T extends Screen> T setupChild(Screen parent, T screen) {
        return register(parent, screen, Set.of(Access.SETUP));
    }

    /**
     * Registers private sharing detail with its own capability requirement.
     */
    public static <T extends Screen> T sharingChild(Screen parent, T screen) {
        return register(parent, screen, Set.of(Access.SHARING));
    }

    /**
     * Registers reference detail, keeping the parent's requirements and adding the reference
     * capability requirement.
     */
    public static <T extends Screen> T referenceChild(Screen parent, T screen) {
        // A mutable EnumSet is used because the inherited set may be an immutable Set.of.
        EnumSet<Access> access = EnumSet.noneOf(Access.class);
        access.addAll(inheritedAccess(parent));
        access.add(Access.REFERENCES);
        return register(parent, screen, access);
    }

    public static void openChild(Screen screen) {
        Minecraft.getInstance().gui.setScreen(child(screen));
    }

    /**
     * An unregistered screen is never permitted; the root has no entry, so callers compare against
     * root separately. An empty access set needs only a matching owner and epoch.
     */
    public static boolean permitted(Screen screen) {
        var entry = children.get(screen);
        var room = ClientRoomState.view();
        if (entry == null) return false;

        return room != null
                && entry.owner().equals(ClientRoomSession.token())
                && entry.epoch().equals(room.roomEpoch())
                && (!entry.access().contains(Access.SETUP)
                || room.capabilities().editSetup())
                && (!entry.access().contains(Access.SHARING)
                || room.capabilities().manageSharing())
                && (!entry.access().contains(Access.REFERENCES)
                || room.capabilities().viewReferences())
                ;
    }

    public static Screen route(Screen requested) {
        // The voice adapter may replace the request, based on the current screen; every check
        // below uses the replaced value.
        requested = SvcClientUiAdapter.returning(
                Minecraft.getInstance().gui.screen(), requested);
        // When no room presentation is required, any request passes through unchanged.
        if (!required()) return requested;
        // Connect/disconnect failures bypass room routing.
        if (requested instanceof DisconnectedScreen
                || requested instanceof ErrorScreen
                || requested instanceof ConnectScreen) return requested;
        // Recap surfaces allowed in the current room stay open.
        if (requested instanceof RecapOwnedSurface recap
                && recap.allowedInCurrentRoom()) return requested;
        // While an allowed recap surface is open, a request for a setup screen keeps the recap
        // instead of replacing it.
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof RecapOwnedSurface recap
                && recap.allowedInCurrentRoom()
                && isSetupScreen(requested)) return current;
        // With no room view, every remaining request goes to the shared joining screen.
        if (ClientRoomState.view() == null) return joining;
        // A setup screen requested without the editSetup capability is turned into the root.
        if (isSetupScreen(requested)
                && !ClientRoomState.view().capabilities().editSetup()) return root();
        // Key binds, mouse settings and screens the voice adapter permits are adopted as
        // unrestricted children, but only when the current screen is itself permitted, the root,
        // or a recap surface. A screen that is already registered keeps its existing access.
        if ((permitted(current) || current == root || current instanceof RecapOwnedSurface)
                && requested != null
                && !children.containsKey(requested)
                && (requested instanceof KeyBindsScreen
                || requested instanceof MouseSettingsScreen
                || SvcClientUiAdapter.permitted(requested))) roomChild(current, requested);
        // Anything that is not the root or a permitted child falls back to the root. For example,
        // a null request, which closes the screen, yields the root, so the room cannot be closed
        // into the world.
        return requested != null && (requested == root() || permitted(requested))
                ? requested
                : root();
    }

    public static void surfaceChanged() {
        reconcile(NavigationReason.SERVER_SURFACE);
    }

    public static void reconcile(NavigationReason why) {
        var client = Minecraft.getInstance();
        boolean next = required();

        if (next) {
            Screen requested = route(client.gui.screen());

            // setScreen runs only when routing chose a different screen, and reason is stored
            // first so screenChanged logs why.
            if (requested != client.gui.screen()) {
                reason = why;

                // A correction made under RECONCILE is also raised as a diagnostic signal.
                if (why == NavigationReason.RECONCILE) {
                    ClientDiagnostics.signal(
                            DiagnosticSignal.UNEXPECTED_SCREEN_REPAIR);
                }

                client.gui.setScreen(requested);
            }
        } else if (ClientRoomSession.phase() == ClientRoomSession.Phase.ACTIVE_MATCH
                && (locked
                || isSetupScreen(client.gui.screen()))
                && ClientRoomState.view() != null
                && (ClientRoomState.view().surface()
                == PlayerSurface.ACTIVE_PARTICIPANT
                || ClientRoomState.view().surface()
                == PlayerSurface.ACTIVE_OBSERVER)) {
            // Runs when presentation is no longer required during an active match for an active
            // participant or observer, and either the previous call was locked or a setup screen
            // is still open. All room screens are dropped and the screen is closed.
            releaseTransientScreens();
            resetRoot(null);
            client.gui.setScreen(null);
        }

        // Stores this call's result, so the next call can see whether room presentation was active
        // before it.
        locked = next;
    }

    public static void screenChanged(
            Screen selected) {
        // A repeat of the same screen instance is ignored, so duplicate notifications neither log
        // nor prune.
        if (selected == previousScreen) return;

        DiagnosticWorkload from =
                RoomDiagnosticScene.classify(previousScreen);
        DiagnosticWorkload to =
                RoomDiagnosticScene.classify(selected);

        RoomDiagnosticScene.changed();

        // Marks are logged while a room is required, and also when the last reconcile found one
        // required.
        if (required() || locked) {
            ClientDiagnostics.navigation(new UiMark(
                    System.nanoTime(),
                    reason,
                    from,
                    to,
                    required(),
                    permitted(selected),
                    ClientRoomState.view() != null
                            && ClientRoomState.view()
                            .capabilities()
                            .editSetup()));
        }

        previousScreen = selected;
        // Walks the parent chain up from the selected screen. add returns false on a screen
        // already seen, which stops a cyclic chain.
        Set<Screen> retained = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

        for (Screen ancestor = selected; ancestor != null && retained.add(ancestor); ) {
            var entry = children.get(ancestor);
            ancestor = entry == null ? null : entry.parent();
        }

        // Every registration that is not an ancestor of the selected screen is dropped, so
        // siblings and abandoned branches lose permission. For example, with root→A→B, selecting A
        // keeps A and drops B.
        children.keySet().retainAll(retained);
        reason = NavigationReason.USER_OPEN;
    }

    public static void openRoot() {
        if (required()) Minecraft.getInstance().gui.setScreen(root());
    }

    /**
     * Marks the next screen change as a back navigation before switching to the parent.
     */
    public static void back(Screen parent) {
        reason = NavigationReason.USER_BACK;
        Minecraft.getInstance().gui.setScreen(parent);
    }

    public static boolean isSetupScreen(Screen screen) {
        // Catalogue screens count only when selecting for the room; sub-screens follow their back screen.
        return screen instanceof SetupDashboardScreen
                || screen instanceof SetupScreen
                || (screen instanceof HostCatalogueScreen catalogue
                && catalogue.roomSelection())
                || (screen instanceof VeiledSubScreen child
                && isSetupScreen(child.backScreen()));
    }

    public static boolean shortcut(KeyEvent event) {
        return shortcut(mapping -> mapping.matches(event));
    }

    public static boolean shortcut(MouseButtonEvent event) {
        return shortcut(mapping -> mapping.matchesMouse(event));
    }

    /**
     * Returns true only when the key was consumed.
     */
    private static boolean shortcut(
            java.util.function.Predicate<KeyMapping> matches) {
        if (!required() || ClientRoomState.view() == null) return false;
        var client = Minecraft.getInstance();

        // Shortcuts are ignored while the screen captures input or any nested focused widget is a
        // text box, so typing does not trigger them.
        if (client.gui.screen() != null
                && (client.gui.screen().isInputCaptured()
                || editingText(client.gui.screen()))) return false;

        // The maps page is selected before the root opens, so the root appears already on maps.
        if (matches.test(VeiledKeyMappings.OPEN_MAP)) {
            reason = NavigationReason.SHORTCUT;
            root().showMaps();
            openRoot();
            return true;
        }

        // The book key and the inventory key trigger the same action.
        if (!matches.test(VeiledKeyMappings.OPEN_BOOK_AND_LETTER)
                && !matches.test(client.options.keyInventory)) return false;

        // On a registered reference screen the book key closes just that screen.
        if (client.gui.screen() instanceof LocalBookAndLetterScreen reference
                && children.containsKey(reference)) {
            reason = NavigationReason.SHORTCUT;
            reference.onClose();
            return true;
        }

        // Every other case opens the root on the book.
        reason = NavigationReason.SHORTCUT;
        openBook();
        return true;
    }

    public static void openResult() {
        ClientMatchRecapStore.openLast();
    }

    /**
     * Follows parents up to the first recap surface, which must carry the given key and be allowed
     * in the current room. Any unregistered or no-longer-permitted link returns false, and the
     * visited set stops cycles.
     */
    public static boolean belongsToRecap(
            Screen screen,
            RecapKey key) {
        Set<Screen> visited = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

        while (screen != null && visited.add(screen)) {
            if (screen instanceof RecapOwnedSurface recap) {
                return recap.recapKey().equals(key)
                        && recap.allowedInCurrentRoom();
            }

            var entry = children.get(screen);
            if (entry == null || !permitted(screen)) return false;
            screen = entry.parent();
        }

        return false;
    }

    /**
     * Recurses through nested containers along their focused children; it is true only when the
     * innermost focused widget is an EditBox.
     */
    public static boolean editingText(ContainerEventHandler container) {
        GuiEventListener focused = container.getFocused();
        return focused instanceof EditBox
                || focused instanceof ContainerEventHandler child
                && editingText(child);
    }

    public static void openTerm(String id) {
        openTerm(Minecraft.getInstance().gui.screen(), id);
    }

    /**
     * Requires the viewReferences capability and a player, and the parent must be the root or a
     * permitted child.
     */
    public static void openTerm(Screen parent, String id) {
        var client = Minecraft.getInstance();
        var room = ClientRoomState.view();
        if (!required()
                || room == null
                || !room.capabilities().viewReferences()
                || client.player == null) return;
        if (parent != root() && !permitted(parent)) return;
        // Registered as a reference child, so it needs REFERENCES in addition to whatever its
        // parent requires.
        LocalBookAndLetterScreen reference = referenceChild(
                parent, LocalBookAndLetterScreen.waitingRoom(client.player, parent));
        client.gui.setScreen(reference);
        // The term is opened only when the reference actually became the current screen after
        // setScreen.
        if (client.gui.screen() == reference) reference.openTerm(id);
    }

    /**
     * Does nothing when there is no connection or no session token for it.
     */
    public static void beginDisconnect() {
        var listener = Minecraft.getInstance().getConnection();
        if (listener == null) return;
        var owner = ClientRoomSession.token(listener.getConnection());
        if (owner == null) return;
        reason = NavigationReason.DISCONNECT;
        ClientRoomSession.beginClosing(owner);
    }

    /**
     * Drops every child registration and resets input routing and voice UI state; the root and
     * epoch are kept.
     */
    public static void releaseTransientScreens() {
        children.clear();
        RoomInputRouter.reset();
        SvcClientUiAdapter.clear();
    }

    /**
     * A null epoch never equals a room epoch, so the next root() or child() call resets again
     * against whatever epoch the room reports.
     */
    private static void resetRoot(UUID nextEpoch) {
        if (root != null) root.dispose();
        children.clear();
        root = null;
        epoch = nextEpoch;
    }

    /**
     * Performs a full reset: clears the lock, disposes the root and releases all transient
     * screens.
     */
    public static void clear() {
        locked = false;
        resetRoot(null);
        releaseTransientScreens();
    }
}
