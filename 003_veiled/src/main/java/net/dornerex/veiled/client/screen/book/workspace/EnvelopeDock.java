/*
 * Manages the row of closed-letter envelopes along the lower edge. reconcile builds the layout
 * through EnvelopeDockLayout and picks the first visible envelope. updateHover picks which
 * envelope is raised and advances each letter's hover animation, and extract draws the row under a
 * scissor clip. Pinned letters stay raised and are kept inside the visible window where a window
 * can hold them all, so pin toggles move the window and scroll steps that would hide a pin are
 * refused. The window start is stored in ClientLetterPresentationStore. Hovering, drawing, hit
 * testing and scrolling do nothing until reconcile has built a layout.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.HumanoidArm;

final class EnvelopeDock {
    private final EnvelopeRenderer renderer = new EnvelopeRenderer();
    private final ClientLetterPresentationStore presentation;
    /**
     * Time source in nanoseconds for the hover animations; the one-argument constructor uses
     * System.nanoTime.
     */
    private final LongSupplier nanoTime;
    /**
     * One hover animation per closed letter id, pruned and filled in on each reconcile.
     */
    private final Map<String, LetterHoverAnimation> animations = new HashMap<>();
    private EnvelopeDockLayout.Layout layout;
    private List<LetterModel> closedModels = List.of();
    private int screenWidth;
    private int screenHeight;
    private HumanoidArm mainArm;
    private String hoveredId;
    /**
     * Index into closedModels of the leftmost envelope shown; written to
     * presentation.firstEnvelope at the end of each reconcile.
     */
    private int firstVisible;
    /**
     * Set when the last scroll step was refused because it would hide a pinned letter; cleared by
     * reconcile and togglePin.
     */
    private boolean scrollBlocked;

    EnvelopeDock(ClientLetterPresentationStore presentation) {
        this(presentation, System::nanoTime);
    }

    EnvelopeDock(ClientLetterPresentationStore presentation, LongSupplier nanoTime) {
        this.presentation = presentation;
        this.nanoTime = nanoTime;
    }

    void reconcile(List<LetterModel> closed, int width, int height, HumanoidArm arm) {
        // Only the first reconcile restores the saved window start; later calls keep the dock's
        // own value.
        if (layout == null) firstVisible = presentation.firstEnvelope;
        scrollBlocked = false;
        closedModels = List.copyOf(closed);
        screenWidth = width;
        screenHeight = height;
        mainArm = arm;
        Set<String> ids = closed.stream().map(LetterModel::id).collect(Collectors.toSet());
        // Drops animations of letters that are no longer closed and adds fresh ones for new
        // letters, so animations.get returns an animation for every current model.
        animations.keySet().retainAll(ids);
        for (LetterModel model : closed) animations.computeIfAbsent(model.id(), ignored -> new LetterHoverAnimation());
        // Clears the hover if the hovered letter has left the list.
        if (!ids.contains(hoveredId)) hoveredId = null;
        layout = EnvelopeDockLayout.calculate(closed, width, height, arm, firstVisible);
        firstVisible = layout.firstVisible();
        int visible = layout.placements().size();
        // If a pinned letter falls outside the window, each pin at index i limits the start to
        // i-visible+1..i. With 10 letters, 4 visible and pins at 2 and 7, the range becomes 4..2,
        // no window fits, and the calculated start is kept.
        if (visible > 0 && !keepsPinsVisible(firstVisible, visible)) {
            int minimum = 0;
            int maximum = closed.size() - visible;
            for (int i = 0; i < closed.size(); i++) if (presentation.state(closed.get(i).id()).pinned) {
                minimum = Math.max(minimum, i - visible + 1);
                maximum = Math.min(maximum, i);
            }
            if (minimum <= maximum) {
                firstVisible = Math.clamp(firstVisible, minimum, maximum);
                // Recomputed because the placements depend on the start index.
                layout = EnvelopeDockLayout.calculate(closed, width, height, arm, firstVisible);
            }
        }
        presentation.firstEnvelope = firstVisible;
    }

    void updateMainArm(HumanoidArm arm) {
        // Reconciles with the stored list and size only when the main arm changes, since the
        // layout depends on it.
        if (mainArm != arm) reconcile(closedModels, screenWidth, screenHeight, arm);
    }

    private LetterPose pose(EnvelopeDockLayout.Placement placed) {
        return EnvelopePose.animated(placed, animations.get(placed.model().id()).value());
    }

    /**
     * Tests the point against the top REST_VISIBLE pixels of the envelope in its lowered pose,
     * using only its fixed resting tilt, so a lowered envelope can be hovered by its exposed
     * strip.
     */
    private boolean insideRestingTrigger(EnvelopeDockLayout.Placement placed, double x, double y) {
        if (!layout.clip().contains(x, y)) return false;
        UiRect rest = placed.restingBounds();
        var point = new LetterPose(0.0F, EnvelopePose.restingRotation(placed.model().id())).toLocal(rest, x, y);
        return new UiRect(rest.left(), rest.top(), rest.right(), rest.top() + EnvelopeDockLayout.REST_VISIBLE).contains(point.x, point.y);
    }

    private EnvelopeDockLayout.Placement visibleAt(double x, double y) {
        if (layout == null || !layout.clip().contains(x, y)) return null;
        // Walks placements last to first because later envelopes are drawn over earlier ones; each
        // test maps the point into that envelope's current animated pose.
        for (EnvelopeDockLayout.Placement placed : layout.placements().reversed()) {
            var point = pose(placed).toLocal(placed.restingBounds(), x, y);
            if (placed.restingBounds().contains(point.x, point.y)) return placed;
        }
        return null;
    }

    void updateHover(double x, double y) {
        if (layout == null) return;
        EnvelopeDockLayout.Placement visible = visibleAt(x, y);
        String candidate = visible == null ? null : visible.model().id();
        // Fallbacks in order: the envelope under the cursor in its animated pose, then the
        // already-hovered unpinned envelope while the cursor stays in its resting strip, so the
        // hover holds after the envelope lifts away, then the topmost unpinned envelope whose
        // resting strip holds the cursor.
        if (candidate == null && hoveredId != null) for (EnvelopeDockLayout.Placement placed : layout.placements()) {
            if (placed.model().id().equals(hoveredId) && !presentation.state(hoveredId).pinned && insideRestingTrigger(placed, x, y)) {
                candidate = hoveredId;
                break;
            }
        }
        if (candidate == null) for (EnvelopeDockLayout.Placement placed : layout.placements().reversed()) {
            if (!presentation.state(placed.model().id()).pinned && insideRestingTrigger(placed, x, y)) {
                candidate = placed.model().id();
                break;
            }
        }
        hoveredId = candidate;
        long now = nanoTime.getAsLong();
        // Every closed letter's animation is advanced on each call, with a flag that is true for
        // pinned or hovered letters.
        for (LetterModel model : closedModels) animations.get(model.id())
                .update(now, presentation.state(model.id()).pinned || Objects.equals(model.id(), hoveredId));
    }

    void extract(GuiGraphicsExtractor graphics) {
        if (layout == null) return;
        UiRect clip = layout.clip();
        // The clip bottom sits REST_VISIBLE pixels below each envelope's resting top, so lowered
        // envelopes show only that strip.
        graphics.enableScissor(clip.left(), clip.top(), clip.right(), clip.bottom());
        for (EnvelopeDockLayout.Placement placed : layout.placements()) {
            String id = placed.model().id();
            // Pushing and popping per envelope keeps each envelope's pose transform from affecting
            // the next.
            graphics.pose().pushMatrix();
            pose(placed).apply(graphics, placed.restingBounds());
            renderer.extract(graphics, placed.model(), placed.restingBounds(), Objects.equals(id, hoveredId), presentation.state(id).unread);
            graphics.pose().popMatrix();
        }
        graphics.disableScissor();
    }

    String clickableAt(double x, double y) {
        EnvelopeDockLayout.Placement placed = visibleAt(x, y);
        return placed == null ? null : placed.model().id();
    }

    /**
     * On pinning, moves the window start as little as needed to include that letter. Index 9 with
     * 4 visible clamps the start into 6..9, and the dock then reconciles. Unpinning changes only
     * the stored state.
     */
    void togglePin(String id) {
        scrollBlocked = false;
        presentation.state(id).togglePin();
        if (!presentation.state(id).pinned) return;
        int index = -1;
        for (int i = 0; i < closedModels.size(); i++) if (closedModels.get(i).id().equals(id)) index = i;
        if (layout != null && index >= 0) {
            int visible = layout.placements().size();
            if (visible > 0) firstVisible = Math.clamp(firstVisible, Math.max(0, index - visible + 1), index);
            reconcile(closedModels, screenWidth, screenHeight, mainArm);
        }
    }

    boolean insideDock(double x, double y) {
        if (layout == null || !layout.clip().contains(x, y)) return false;
        if (visibleAt(x, y) != null) return true;
        return layout.placements().stream().anyMatch(placed -> insideRestingTrigger(placed, x, y));
    }

    /**
     * True when more letters exist than fit; scroll does nothing otherwise.
     */
    boolean overflowing() { return layout != null && layout.total() > layout.placements().size(); }
    /**
     * True when letters exist but none fit, or when the current window leaves a pinned letter out.
     */
    boolean needsCompactAccess() {
        return layout != null && (layout.compact() || !keepsPinsVisible(firstVisible, layout.placements().size()));
    }

    boolean scrollBlocked() { return scrollBlocked; }

    /**
     * True when every pinned index lies in [candidateFirst, candidateFirst + visibleCount).
     */
    private boolean keepsPinsVisible(int candidateFirst, int visibleCount) {
        for (int i = 0; i < closedModels.size(); i++) if (presentation.state(closedModels.get(i).id()).pinned
                && (i < candidateFirst || i >= candidateFirst + visibleCount)) return false;
        return true;
    }

    boolean scroll(double x, double y, double amount) {
        if (!insideDock(x, y) || !overflowing() || amount == 0.0) return false;
        int visible = layout.placements().size();
        // A positive amount moves the window one envelope toward the start and a negative one
        // toward the end, clamped to 0..total-visible.
        int candidate = Math.clamp(firstVisible + (amount > 0.0 ? -1 : 1), 0, layout.total() - visible);
        // A step that would push a pin out of view is refused and flagged, but the event is still
        // reported as handled.
        scrollBlocked = candidate != firstVisible && !keepsPinsVisible(candidate, visible);
        if (candidate != firstVisible && !scrollBlocked) {
            firstVisible = candidate;
            reconcile(closedModels, screenWidth, screenHeight, mainArm);
        }
        return true;
    }
}
