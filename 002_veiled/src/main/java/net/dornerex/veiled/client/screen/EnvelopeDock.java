/*
 * Manages the dock of closed letter envelopes. reconcile takes the letters and screen size, keeps
 * one hover animation per id and asks EnvelopeDockLayout for the visible window, shifting it so
 * pinned letters stay shown when possible. updateHover picks the hovered envelope and advances the
 * animations, and extract draws each envelope in its animated pose. scroll and togglePin move the
 * window and then reconcile again. The first visible index is stored in the presentation store, so
 * it survives recreating the dock. Before the first reconcile the layout is null and the queries
 * return null or false.
 */
package net.dornerex.veiled.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector2d;

final class EnvelopeDock {
    private final EnvelopeRenderer renderer = new EnvelopeRenderer();
    private final ClientLetterPresentationStore presentation;
    /**
     * Clock in nanoseconds for the hover animations; the one-argument constructor supplies
     * System::nanoTime.
     */
    private final LongSupplier nanoTime;
    /**
     * Hover animation per letter id; reconcile drops entries for letters that are no longer closed
     * and adds missing ones, so lookups for current ids find an entry.
     */
    private final Map<String, LetterHoverAnimation> animations = new HashMap<>();
    private EnvelopeDockLayout.Layout layout;
    private List<LetterModel> closedModels = List.of();
    private int screenWidth;
    private int screenHeight;
    private HumanoidArm mainArm;
    private String hoveredId;
    /**
     * Index into the closed list of the leftmost shown envelope, copied to
     * presentation.firstEnvelope after each reconcile.
     */
    private int firstVisible;
    /**
     * True when the last scroll was refused because it would hide a pinned letter; reconcile and
     * togglePin clear it.
     */
    private boolean scrollBlocked;

    EnvelopeDock(ClientLetterPresentationStore presentation) {
        this(presentation, System::nanoTime);
    }

    EnvelopeDock(ClientLetterPresentationStore presentation, LongSupplier nanoTime) {
        this.presentation = presentation;
        this.nanoTime = nanoTime;
    }

    void reconcile(List<LetterModel> closed, int screenWidth, int screenHeight, HumanoidArm mainArm) {
        // Only the first reconcile reads the stored index; later calls keep this dock's own
        // position.
        if (layout == null) {
            firstVisible = presentation.firstEnvelope;
        }
        scrollBlocked = false;
        closedModels = List.copyOf(closed);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mainArm = mainArm;
        Set<String> ids = closed.stream().map(LetterModel::id).collect(Collectors.toSet());
        animations.keySet().retainAll(ids);
        for (LetterModel model : closed) {
            animations.computeIfAbsent(model.id(), ignored -> new LetterHoverAnimation());
        }
        if (!ids.contains(hoveredId)) {
            hoveredId = null;
        }
        // The first pass clamps the requested index into range, and the layout reports the index
        // it actually used.
        layout = EnvelopeDockLayout.calculate(closed, screenWidth, screenHeight, mainArm, firstVisible);
        firstVisible = layout.firstVisible();
        int visible = layout.placements().size();
        // If a pin lies outside the window, find the first indices that show every pin: a pin at
        // index i needs first in [i - visible + 1, i]. With visible 3 and pins at 2 and 4,
        // minFirst and maxFirst are both 2. If the pins span more than the window, the range is
        // empty and the window stays.
        if (visible > 0 && !keepsPinsVisible(firstVisible, visible)) {
            int minFirst = 0;
            int maxFirst = closed.size() - visible;
            for (int i = 0; i < closed.size(); i++) {
                if (presentation.state(closed.get(i).id()).pinned) {
                    int firstForThis = i - visible + 1;
                    minFirst = Math.max(minFirst, firstForThis);
                    maxFirst = Math.min(maxFirst, i);
                }
            }
            if (minFirst <= maxFirst) {
                firstVisible = Math.clamp(firstVisible, minFirst, maxFirst);
                layout = EnvelopeDockLayout.calculate(closed, screenWidth, screenHeight, mainArm, firstVisible);
            }
        }
        // Written back so a recreated dock starts at the same window.
        presentation.firstEnvelope = firstVisible;
    }

    void updateMainArm(HumanoidArm mainArm) {
        if (this.mainArm != mainArm) {
            // Only an arm change triggers a relayout, because the offhand slot's side changes the
            // free space beside the hotbar.
            reconcile(closedModels, screenWidth, screenHeight, mainArm);
        }
    }

    private LetterPose pose(EnvelopeDockLayout.Placement placed) {
        return EnvelopePose.animated(placed, animations.get(placed.model().id()).value());
    }

    private boolean insideRestingTrigger(EnvelopeDockLayout.Placement placed, double mx, double my) {
        if (!layout.clip().contains(mx, my)) {
            return false;
        }
        UiRect rest = placed.restingBounds();
        // Ignores the hover animation: the point is mapped with the resting rotation only, and
        // only the top REST_VISIBLE (40) rows of the resting rectangle count, which is the part
        // left inside the clip.
        Vector2d local = new LetterPose(0.0F, EnvelopePose.restingRotation(placed.model().id())).toLocal(rest, mx, my);
        return new UiRect(rest.left(), rest.top(), rest.right(), rest.top() + EnvelopeDockLayout.REST_VISIBLE).contains(local.x, local.y);
    }

    private EnvelopeDockLayout.Placement visibleAt(double mx, double my) {
        if (layout == null || !layout.clip().contains(mx, my)) {
            return null;
        }
        // Checks the topmost envelope first: later placements draw over earlier ones, so reverse
        // order returns the envelope shown on top.
        for (EnvelopeDockLayout.Placement placed : layout.placements().reversed()) {
            Vector2d local = pose(placed).toLocal(placed.restingBounds(), mx, my);
            if (placed.restingBounds().contains(local.x, local.y)) {
                return placed;
            }
        }
        return null;
    }

    void updateHover(double mx, double my) {
        if (layout == null) {
            return;
        }
        var visible = visibleAt(mx, my);
        String candidate = visible == null ? null : visible.model().id();
        // An unpinned hovered envelope stays hovered while the pointer is over its resting strip,
        // even after its raised pose has moved away from the pointer.
        if (candidate == null && hoveredId != null) {
            for (EnvelopeDockLayout.Placement placed : layout.placements()) {
                if (placed.model().id().equals(hoveredId)
                        && !presentation.state(hoveredId).pinned
                        && insideRestingTrigger(placed, mx, my)) {
                    candidate = hoveredId;
                    break;
                }
            }
        }
        // Otherwise the topmost unpinned envelope whose resting strip holds the pointer wins;
        // pinned envelopes can only be hit through their animated pose in visibleAt.
        if (candidate == null) {
            for (EnvelopeDockLayout.Placement placed : layout.placements().reversed()) {
                if (!presentation.state(placed.model().id()).pinned && insideRestingTrigger(placed, mx, my)) {
                    candidate = placed.model().id();
                    break;
                }
            }
        }
        hoveredId = candidate;
        long now = nanoTime.getAsLong();
        for (LetterModel model : closedModels) {
            // All animations get the same timestamp and are told whether their letter is pinned or
            // hovered.
            animations.get(model.id()).update(now, presentation.state(model.id()).pinned || Objects.equals(model.id(), hoveredId));
        }
    }

    void extract(GuiGraphicsExtractor graphics) {
        if (layout == null) {
            return;
        }
        var clip = layout.clip();
        graphics.enableScissor(clip.left(), clip.top(), clip.right(), clip.bottom());
        for (EnvelopeDockLayout.Placement placed : layout.placements()) {
            String id = placed.model().id();
            // Each envelope gets its own pushed matrix, so its translation and rotation do not
            // carry over to the next.
            graphics.pose().pushMatrix();
            pose(placed).apply(graphics, placed.restingBounds());
            renderer.extract(graphics, placed.model(), placed.restingBounds(), Objects.equals(id, hoveredId), presentation.state(id).unread);
            graphics.pose().popMatrix();
        }
        graphics.disableScissor();
    }

    String clickableAt(double mx, double my) {
        var visible = visibleAt(mx, my);
        return visible == null ? null : visible.model().id();
    }

    void togglePin(String id) {
        scrollBlocked = false;
        presentation.state(id).togglePin();
        // Unpinning never moves the window; pinning scrolls just far enough to show the letter.
        // With visible 4, first 0 and a pin at index 6, clamp(0, 3, 6) gives 3.
        if (!presentation.state(id).pinned) {
            return;
        }
        int newIndex = -1;
        // The loop does not break, so if ids repeat the last match wins.
        for (int i = 0; i < closedModels.size(); i++) {
            if (closedModels.get(i).id().equals(id)) {
                newIndex = i;
            }
        }
        if (layout != null && newIndex >= 0 && !layout.placements().isEmpty()) {
            int visible = layout.placements().size();
            firstVisible = Math.clamp(firstVisible, Math.max(0, newIndex - visible + 1), newIndex);
            reconcile(closedModels, screenWidth, screenHeight, mainArm);
        }
    }

    boolean insideDock(double mx, double my) {
        if (layout == null || !layout.clip().contains(mx, my)) {
            return false;
        }
        if (visibleAt(mx, my) != null) {
            return true;
        }
        return layout.placements().stream().anyMatch(placed -> insideRestingTrigger(placed, mx, my));
    }

    boolean overflowing() {
        return layout != null && layout.total() > layout.placements().size();
    }

    /**
     * Compact access is needed when no envelope fits or the current window hides a pinned letter.
     */
    boolean needsCompactAccess() {
        return layout != null && (layout.compact() || !keepsPinsVisible(firstVisible, layout.placements().size()));
    }

    boolean scrollBlocked() {
        return scrollBlocked;
    }

    private boolean keepsPinsVisible(int candidateFirst, int visibleCount) {
        for (int i = 0; i < closedModels.size(); i++) {
            if (presentation.state(closedModels.get(i).id()).pinned
                    && (i < candidateFirst || i >= candidateFirst + visibleCount)) {
                return false;
            }
        }
        return true;
    }

    boolean scroll(double mx, double my, double step) {
        if (!insideDock(mx, my) || !overflowing() || step == 0.0) {
            return false;
        }
        int visible = layout.placements().size();
        // A positive step moves one envelope toward earlier letters and a negative one toward
        // later letters, whatever its size.
        int candidate = Math.clamp(firstVisible + (step > 0.0 ? -1 : 1), 0, layout.total() - visible);
        scrollBlocked = candidate != firstVisible && !keepsPinsVisible(candidate, visible);
        // Returns true even when nothing moves, so the event is consumed whenever the pointer is
        // over an overflowing dock.
        if (candidate == firstVisible || scrollBlocked) {
            return true;
        }
        firstVisible = candidate;
        reconcile(closedModels, screenWidth, screenHeight, mainArm);
        return true;
    }
}
