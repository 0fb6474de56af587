/*
 * Keeps the open letters in back-to-front order and turns them into placed, posed papers for
 * drawing and hit-testing. reconcile syncs the models, the order and the per-letter tilt and hover
 * state with the incoming list. layout measures each letter and places it through
 * LetterStackLayout. extract then draws the placements in order, so the last one ends up on top,
 * and the hit-test methods search them from the front. Placements only change in layout, so after
 * reconcile or bringToFront the old placements remain until layout runs again. Scroll positions
 * live in the presentation store per letter and only count for the front letter.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Vector2d;

/** Opened-letter ordering, sizing, interaction, and paper rendering. */
final class LetterStack {
    /**
     * Upward shift at full hover progress; pose negates it to move the paper up.
     */
    private static final float HOVER_LIFT = 4.0F;
    /**
     * Extra tilt of 1.25 degrees at full hover, kept in radians as the pose expects.
     */
    private static final float HOVER_TURN = (float) Math.toRadians(1.25D);
    private final LetterRenderer renderer = new LetterRenderer();
    /**
     * Letter ids from back to front; the last id is the front letter, drawn last and the only one
     * scrolled.
     */
    private final List<String> zOrder = new ArrayList<>();
    private final ClientLetterPresentationStore presentation;
    /**
     * Keyed by letter id and kept across reconcile for ids that are still open, so hover progress
     * survives refreshes.
     */
    private final Map<String, LetterHoverAnimation> hoverAnimations = new HashMap<>();
    private final Map<String, Float> restingRotations = new HashMap<>();
    /**
     * Cache of computed poses. It is cleared by reconcile, bringToFront, layout and updateHover.
     */
    private final Map<String, LetterPose> poses = new HashMap<>();
    /**
     * Injectable clock for hover timing; the one-argument constructor uses System::nanoTime.
     */
    private final LongSupplier nanoTime;
    private Map<String, LetterModel> models = Map.of();
    /**
     * Placements in zOrder order as of the last layout.
     */
    private List<LetterStackLayout.Placement> placements = List.of();
    /**
     * Taken from the font in layout and used to turn scroll lines and span lines into vertical
     * offsets.
     */
    private int lineHeight;

    LetterStack(ClientLetterPresentationStore presentation) {
        this(presentation, System::nanoTime);
    }

    LetterStack(ClientLetterPresentationStore presentation, LongSupplier nanoTime) {
        this.presentation = presentation;
        this.nanoTime = nanoTime;
    }

    List<String> selectionOrder() {
        // A copy, so callers cannot reorder the stack.
        return List.copyOf(zOrder);
    }

    void reconcile(List<LetterModel> incoming) {
        // Collectors.toMap throws IllegalStateException if two incoming letters share an id.
        models = incoming.stream().collect(Collectors.toMap(LetterModel::id, model -> model));
        // The order comes from the presentation store, not from the incoming list.
        List<String> order = presentation.reconcileOpenOrder(incoming.stream().map(LetterModel::id).toList());
        zOrder.clear();
        zOrder.addAll(order);
        // Drops hover and tilt state for letters that are no longer open.
        hoverAnimations.keySet().retainAll(models.keySet());
        restingRotations.keySet().retainAll(models.keySet());
        poses.clear();
        for (LetterModel model : incoming) {
            hoverAnimations.computeIfAbsent(model.id(), ignored -> new LetterHoverAnimation());
            // Seeding with the id's hash gives a letter the same tilt every time it is reconciled:
            // a size from 0.75 to 2.5 degrees with a random sign.
            restingRotations.computeIfAbsent(model.id(), id -> {
                Random random = new Random(id.hashCode());
                float degrees = 0.75F + random.nextFloat() * 1.75F;
                return (float) Math.toRadians(random.nextBoolean() ? degrees : -degrees);
            });
        }
    }

    void bringToFront(String id) {
        // Unknown ids are ignored; otherwise removing and re-adding moves the id to the end, which
        // is the front.
        if (!zOrder.remove(id)) return;
        zOrder.add(id);
        // Poses are dropped because the new front letter loses its resting tilt.
        poses.clear();
        presentation.bringOpenToFront(id);
    }

    boolean isFront(String id) {
        return !zOrder.isEmpty() && zOrder.getLast().equals(id);
    }

    /** Mouse-wheel scroll targets only the front letter; the rest are static backs. */
    boolean frontScrollable() {
        // Reads placements, so it reflects the last layout rather than the current zOrder.
        return !placements.isEmpty() && placements.getLast().letter().scrollable();
    }

    void bringKindToFront(LetterKind kind) {
        // With several letters of the same kind, the one chosen follows the map's iteration order,
        // not the stack order.
        models.values().stream()
                .filter(model -> model.kind() == kind)
                .findFirst()
                .ifPresent(model -> bringToFront(model.id()));
    }

    void layout(UiRect area, Font font) {
        poses.clear();
        this.lineHeight = font.lineHeight;
        if (zOrder.isEmpty()) {
            placements = List.of();
            return;
        }

        // Throws IllegalArgumentException when the area cannot hold the stack.
        LetterStackLayout.Limits limits = LetterStackLayout.limits(zOrder.size(), area, lineHeight);
        ArrayList<LetterMeasurement> measured = new ArrayList<>();
        // The front letter may use whatever height the previews of the backs leave over.
        int frontHeight = area.height();
        // Backs are measured against the shared height limit, and each one's preview is taken from
        // the front's budget. For example, an area of 300 with two backs previewing 40 each leaves
        // 220 for the front.
        for (int index = 0; index < zOrder.size(); index++) {
            LetterModel model = models.get(zOrder.get(index));
            boolean front = index == zOrder.size() - 1;
            LetterMeasurement letter = presentation.layouts.measure(model, font, limits.maxWidth(),
                    front ? frontHeight : limits.maxHeight());
            measured.add(letter);
            if (!front) frontHeight -= LetterStackLayout.previewHeight(letter, lineHeight, limits.preview());
        }
        placements = LetterStackLayout.place(measured, area,lineHeight);
        for (LetterStackLayout.Placement placed : placements) {
            LetterPresentationState state = presentation.state(placed.model().id());
            // Stored scroll is clamped to the new maximum because the layout may have shrunk;
            // letters that cannot scroll are reset to 0.
            state.scrollLine = placed.letter().scrollable() ? Math.clamp(state.scrollLine, 0, maxScroll(placed)) : 0;
        }
    }

    private UiRect textBounds(LetterStackLayout.Placement placed) {
        UiRect paper = placed.bounds();
        int inset = 20;
        return new UiRect(paper.left() + inset, paper.top() + inset, paper.right() - inset, paper.bottom() - inset);
    }

    private UiRect visibleTextBounds(LetterStackLayout.Placement placed) {
        UiRect text = textBounds(placed);
        int bottom = text.bottom();
        // Snaps the bottom down to whole lines so no partial line is drawn; a text height of 50
        // with lines of 9 keeps 5 lines, that is 45.
        bottom = text.top() + Math.max(0, (bottom - text.top()) / lineHeight) * lineHeight;
        return new UiRect(text.left(), text.top(), text.right(), bottom);
    }

    private int scroll(LetterStackLayout.Placement placed) {
        // Back letters always show their text from the first line.
        return placed == placements.getLast() ? presentation.state(placed.model().id()).scrollLine : 0;
    }

    private int maxScroll(LetterStackLayout.Placement placed) {
        // Total lines minus the lines that fit; for example, 30 lines in a height of 180 with
        // lines of 9 gives 30 - 20 = 10.
        return Math.max(0, placed.letter().text().lines() - textBounds(placed).height() / lineHeight);
    }

    void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        // Hover is updated first so this frame's poses use the current animation values.
        updateHover(mouseX, mouseY);
        // Only the topmost letter under the mouse gets tooltip hover effects.
        LetterStackLayout.Placement exposed = topmostAt(mouseX, mouseY);
        for (LetterStackLayout.Placement placed : placements) {
            UiRect paper = placed.bounds();
            LetterPose pose = pose(placed);
            // Each letter's pose is pushed and popped so its tilt and lift do not carry over to
            // the next paper.
            graphics.pose().pushMatrix();
            pose.apply(graphics, paper);
            renderer.extract(graphics, placed.model(), paper,
                    closeHovered(placed, mouseX, mouseY));
            UiRect visible = visibleTextBounds(placed);
            ActiveTextCollector collector = graphics.textRenderer(placed == exposed
                    ? GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY
                    : GuiGraphicsExtractor.HoveredTextEffects.NONE);
            boolean renderedText = false;
            for (LetterTextLayout.PositionedSpan span : placed.letter().text().spans()) {
                int y = visible.top() + (span.line() - scroll(placed)) * lineHeight;
                // A span is drawn only if its whole line lies inside the visible text rectangle
                // after the scroll offset.
                if (y >= visible.top() && y + lineHeight <= visible.bottom()) {
                    collector.accept(visible.left() + span.x(), y, span.text());
                    if (placed == placements.getLast()
                            && span.action() instanceof LetterAction.OpenTerm term) {
                        // Terms shown on the front letter are reported to the inbox.
                        ClientLetterInbox.renderedTerm(placed.model(), term.termId());
                    }
                    renderedText = true;
                }
            }
            // A letter is marked read only when it is in front and at least one span was actually
            // drawn.
            if (placed == placements.getLast() && renderedText) {
                presentation.markRead(placed.model());
            }
            graphics.pose().popMatrix();
        }
    }

    private float restRotation(LetterStackLayout.Placement placed) {
        // The front letter rests untilted; back letters use their seeded tilt.
        if (placed == placements.getLast()) return 0.0F;
        return restingRotations.get(placed.model().id());
    }

    private LetterPose pose(LetterStackLayout.Placement placed) {
        // One pose per letter, cached until the next layout or hover update.
        return poses.computeIfAbsent(placed.model().id(), ignored -> {
            LetterHoverAnimation animation = hoverAnimations.get(placed.model().id());
            float progress = animation == null ? 0.0F : animation.value();
            // The parity of the id's hash fixes which way each letter turns on hover.
            float direction = (placed.model().id().hashCode() & 1) == 0 ? 1.0F : -1.0F;
            return new LetterPose(-HOVER_LIFT * progress, restRotation(placed) + direction * HOVER_TURN * progress);
        });
    }

    private LetterStackLayout.Placement topmostRestingAt(double x, double y) {
        for (LetterStackLayout.Placement placed : placements.reversed()) {
            // Uses the resting pose without hover lift or turn, so whether a letter counts as
            // hovered does not depend on its own animation.
            Vector2d point = new LetterPose(0.0F, restRotation(placed)).toLocal(placed.bounds(), x, y);
            if (placed.bounds().contains(point.x, point.y)) return placed;
        }
        return null;
    }

    void updateHover(double mouseX, double mouseY) {
        // Cached poses are stale once the animations advance below.
        poses.clear();
        LetterStackLayout.Placement hovered = topmostRestingAt(mouseX, mouseY);
        long now = nanoTime.getAsLong();
        for (LetterStackLayout.Placement placed : placements) {
            // Every placed id has an animation because reconcile creates one for each incoming
            // letter.
            hoverAnimations.get(placed.model().id()).update(now, placed == hovered);
        }
    }

    private UiRect spanBounds(LetterStackLayout.Placement placed, LetterTextLayout.PositionedSpan span) {
        UiRect visible = visibleTextBounds(placed);
        // Same line-to-y mapping as extract, including the front letter's scroll.
        int top = visible.top() + (span.line() - scroll(placed)) * lineHeight;
        return new UiRect(visible.left() + span.x(), top,
                visible.left() + span.x() + span.width(), top + lineHeight);
    }

    LetterAction actionAt(double x, double y) {
        LetterStackLayout.Placement placed = topmostAt(x, y);
        if (placed == null) return null;
        LetterTextLayout.PositionedSpan span = actionSpanAt(placed, x, y);
        return span == null ? null : span.action();
    }

    /**
     * Screen-space footprints of the front letter's visible action links, keyed per action, with
     * the letter's pose applied. Empty when no letter is open.
     */
    Map<LetterAction, List<UiRect>> visibleLinks() {
        if (placements.isEmpty()) return Map.of();
        LetterStackLayout.Placement placed = placements.getLast();
        UiRect visible = visibleTextBounds(placed);
        LinkedHashMap<LetterAction, List<UiRect>> result = new LinkedHashMap<>();
        LetterPose currentPose = pose(placed);
        for (LetterTextLayout.PositionedSpan span : placed.letter().text().spans()) {
            if (span.action() == null) continue;
            UiRect bounds = spanBounds(placed, span);
            // Links cut off by the visible text edge are left out.
            if (bounds.top() < visible.top() || bounds.bottom() > visible.bottom()) continue;
            // Rotates the span's four corners about the paper's centre, adds the hover lift, and
            // takes the axis-aligned box rounded outward.
            double cx = (placed.bounds().left() + placed.bounds().right()) / 2.0D;
            double cy = (placed.bounds().top() + placed.bounds().bottom()) / 2.0D;
            double cos = Math.cos(currentPose.rotation());
            double sin = Math.sin(currentPose.rotation());
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (int x : new int[] {bounds.left(), bounds.right()}) {
                for (int y : new int[] {bounds.top(), bounds.bottom()}) {
                    double px = cx + cos * (x - cx) - sin * (y - cy);
                    double py = cy + sin * (x - cx) + cos * (y - cy) + currentPose.offsetY();
                    minX = Math.min(minX, px);
                    maxX = Math.max(maxX, px);
                    minY = Math.min(minY, py);
                    maxY = Math.max(maxY, py);
                }
            }
            // One action can own several rectangles, for example when a link wraps onto two lines.
            result.computeIfAbsent(span.action(), ignored -> new ArrayList<>())
                    .add(new UiRect((int) Math.floor(minX), (int) Math.floor(minY),
                            (int) Math.ceil(maxX), (int) Math.ceil(maxY)));
        }
        return result;
    }

    private LetterTextLayout.PositionedSpan actionSpanAt(LetterStackLayout.Placement placed, double x, double y) {
        Vector2d point = localPoint(placed, x, y);
        UiRect visible = visibleTextBounds(placed);
        // A point outside the visible text is rejected before any span is checked.
        if (!visible.contains(point.x, point.y)) return null;
        for (LetterTextLayout.PositionedSpan span : placed.letter().text().spans()) {
            if (span.action() == null) continue;
            if (spanBounds(placed, span).contains(point.x, point.y)) return span;
        }
        return null;
    }

    private LetterStackLayout.Placement topmostAt(double x, double y) {
        for (LetterStackLayout.Placement placed : placements.reversed()) {
            // Uses the current pose, including hover, unlike topmostRestingAt.
            Vector2d point = localPoint(placed, x, y);
            if (placed.bounds().contains(point.x, point.y)) return placed;
        }
        return null;
    }

    private Vector2d localPoint(LetterStackLayout.Placement placed, double x, double y) {
        return pose(placed).toLocal(placed.bounds(), x, y);
    }

    /** Click outcome: the hit letter's id and its clicked link, if any. */
    record Hit(String letterId, LetterAction action) {}

    private boolean closeHovered(LetterStackLayout.Placement placed, double x, double y) {
        if (placed != topmostAt(x, y)) return false;
        Vector2d point = localPoint(placed, x, y);
        UiRect paper = placed.bounds();
        // The close control is the 16 by 16 square in the paper's top-right corner, and it only
        // responds on the topmost letter under the point.
        return new UiRect(paper.right() - 16, paper.top(), paper.right(), paper.top() + 16).contains(point.x, point.y);
    }

    String closeAt(double x, double y) {
        LetterStackLayout.Placement placed = topmostAt(x, y);
        return placed != null && closeHovered(placed, x, y) ? placed.model().id() : null;
    }

    Hit hitAt(double x, double y) {
        LetterStackLayout.Placement placed = topmostAt(x, y);
        if (placed == null) return null;
        LetterTextLayout.PositionedSpan span = actionSpanAt(placed, x, y);
        // A click on the paper away from any link gives a Hit with a null action.
        return new Hit(placed.model().id(), span == null ? null : span.action());
    }

    /** The id of the topmost letter under the point, or null. */
    String exposedLetterAt(double x, double y) {
        LetterStackLayout.Placement placed = topmostAt(x, y);
        return placed == null ? null : placed.model().id();
    }

    boolean scroll(double x, double y, double amount) {
        LetterStackLayout.Placement front = topmostAt(x, y);
        // Scrolling only happens when the pointer is over the front letter and that letter can
        // scroll.
        if (front == null || front != placements.getLast() || !front.letter().scrollable()) return false;
        int current = scroll(front);
        int next = Math.clamp(current - (int) Math.signum(amount) * 3, 0, maxScroll(front));
        presentation.state(front.model().id()).scrollLine = next;
        // Returns false when the clamp leaves the position unchanged, such as at either end.
        return next != current;
    }
}
