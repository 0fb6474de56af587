/*
 * Holds the screen regions onboarding can point at, one lease per anchor id. put clips the given
 * rectangles to the screen, drops empty ones, and stamps the lease with the anchor generation, the
 * track resource generation and the exposure tick. current returns a lease only while all of the
 * following hold: its screen is shown, the connection token and participant scope are unchanged,
 * both generations match, and it was seen within two ticks. Any widget it names must also still be
 * active, visible and attached to the screen. beginFrame and invalidate both discard every lease.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.EnumMap;
import java.util.List;
import java.util.function.BiPredicate;

import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class OnboardingAnchors {
    private final OnboardingRuntime runtime;

    enum Purpose { READ_ONLY_NAVIGATION, INFORMATION, GAMEPLAY_CONTROL }

    enum Id {
        ROLE_LINK(Purpose.READ_ONLY_NAVIGATION, "onboarding.veiled.title.role.read"),
        SELECTOR(Purpose.READ_ONLY_NAVIGATION, "gui.veiled.actions_header"),
        SEATS(Purpose.INFORMATION, "onboarding.veiled.title.inventory.seats"),
        SELF_SEAT(Purpose.GAMEPLAY_CONTROL, "key.veiled.toggle_hand"),
        BOOK(Purpose.READ_ONLY_NAVIGATION, "key.veiled.open_book_and_letter"),
        TARGET(Purpose.GAMEPLAY_CONTROL, "gui.veiled.actions_header"),
        ACTIONS(Purpose.GAMEPLAY_CONTROL, "gui.veiled.actions_header");

        /**
         * Groups anchors by what they are for, as given by the Purpose enum.
         */
        final Purpose purpose;
        /**
         * A translation key used as the lease's name when no widget is given.
         */
        final String label;
        Id(Purpose purpose, String label) {
            this.purpose = purpose;
            this.label = label;
        }
    }

    /**
     * generation is this object's counter at put time, resources is OnboardingTracks.generation()
     * at put time, and seen is the exposure tick at put time; current compares all three.
     */
    record Lease(
            Id id,
            OnboardingScope.Participant scope,
            Screen screen,
            long generation,
            long resources,
            long seen,
            List<UiRect> bounds,
            Component name,
            AbstractWidget widget,
            BiPredicate<Double, Double> hit) {
        /**
         * The point must lie inside at least one rectangle and, when a hit predicate is set, must
         * also pass it.
         */
        boolean contains(double x, double y) {
            return bounds.stream().anyMatch(r -> r.contains(x, y))
                    && (hit == null || hit.test(x, y));
        }
    }

    /**
     * Holds at most one lease per id, so a later put replaces the earlier one.
     */
    private final EnumMap<Id, Lease> leases = new EnumMap<>(Id.class);
    private long generation;
    /**
     * Reset to zero by invalidate.
     */
    long captionTick;

    OnboardingAnchors(OnboardingRuntime runtime) { this.runtime = runtime; }

    /**
     * Null bounds become an empty list, which makes the general put remove any lease for this id.
     */
    void put(Id id, Screen screen, UiRect bounds) {
        put(
                id,
                screen,
                bounds == null ? List.of() : List.of(bounds),
                null,
                null
        );
    }

    void put(
            Id id,
            Screen screen,
            List<UiRect> bounds,
            AbstractWidget widget,
            BiPredicate<Double, Double> hit
    ) {
        var scope = runtime.participant.scope();
        // With no participant scope, a participant that is not current, or more than 16
        // rectangles, the call is ignored and any existing lease is kept.
        if (scope == null || !runtime.exposures.currentParticipant() || bounds.size() > 16) return;
        // A null screen takes the window's GUI-scaled size, for anchors drawn with no screen open.
        int width = screen == null ? Minecraft.getInstance().getWindow().getGuiScaledWidth()
                : screen.width;
        int height = screen == null ? Minecraft.getInstance().getWindow().getGuiScaledHeight()
                : screen.height;
        // Each rectangle's edges are clamped to the screen. One lying wholly off screen ends up
        // with zero or negative width or height and is filtered out.
        var visible = bounds.stream()
                .map(r -> new UiRect(
                        Math.max(0, r.left()),
                        Math.max(0, r.top()),
                        Math.min(width, r.right()),
                        Math.min(height, r.bottom())
                ))
                .filter(r -> r.width() > 0 && r.height() > 0)
                .toList();
        // If clipping leaves nothing, the old lease is removed so that a stale region is not kept.
        if (visible.isEmpty()) {
            leases.remove(id);
            return;
        }
        leases.put(id, new Lease(
                id,
                scope,
                screen,
                generation,
                OnboardingTracks.generation(),
                runtime.exposures.tickCount,
                visible,
                widget == null
                        ? Component.translatable(id.label)
                        : widget.getMessage(),
                widget,
                hit
        ));
    }

    Lease current(Id id, Screen screen) {
        // Null unless the screen passed in is the one shown (null meaning no screen open), the
        // connection token is unchanged and the participant is current.
        if (screen != Minecraft.getInstance().gui.screen()
                || !runtime.token.equals(ClientRoomSession.token())
                || !runtime.exposures.currentParticipant()) return null;
        var lease = leases.get(id);
        // A lease seen at tick 10 is returned up to tick 12 and becomes null at tick 13.
        if (lease == null || lease.screen() != screen
                || lease.generation() != generation
                || lease.resources() != OnboardingTracks.generation()
                || !lease.scope().equals(runtime.participant.scope())
                || runtime.exposures.tickCount - lease.seen() > 2L) return null;
        var widget = lease.widget();
        // A lease without a widget passes. A widget lease also needs the widget active and
        // visible, a non-null screen, and the widget present somewhere in that screen's child
        // tree.
        return widget == null
                || widget.active && widget.visible && screen != null
                && containsWidget(screen, widget)
                ? lease : null;
    }

    /**
     * Searches depth-first through nested containers and compares children by identity.
     */
    private static boolean containsWidget(ContainerEventHandler container, AbstractWidget target) {
        return container.children().stream().anyMatch(child ->
                child == target || child instanceof ContainerEventHandler nested
                        && containsWidget(nested, target));
    }

    List<UiRect> bounds(Id id, Screen screen) {
        var lease = current(id, screen);
        return lease == null ? List.of() : lease.bounds();
    }

    void beginFrame() {
        // Cleared at the start of each frame, so only regions put during the current frame can be
        // returned.
        leases.clear();
    }

    void remove(Id id) { leases.remove(id); }

    void invalidate() {
        // Bumps the generation and clears every lease, so no lease from before the call can be
        // returned.
        generation++;
        leases.clear();
        captionTick = 0;
    }
}
