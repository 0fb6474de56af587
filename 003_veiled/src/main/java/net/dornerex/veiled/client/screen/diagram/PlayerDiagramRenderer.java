/*
 * Draws a match's seating diagram on the GUI, either for a participant (extract and
 * extractTooltip) or for an observer (extractPublic). It layers seat textures, player faces,
 * markers, a clockwise arrow and badges. Both paths take a cached layout built from the viewport
 * and the table's seat and slot counts, then store it with the current model in lastFrame.
 * playerAt, center and the tooltips read lastFrame, so they return null until one of the extract
 * methods has run. Marker lists are cached per player and are dropped whenever the view object,
 * interaction or hovered id changes. The participant's known archetypes are rebuilt only when the
 * view or book reference object changes identity.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.observer.GrimoireDisplayModel;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.gameplay.publicview.TableLayoutView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class PlayerDiagramRenderer {

    private static final Identifier SEAT_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/seat.png");
    private static final Identifier BURDENER_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/burdener.png");
    private static final Identifier EMPTY_SEAT_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/empty.png");
    private static final Identifier EXECUTION_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/execution.png");
    private static final Identifier CLOCKWISE_TEXTURE = Veiled.id("textures/gui/sprites/ui/clockwise.png");
    private static final Identifier BAD_SEAT_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/bad_seat.png");
    private static final Identifier THRONE_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/throne.png");
    private static final Identifier LUNATIC_TEXTURE = Veiled.id("textures/gui/sprites/ui/seats/lunatic.png");
    /**
     * Pixel sizes of the source PNGs. blitScaledTexture passes each one as both the sampled region
     * and the full texture size, so the whole image is stretched into the target rectangle.
     */
    private static final int NODE_TEXTURE_SIZE = 16;
    private static final int MARKER_TEXTURE_SIZE = 24;
    private static final int BADGE_TEXTURE_SIZE = 12;
    private static final int CLOCKWISE_TEXTURE_WIDTH = 48;
    private static final int CLOCKWISE_TEXTURE_HEIGHT = 16;

    private final DiagramBaseRenderer base = new DiagramBaseRenderer();
    /**
     * Layout and model from the most recent draw. Hit testing reads this, so clicks and hovers
     * match what was last drawn rather than the next frame.
     */
    private PlayerDiagramFrame lastFrame;
    private DiagramViewport cachedViewport;
    private DiagramLayout cachedLayout;
    /**
     * The archetype cache key is compared by identity. A new view or reference object forces a
     * rebuild even if its contents are equal.
     */
    private PlayerGameView cachedKnowledgeView;
    private BookReferenceView cachedBook;
    private Map<UUID, RoleArchetype> cachedArchetypes = Map.of();
    /**
     * Typed as Object because the participant path and the observer path share one marker cache.
     * Switching between them changes the identity and clears every cached list.
     */
    private Object markerView;
    private DiagramInteractionSnapshot markerInteraction;
    private UUID markerHover;
    private final Map<UUID, List<DiagramMarker>> markerCache = new HashMap<>();
    /**
     * Set in extract before the nodes are drawn. extractNodes and the badge callback then resolve
     * markers against the same hover as the cache key.
     */
    private UUID hoveredPlayer;

    /**
     * Returns the occupant's marker list, resolving it at most once per key. A call with a
     * different view object, interaction or hovered id first clears the whole cache. For example,
     * if extractTooltip passes a hovered id that differs from hoveredPlayer, the next extract call
     * clears the cache and resolves the lists again.
     */
    private List<DiagramMarker> markers(
        PlayerGameView view,
        DiagramPlayer occupant,
        DiagramInteractionSnapshot interaction,
        UUID hovered
    ) {
        // The view is compared by reference, while the interaction and hover are compared with
        // equals, so a null hover matches only another null hover.
        if (markerView != view || !Objects.equals(markerInteraction, interaction) || !Objects.equals(markerHover, hovered)) {
            markerCache.clear();
            markerView = view;
            markerInteraction = interaction;
            markerHover = hovered;
        }
        var markers = markerCache.get(occupant.player().id());
        if (markers == null) {
            markers = PlayerDiagramMarkerResolver.resolve(view, occupant, interaction, hovered);
            markerCache.put(occupant.player().id(), markers);
        }
        return markers;
    }

    /**
     * Observer variant keyed only by the view object. The interaction and hover fields are left
     * untouched, because observer markers do not depend on them.
     */
    private List<DiagramMarker> publicMarkers(PublicMatchView view, UUID player) {
        if (markerView != view) {
            markerCache.clear();
            markerView = view;
        }
        return markerCache.computeIfAbsent(player, id -> PlayerDiagramMarkerResolver.resolvePublic(view, id));
    }

    /**
     * Recomputes the layout when the viewport is not equal to the cached one, or when the seat or
     * execution-slot count changed. For example, a table growing from 8 to 9 seats in an unchanged
     * viewport still forces a new layout. Otherwise the same layout instance is returned, which
     * lets the frame check below compare layouts by identity.
     */
    private DiagramLayout layout(DiagramViewport viewport, TableLayoutView table) {
        if (!viewport.equals(cachedViewport) || cachedLayout == null
            || cachedLayout.seats().size() != table.seatCount()
            || cachedLayout.executionSlots().size() != table.executionSlotCount()) {
            cachedLayout = PlayerDiagramLayout.calculate(
                viewport.left(), viewport.top(), viewport.right(), viewport.bottom(),
                table.seatCount(), table.executionSlotCount()
            );
            // cachedViewport is also read by extractNodes for its visibility check, so it must
            // stay in step with cachedLayout.
            cachedViewport = viewport;
        }
        return cachedLayout;
    }

    /**
     * Centre of the last drawn layout, or null before anything has been drawn.
     */
    DiagramPoint center() {
        if (lastFrame == null) {
            return null;
        }
        DiagramLayout layout = lastFrame.layout();
        return new DiagramPoint(layout.centerX(), layout.centerY());
    }

    /**
     * Draw order matters here. The layout and the self-seat onboarding anchor come first, then
     * lastFrame is refreshed so that hover detection uses this frame's geometry. Seats and
     * execution slots are drawn next, then the arrow, and badges last so they sit on top.
     */
    public void extract(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        PlayerGameView view,
        DiagramViewport viewport,
        DiagramInteractionSnapshot interaction,
        double mouseX,
        double mouseY
    ) {
        var layout = layout(viewport, view.tableLayout());
        var model = ClientDiagramModels.participant(view);
        // Finds the viewing player's own entry. This is null when the self id is not among the
        // listed players, and the anchor step is then skipped.
        var self = view.players().stream()
            .filter(player -> player.id().equals(view.selfId()))
            .findFirst()
            .orElse(null);
        // A seat index outside the layout's seat list gives no anchor, which avoids an index
        // error.
        if (self != null
            && self.seatIndex() >= 0
            && self.seatIndex() < layout.seats().size()) {
            var point = layout.seats().get(self.seatIndex());
            var x = left(point, layout.nodeSize());
            var y = top(point, layout.nodeSize());
            // The anchor is reported only when the whole node rectangle lies inside the viewport,
            // so onboarding never points at a clipped seat.
            if (x >= viewport.left()
                && y >= viewport.top()
                && x + layout.nodeSize() <= viewport.right()
                && y + layout.nodeSize() <= viewport.bottom()) {
                ClientOnboarding.selfSeatAnchor(
                    minecraft.gui.screen(),
                    new UiRect(x, y, x + layout.nodeSize(), y + layout.nodeSize())
                );
            }
        }
        // A new frame object is created only when the layout or model instance changed. Repeated
        // draws of an unchanged state reuse it.
        if (lastFrame == null || lastFrame.layout() != layout || lastFrame.model() != model) {
            lastFrame = new PlayerDiagramFrame(layout, model);
        }
        // Runs after lastFrame is updated, so the hover test uses this frame's positions.
        var hovered = playerAt(mouseX, mouseY);
        hoveredPlayer = hovered == null ? null : hovered.player().id();
        var reference = ClientBookReferenceState.viewForMatch(view.matchId());
        if (cachedKnowledgeView != view || cachedBook != reference) {
            cachedArchetypes = knownSeatArchetypes(view, reference);
            cachedKnowledgeView = view;
            cachedBook = reference;
        }
        var knownArchetypes = cachedArchetypes;
        // Seats are drawn before execution slots. Both receive the same archetype map and
        // interaction.
        extractNodes(
            graphics, minecraft, view, layout, layout.seats(), model.seats(), false, interaction,
            knownArchetypes
        );
        extractNodes(
            graphics, minecraft, view, layout,
            layout.executionSlots(), model.executionSlots(), true, interaction,
            knownArchetypes
        );
        extractClockwise(graphics, layout);
        // Badges are resolved from the same cached markers used for the nodes, keyed on the
        // current hover.
        renderPlayerBadges(
            graphics, layout, model,
            player -> DiagramBadge.resolve(
                view,
                player,
                interaction,
                markers(view, player, interaction, hoveredPlayer)
            )
        );
    }

    /**
     * Walks every layout point by index and looks up the occupant at that index. Empty points
     * still draw a seat. Occupied points add a face, all nominated markers, and then at most one
     * active-selection or hover-preview marker on top.
     */
    private void extractNodes(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        PlayerGameView view,
        DiagramLayout layout,
        List<DiagramPoint> points,
        Map<Integer, DiagramPlayer> occupants,
        boolean execution,
        DiagramInteractionSnapshot interaction,
        Map<UUID, RoleArchetype> knownArchetypes
    ) {
        for (var index = 0; index < points.size(); index++) {
            var point = points.get(index);
            var occupant = occupants.get(index);
            var x = left(point, layout.nodeSize());
            var y = top(point, layout.nodeSize());
            // Called before the null check. knownSeatTexture returns null for an empty seat, which
            // leaves extractSeat to choose the empty texture.
            var knownTexture = knownSeatTexture(view, occupant, knownArchetypes);
            extractSeat(graphics, layout, point, occupant, execution, knownTexture);
            if (occupant == null) {
                continue;
            }
            base.face(graphics, minecraft, occupant, occupant.player().alive(), x, y, layout);
            // Checks against the cached viewport set by layout() rather than a parameter. An
            // execution-board occupant reports exposure only when fully on screen.
            if (execution && cachedViewport != null
                && x >= cachedViewport.left()
                && y >= cachedViewport.top()
                && x + layout.nodeSize() <= cachedViewport.right()
                && y + layout.nodeSize() <= cachedViewport.bottom()) {
                OnboardingExposure.executionBoardVisible(view.matchId());
            }
            var markers = markers(view, occupant, interaction, hoveredPlayer);
            // Every nominated marker is drawn, before the selection or preview marker.
            for (var marker : markers) {
                if (marker.type() == DiagramMarkerType.NOMINATED) {
                    renderMarker(graphics, layout, point, marker);
                }
            }
            // Only the first marker coming from an active selection or a hover preview is drawn,
            // so selection and preview never stack on one node.
            var marker = markers.stream()
                .filter(candidate -> candidate.source() == DiagramMarkerSource.ACTIVE_SELECTION
                    || candidate.source() == DiagramMarkerSource.HOVER_PREVIEW)
                .findFirst()
                .orElse(null);
            if (marker == null) {
                continue;
            }
            renderMarker(graphics, layout, point, marker);
        }
    }

    /**
     * Observer-side grimoire and its entries keyed by player id. They are rebuilt only when a
     * different grimoire instance arrives.
     */
    private GrimoireDisplayModel observerGrimoire;
    private Map<UUID, GrimoireEntry> observerEntries = Map.of();

    /**
     * Observer draw path. It mirrors extract without self anchoring, onboarding exposure or the
     * clockwise arrow. It also builds the hover tooltip in the same pass, instead of in a separate
     * tooltip call.
     */
    void extractPublic(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        PublicMatchView view,
        GrimoireDisplayModel grimoire,
        DiagramViewport viewport,
        int mouseX,
        int mouseY
    ) {
        if (observerGrimoire != grimoire) {
            observerGrimoire = grimoire;
            // A null grimoire yields an empty map. Collectors.toMap throws IllegalStateException
            // if two entries share a player id.
            observerEntries = grimoire == null ? Map.of() : grimoire.entries().stream()
                .collect(Collectors.toMap(
                    GrimoireEntry::player,
                    entry -> entry
                ));
        }
        var layout = layout(viewport, view.tableLayout());
        var model = ClientDiagramModels.observer(view);
        if (lastFrame == null || lastFrame.layout() != layout || lastFrame.model() != model) {
            lastFrame = new PlayerDiagramFrame(layout, model);
        }
        extractPublicNodes(
            graphics, minecraft, view, layout, layout.seats(), model.seats(), false
        );
        extractPublicNodes(
            graphics, minecraft, view, layout, layout.executionSlots(),
            model.executionSlots(), true
        );
        // Each player's badges combine public action markers with that player's grimoire entry.
        // The entry may be null when the grimoire does not cover the player.
        renderPlayerBadges(
            graphics, layout, model,
            player -> DiagramBadge.observerBadges(
                DiagramBadge.publicBadges(view.publicActionMarkers(), player.player().id()),
                observerEntries.get(player.player().id())
            )
        );
        // Tooltip lines are the name, then the alive or dead status, then team and grimoire lines
        // when an entry exists, then one description per public marker.
        var hovered = playerAt(mouseX, mouseY);
        if (hovered != null) {
            var lines = new ArrayList<Component>();
            lines.add(Component.literal(hovered.player().name()));
            var entry = observerEntries.get(hovered.player().id());
            // The grimoire's alive flag overrides the public one when an entry is present.
            var alive = entry == null ? hovered.player().alive() : entry.alive();
            lines.add(Component.translatable(
                alive ? "status.veiled.alive" : "status.veiled.dead"
            ));
            if (entry != null) {
                lines.add(ClientText.team(entry.team()));
                lines.addAll(PlayerDiagramTooltip.grimoireLines(entry));
            }
            for (var marker : publicMarkers(view, hovered.player().id())) {
                lines.add(DiagramMarkerText.description(marker));
            }
            graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
        }
    }

    /**
     * Observer node pass. Seat art comes from grimoire entries rather than participant knowledge,
     * and only nominated markers are drawn.
     */
    private void extractPublicNodes(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        PublicMatchView view,
        DiagramLayout layout,
        List<DiagramPoint> points,
        Map<Integer, DiagramPlayer> occupants,
        boolean execution
    ) {
        for (var index = 0; index < points.size(); index++) {
            var point = points.get(index);
            var x = left(point, layout.nodeSize());
            var y = top(point, layout.nodeSize());
            var occupant = occupants.get(index);
            var entry = occupant == null ? null : observerEntries.get(occupant.player().id());
            // RoleArchetype.valueOf needs the entry's archetype string to match a constant name
            // exactly. seatTexture then yields null for villagers and neutrals.
            var knownTexture = entry == null ? null
                : seatTexture(RoleArchetype.valueOf(entry.archetype()));
            // Players without archetype art but on the BAD team still get the bad-seat texture, so
            // the observer can see team membership.
            if (knownTexture == null && entry != null && entry.team().equals("BAD")) {
                knownTexture = BAD_SEAT_TEXTURE;
            }
            extractSeat(graphics, layout, point, occupant, execution, knownTexture);
            if (occupant == null) {
                continue;
            }
            // The face uses the grimoire's alive flag when available, matching the tooltip status.
            base.face(
                graphics, minecraft, occupant,
                entry == null ? occupant.player().alive() : entry.alive(),
                x, y, layout
            );
            for (var marker : publicMarkers(view, occupant.player().id())) {
                if (marker.type() == DiagramMarkerType.NOMINATED) {
                    renderMarker(graphics, layout, point, marker);
                }
            }
        }
    }

    /**
     * An execution slot with known art first draws that art as a slightly larger frame, then the
     * execution texture over it. With nodeSize 24 and scale 1.5, the padding is max(2, round(3)) =
     * 3, giving a 30-pixel frame. The padding is never below 2 pixels, so the frame stays visible
     * at small scales.
     */
    private void extractSeat(
        GuiGraphicsExtractor graphics,
        DiagramLayout layout,
        DiagramPoint point,
        DiagramPlayer occupant,
        boolean execution,
        Identifier knownTexture
    ) {
        if (execution && knownTexture != null) {
            var framePadding = Math.max(2, (int) Math.round(2 * layout.scale()));
            var frameSize = layout.nodeSize() + framePadding * 2;
            blitScaledTexture(
                graphics, knownTexture,
                (int) Math.round(point.centerX() - frameSize / 2.0),
                (int) Math.round(point.centerY() - frameSize / 2.0), frameSize, frameSize,
                NODE_TEXTURE_SIZE, NODE_TEXTURE_SIZE
            );
        }
        // Precedence: execution slots always use the execution texture, then empty seats, then
        // known art, then the plain seat.
        var texture = execution ? EXECUTION_TEXTURE
            : occupant == null ? EMPTY_SEAT_TEXTURE
            : knownTexture != null ? knownTexture
            : SEAT_TEXTURE;
        base.seat(
            graphics, texture,
            left(point, layout.nodeSize()),
            top(point, layout.nodeSize()),
            layout.nodeSize()
        );
    }

    /**
     * Scales the 24-pixel marker art by the layout scale and centres it on the node. At scale 0.75
     * the marker is round(18) = 18 pixels, offset by 9 from the centre. Previews of fading types
     * use alpha 0x80, about half opacity.
     */
    private static void renderMarker(
        GuiGraphicsExtractor graphics,
        DiagramLayout layout,
        DiagramPoint point,
        DiagramMarker marker
    ) {
        var markerSize = (int) Math.round(MARKER_TEXTURE_SIZE * layout.scale());
        var color = marker.preview() && marker.type().fadePreview() ? 0x80FFFFFF : 0xFFFFFFFF;
        blitScaledTexture(
            graphics, marker.texture(),
            (int) Math.round(point.centerX() - markerSize / 2.0),
            (int) Math.round(point.centerY() - markerSize / 2.0),
            markerSize, markerSize, MARKER_TEXTURE_SIZE, MARKER_TEXTURE_SIZE, color
        );
    }

    /**
     * Gathers player-to-role facts from every knowledge item: single-subject ROLE values, role
     * pairs and grimoire entries. Role ids are mapped to archetypes through the book reference,
     * and nothing is mapped when the reference is null. Direct ARCHETYPE facts are added too.
     * Later facts overwrite earlier ones for the same player.
     */
    private static Map<UUID, RoleArchetype> knownSeatArchetypes(
        PlayerGameView view,
        BookReferenceView reference
    ) {
        var archetypes = new HashMap<UUID, RoleArchetype>();
        for (var knowledge : view.knowledge()) {
            var value = knowledge.value();
            var roles = switch (value.type()) {
                case ROLE -> knowledge.subject().players().size() == 1
                    ? List.of(new PlayerRoleValue(knowledge.subject().players().getFirst(), value.roleId()))
                    : List.<PlayerRoleValue>of();
                case PLAYER_ROLE_PAIRS -> value.playerRoles();
                case GRIMOIRE -> value.grimoire().stream()
                    .map(entry -> new PlayerRoleValue(entry.player(), entry.roleId()))
                    .toList();
                default -> List.<PlayerRoleValue>of();
            };
            for (var role : roles) {
                if (reference == null) {
                    continue;
                }
                reference.roles().stream()
                    .filter(definition -> definition.id().equals(role.roleId()))
                    .findFirst()
                    .ifPresent(definition -> archetypes.put(role.player(), RoleArchetype.valueOf(definition.archetype())));
            }
            // For ARCHETYPE values the roleId field holds an archetype constant name, parsed
            // directly without the book.
            if (value.type() == InformationValueType.ARCHETYPE && knowledge.subject().players().size() == 1) {
                archetypes.put(
                    knowledge.subject().players().getFirst(),
                    RoleArchetype.valueOf(value.roleId())
                );
            }
        }
        // Only burdeners survive from knowledge, so other learned archetypes never change seat art
        // here.
        archetypes.entrySet().removeIf(entry -> entry.getValue() != RoleArchetype.BURDENER);
        // The player's own entry is removed and then re-added only from their own role. Self art
        // therefore never depends on knowledge items about oneself.
        archetypes.remove(view.selfId());
        if (view.ownRole() != null && RoleArchetype.BURDENER.name().equals(view.ownRole().archetype())) {
            archetypes.put(view.selfId(), RoleArchetype.BURDENER);
        }
        // Bad-team members are added after the filter, so their archetypes, whatever they are,
        // override any knowledge-derived entry.
        for (var member : view.badTeamMembers()) {
            archetypes.put(member.playerId(), member.archetype());
        }
        return archetypes;
    }

    /**
     * Lunatic art takes priority for other players known to be lunatics. The viewer's own seat
     * never shows it and falls through to the archetype map.
     */
    private static Identifier knownSeatTexture(
        PlayerGameView view,
        DiagramPlayer player,
        Map<UUID, RoleArchetype> knownArchetypes
    ) {
        if (player == null) {
            return null;
        }
        if (!player.player().id().equals(view.selfId())
                && view.roleState().knownLunaticPlayers().contains(player.player().id())) {
            return LUNATIC_TEXTURE;
        }
        return seatTexture(knownArchetypes.get(player.player().id()));
    }

    /**
     * Returns null for villagers, neutrals and a missing archetype, so callers fall back to the
     * plain seat or other art.
     */
    private static Identifier seatTexture(RoleArchetype archetype) {
        if (archetype == null) {
            return null;
        }
        return switch (archetype) {
            case INSTIGATOR -> THRONE_TEXTURE;
            case ACCOMPLICE -> BAD_SEAT_TEXTURE;
            case BURDENER -> BURDENER_TEXTURE;
            case VILLAGER, NEUTRAL -> null;
        };
    }

    /**
     * Keeps the arrow's 48:16 aspect ratio: a width of 36 gives round(12) = 12. Math.max keeps at
     * least one pixel for tiny widths. The arrow is centred horizontally, just inside the top of
     * the circle: half a node plus a scaled 4 pixels below centerY minus radius.
     */
    private static void extractClockwise(GuiGraphicsExtractor graphics, DiagramLayout layout) {
        var width = layout.clockwiseSize();
        var height = Math.max(1, (int) Math.round(width * (double) CLOCKWISE_TEXTURE_HEIGHT / CLOCKWISE_TEXTURE_WIDTH));
        blitScaledTexture(
            graphics, CLOCKWISE_TEXTURE,
            (int) Math.round(layout.centerX() - width / 2.0),
            (int) Math.round(layout.centerY() - layout.radius() + layout.nodeSize() / 2.0 + layout.scaledSize(4.0)),
            width, height, CLOCKWISE_TEXTURE_WIDTH, CLOCKWISE_TEXTURE_HEIGHT
        );
    }

    /**
     * Convenience overload drawing at full opacity with white tint.
     */
    private static void blitScaledTexture(
        GuiGraphicsExtractor graphics,
        Identifier texture,
        int x,
        int y,
        int width,
        int height,
        int sourceWidth,
        int sourceHeight
    ) {
        blitScaledTexture(graphics, texture, x, y, width, height, sourceWidth, sourceHeight, 0xFFFFFFFF);
    }

    /**
     * Samples the whole source image from UV 0,0 and stretches it to width by height, tinted with
     * the ARGB colour.
     */
    private static void blitScaledTexture(
        GuiGraphicsExtractor graphics,
        Identifier texture,
        int x,
        int y,
        int width,
        int height,
        int sourceWidth,
        int sourceHeight,
        int color
    ) {
        graphics.blit(
            RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height,
            sourceWidth, sourceHeight, sourceWidth, sourceHeight, color
        );
    }

    /**
     * Participant tooltip for the player under the mouse. Base lines come first, then grey marker
     * descriptions. While a target interaction is active, a grey click hint follows when the
     * player is selectable and nothing is pending, then any reason the player cannot be chosen.
     */
    public void extractTooltip(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        PlayerGameView view,
        DiagramInteractionSnapshot interaction,
        int mouseX,
        int mouseY
    ) {
        var hovered = playerAt(mouseX, mouseY);
        if (hovered == null) {
            return;
        }
        var lines = new ArrayList<Component>(PlayerDiagramTooltip.lines(view, hovered));
        // Passes the hovered player's own id as the hover key, so preview markers appear as if
        // that player is hovered.
        for (var marker : markers(view, hovered, interaction, hovered.player().id())) {
            lines.add(DiagramMarkerText.description(marker).copy().withStyle(ChatFormatting.GRAY));
        }
        if (interaction.active()) {
            var publicPlayer = view.players().stream()
                .filter(player -> player.id().equals(hovered.player().id()))
                .findFirst()
                .orElse(null);
            if (publicPlayer != null) {
                var eligibility = ClientTargetEligibility.evaluate(view, interaction, publicPlayer);
                if (eligibility.selectable() && !interaction.pendingSubmission()) {
                    // The hint depends on the target kind. List targets toggle between select and
                    // remove by current selection, and kinds without player clicks give no hint.
                    var hint = switch (interaction.targetSpec().kind()) {
                        case PLAYER, PLAYER_DIRECTION -> Component
                            .translatable("tooltip.veiled.target.click_select");
                        case PLAYER_LIST -> Component.translatable(
                            interaction.selected(publicPlayer.id())
                                ? "tooltip.veiled.target.click_remove"
                                : "tooltip.veiled.target.click_select"
                        );
                        case PLAYER_ROLE_GUESS, ROLE, GUESS_LIST -> Component
                            .translatable("tooltip.veiled.target.click_role");
                        case NONE, TEXT -> null;
                    };
                    if (hint != null) {
                        lines.add(hint.copy().withStyle(ChatFormatting.GRAY));
                    }
                }
                // A block reason is added even while the player is otherwise listed, and NONE adds
                // nothing.
                var reason = switch (eligibility.block()) {
                    case NONE -> null;
                    case SELF_NOT_ALLOWED -> Component
                        .translatable("tooltip.veiled.target.self_not_allowed");
                    case PUBLICLY_DEAD -> Component
                        .translatable("tooltip.veiled.target.must_be_living");
                    case PUBLICLY_ALIVE -> Component
                        .translatable("tooltip.veiled.target.must_be_dead");
                    // Uses the reason key of the first exclusion naming this player, or a generic
                    // excluded key when none matches.
                    case EXCLUDED -> Component.translatable(
                        interaction.targetSpec().exclusions().stream()
                            .filter(exclusion -> exclusion.player().equals(publicPlayer.id()))
                            .map(TargetExclusion::reasonTranslationKey)
                            .findFirst()
                            .orElse("tooltip.veiled.target.excluded")
                    );
                    case ALREADY_ON_EXECUTION_BOARD -> Component
                        .translatable("tooltip.veiled.target.already_on_board");
                    case NOMINATION_RULE_BLOCKED -> Component
                        .translatable("tooltip.veiled.target.cannot_nominate_now");
                };
                if (reason != null) {
                    lines.add(reason);
                }
            }
        }
        graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
    }

    /**
     * Draws badges for every model player whose location resolves to a point. Players whose
     * location maps to null are skipped without calling the badge function.
     */
    private static void renderPlayerBadges(
        GuiGraphicsExtractor graphics,
        DiagramLayout layout,
        PlayerDiagramModel model,
        Function<DiagramPlayer, List<DiagramBadge>> badges
    ) {
        for (var player : model.players()) {
            var point = DiagramCoordinates.point(layout, player.location());
            if (point != null) {
                renderBadges(graphics, layout, point, badges.apply(player));
            }
        }
    }

    /**
     * Stacks badges diagonally up and outward from the node's top corner on the side facing away
     * from the circle's centre. For example, if the scaled size is 12, the overlap 6 and the node
     * 16 wide at 100,50 on the right half, the first badge sits at 110,44 and the next at 116,38.
     * On the left half the first sits at 94,44.
     */
    private static void renderBadges(
        GuiGraphicsExtractor graphics,
        DiagramLayout layout,
        DiagramPoint point,
        List<DiagramBadge> badges
    ) {
        var size = layout.scaledSize(BADGE_TEXTURE_SIZE);
        var overlap = layout.scaledSize(6);
        var right = point.centerX() >= layout.centerX();
        // Nodes exactly on the vertical centre line count as the right side.
        var x = left(point, layout.nodeSize()) + (right ? layout.nodeSize() - overlap : overlap - size);
        var y = top(point, layout.nodeSize()) + overlap - size;
        for (var badge : badges) {
            blitScaledTexture(
                graphics, badge.texture(), x, y, size, size, BADGE_TEXTURE_SIZE, BADGE_TEXTURE_SIZE
            );
            x += right ? overlap : -overlap;
            y -= overlap;
        }
    }

    /**
     * Picks the occupant whose centre is nearest the pointer within half the hit size. With
     * hitSize 20 the limit is 10, so a pointer offset 6 by 8 (distance 10) still hits. Execution
     * slots are scanned first, and the strict less-than keeps the earlier match on ties, so
     * execution slots win over seats at equal distance.
     */
    DiagramPlayer playerAt(double mouseX, double mouseY) {
        if (lastFrame == null) {
            return null;
        }
        var layout = lastFrame.layout();
        var model = lastFrame.model();
        DiagramPlayer best = null;
        var bestDistanceSquared = Double.POSITIVE_INFINITY;
        var hitRadius = layout.hitSize() / 2.0;
        var maxDistanceSquared = hitRadius * hitRadius;
        for (var group : List.of(model.executionSlots(), model.seats())) {
            for (var occupant : group.values()) {
                var point = DiagramCoordinates.point(layout, occupant.location());
                if (point == null) {
                    continue;
                }
                var distance = distanceSquared(point, mouseX, mouseY);
                if (distance <= maxDistanceSquared && distance < bestDistanceSquared) {
                    best = occupant;
                    bestDistanceSquared = distance;
                }
            }
        }
        return best;
    }

    private static double distanceSquared(DiagramPoint point, double x, double y) {
        var dx = x - point.centerX();
        var dy = y - point.centerY();
        return dx * dx + dy * dy;
    }

    /**
     * Rounds the top-left corner of a square of the given size centred on the point. top below
     * does the same vertically.
     */
    private static int left(DiagramPoint point, int size) {
        return (int) Math.round(point.centerX() - size / 2.0);
    }

    private static int top(DiagramPoint point, int size) {
        return (int) Math.round(point.centerY() - size / 2.0);
    }
}
