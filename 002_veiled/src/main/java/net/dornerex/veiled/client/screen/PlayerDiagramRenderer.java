/*
 * Draws the seating diagram: a ring of seats, the execution slots, each occupant's face, marker
 * icons with a "+N" badge, seat textures for known archetypes and a clockwise arrow, plus hover
 * tooltips. There are two paths: extract and extractTooltip use a player's own game view, while
 * extractPublic uses a public match view. Each extract call reuses the cached layout, model,
 * archetype map and marker lists. These are rebuilt only when the view reference, viewport,
 * interaction or hover changes. Each extract call also records lastFrame, which playerAt, center
 * and extractTooltip read, so hit tests follow the last drawn frame and return null before the
 * first one.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.ability.TargetExclusion;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.InformationValueType;
import net.dornerex.veiled.game.information.PlayerRoleValue;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.network.view.BadTeamMemberView;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.dornerex.veiled.network.view.TableLayoutView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PlayerDiagramRenderer {
    private static final Identifier SEAT_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/seat.png");
    private static final Identifier BURDENER_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/burdener.png");
    private static final Identifier EMPTY_SEAT_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/empty.png");
    private static final Identifier EXECUTION_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/execution.png");
    private static final Identifier CLOCKWISE_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/clockwise.png");
    private static final Identifier BAD_SEAT_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/bad_seat.png");
    private static final Identifier THRONE_TEXTURE =
            Identifier.fromNamespaceAndPath("veiled", "textures/gui/sprites/ui/seats/throne.png");
    /**
     * Pixel sizes of the source images. blitScaledTexture passes each size both as the sampled
     * region and as the full texture size, so the whole image is stretched to the target
     * rectangle.
     */
    private static final int NODE_TEXTURE_SIZE = 16;
    private static final int MARKER_TEXTURE_SIZE = 24;
    private static final int CLOCKWISE_TEXTURE_WIDTH = 48;
    private static final int CLOCKWISE_TEXTURE_HEIGHT = 16;

    private final DiagramBaseRenderer base = new DiagramBaseRenderer();
    /**
     * Layout and model from the last extract call; hit testing and center() read them between
     * frames.
     */
    private PlayerDiagramFrame lastFrame;
    private DiagramViewport cachedViewport;
    private DiagramLayout cachedLayout;
    /**
     * Typed as Object because both the game view path and the public view path store their view
     * here. It is compared by reference, so switching paths or receiving a new view object
     * rebuilds the model.
     */
    private Object cachedModelView;
    private PlayerDiagramModel cachedModel;
    /**
     * The archetype map is valid only while both this view and the book reference view are the
     * same objects as when it was computed.
     */
    private PlayerGameView cachedKnowledgeView;
    private BookReferenceView cachedBook;
    private Map<UUID, RoleArchetype> cachedArchetypes = Map.of();
    /**
     * The marker cache key: per-player marker lists stay valid only while the view reference,
     * interaction snapshot and hovered id all match these fields.
     */
    private Object markerView;
    private DiagramInteractionSnapshot markerInteraction;
    private UUID markerHover;
    /**
     * Shared by markers and publicMarkers; whichever call sees a different view clears it.
     */
    private final Map<UUID, List<DiagramMarker>> markerCache = new HashMap<>();
    /**
     * Set by each extract call from playerAt and passed to the marker resolver, so markers that
     * depend on hover can change with the mouse.
     */
    private UUID hoveredPlayer;

    /**
     * Returns the resolved markers for one occupant and memoizes them by player id. The whole
     * cache is dropped when any key part changes. Moving the mouse from one seat to another
     * therefore changes the hovered id and forces every seat to resolve again on that frame.
     */
    private List<DiagramMarker> markers(
            PlayerGameView view,
            DiagramPlayer occupant,
            DiagramInteractionSnapshot interaction,
            UUID hovered
    ) {
        // The view is compared by reference, so a fresh but equal view still clears the cache; the
        // interaction and hover are compared with equals, which also handles null.
        if (markerView != view
                || !java.util.Objects.equals(markerInteraction, interaction)
                || !java.util.Objects.equals(markerHover, hovered)) {
            markerCache.clear();
            markerView = view;
            markerInteraction = interaction;
            markerHover = hovered;
        }
        List<DiagramMarker> markers = markerCache.get(occupant.player().id());
        if (markers == null) {
            markers = PlayerDiagramMarkerResolver.resolve(
                    view, occupant, interaction, hovered
            );
            markerCache.put(occupant.player().id(), markers);
        }
        return markers;
    }

    /**
     * Public markers depend only on the view and player, so only the view reference invalidates
     * the cache here.
     */
    private List<DiagramMarker> publicMarkers(PublicMatchView view, UUID player) {
        if (markerView != view) {
            markerCache.clear();
            markerView = view;
        }
        return markerCache.computeIfAbsent(
                player, id -> PlayerDiagramMarkerResolver.resolvePublic(view, id)
        );
    }
    /**
     * Recomputes the layout when the viewport differs, or when the seat or execution slot count no
     * longer matches the table. Otherwise it returns the same instance, which lets the frame check
     * in extract skip rebuilding.
     */
    private DiagramLayout layout(DiagramViewport viewport, TableLayoutView table) {
        if (!viewport.equals(cachedViewport)
                || cachedLayout == null
                || cachedLayout.seats().size() != table.seatCount()
                || cachedLayout.executionSlots().size() != table.executionSlotCount()) {
            cachedLayout = PlayerDiagramLayout.calculate(
                    viewport.left(), viewport.top(), viewport.right(), viewport.bottom(),
                    table.seatCount(), table.executionSlotCount()
            );
            cachedViewport = viewport;
        }
        return cachedLayout;
    }
    /**
     * Centre of the last drawn layout, or null if nothing has been drawn yet.
     */
    DiagramPoint center() {
        if (lastFrame == null) {
            return null;
        }
        DiagramLayout layout = lastFrame.layout();
        return new DiagramPoint(layout.centerX(), layout.centerY());
    }

    /**
     * Steps run in a fixed order: layout, model, frame, hover, archetypes, then drawing. The hover
     * must come after the frame update so playerAt tests against this frame's positions rather
     * than the previous one.
     */
    void extract(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            PlayerGameView view,
            DiagramViewport viewport,
            DiagramInteractionSnapshot interaction,
            double mouseX,
            double mouseY
    ) {
        DiagramLayout layout = layout(viewport, view.tableLayout());
        // The model is rebuilt only for a new view reference. The timer is closed by
        // try-with-resources, so only PlayerDiagramModel.from is measured.
        if (cachedModelView != view) {
            try (var timer = PerformanceTimer.start(
                    PerformanceStage.CLIENT_DIAGRAM_BUILD
            )) {
                cachedModel = PlayerDiagramModel.from(view);
            }
            cachedModelView = view;
        }
        var model = cachedModel;
        // A new frame is created only if the layout or model instance changed; since both are
        // cached, steady frames keep the same frame object.
        if (lastFrame == null || lastFrame.layout() != layout || lastFrame.model() != model) {
            lastFrame = new PlayerDiagramFrame(layout, model);
        }
        var hovered = playerAt(mouseX, mouseY);
        hoveredPlayer = hovered == null ? null : hovered.player().id();
        // knownSeatArchetypes looks up role definitions in ClientBookReferenceState, so a new book
        // view must also trigger a recompute.
        if (cachedKnowledgeView != view || cachedBook != ClientBookReferenceState.view()) {
            cachedArchetypes = knownSeatArchetypes(view);
            cachedKnowledgeView = view;
            cachedBook = ClientBookReferenceState.view();
        }
        Map<UUID, RoleArchetype> knownArchetypes = cachedArchetypes;
        // Seats are drawn first, execution slots next, and the clockwise arrow last, so later
        // draws appear above earlier ones.
        extractNodes(
                graphics, minecraft, view, layout, layout.seats(), model.seats(),
                false, interaction, knownArchetypes
        );
        extractNodes(
                graphics, minecraft, view, layout, layout.executionSlots(),
                model.executionSlots(), true, interaction, knownArchetypes
        );
        extractClockwise(graphics, layout);
    }

    /**
     * Walks each layout point by index and looks up its occupant in the model map; an index with
     * no entry draws as empty. For occupied nodes the marker is drawn before the face, so the face
     * sits on top of the marker.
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
        for (int index = 0; index < points.size(); index += 1) {
            DiagramPoint point = points.get(index);
            DiagramPlayer occupant = occupants.get(index);
            int x = left(point, layout.nodeSize());
            int y = top(point, layout.nodeSize());
            Identifier relationship = knownSeatTexture(occupant, knownArchetypes);
            // In an execution slot a known archetype texture becomes an enlarged frame behind the
            // execution texture; on a seat it replaces the seat texture instead.
            if (execution && relationship != null) {
                // Padding scales with the layout but never drops below 2. At scale 1.5, round(3.0)
                // = 3 and the frame is nodeSize + 6; at scale 0.5, round(1.0) = 1 is raised to 2.
                int framePadding = Math.max(2, (int) Math.round(2.0 * layout.scale()));
                int frameSize = layout.nodeSize() + framePadding * 2;
                blitScaledTexture(
                        graphics,
                        relationship,
                        (int) Math.round(point.centerX() - frameSize / 2.0),
                        (int) Math.round(point.centerY() - frameSize / 2.0),
                        frameSize,
                        frameSize,
                        NODE_TEXTURE_SIZE,
                        NODE_TEXTURE_SIZE
                );
            }
            Identifier baseTexture = execution ? EXECUTION_TEXTURE
                    : occupant == null ? EMPTY_SEAT_TEXTURE
                    : relationship != null ? relationship : SEAT_TEXTURE;
            base.seat(graphics, baseTexture, x, y, layout.nodeSize());
            if (occupant != null) {
                List<DiagramMarker> markers = markers(view, occupant, interaction, hoveredPlayer);
                // The resolver picks the primary marker. The badge counts the rest, and it is
                // drawn only when there is a primary marker.
                DiagramMarker marker = PlayerDiagramMarkerResolver.primary(markers);
                if (marker != null) {
                    renderMarker(graphics, layout, point, marker);
                    if (markers.size() > 1) {
                        renderAdditionalMarkerCount(
                                graphics, layout, point, markers.size() - 1
                        );
                    }
                }
                base.face(graphics, minecraft, occupant, x, y, layout);
            }
        }
    }

    /**
     * Mirrors extract for a public match view. It has no interaction snapshot or archetypes, and
     * it builds its tooltip inline: name, alive or dead status, then each public marker's
     * description. The hover is read after drawing, from the lastFrame set above.
     */
    void extractPublic(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            PublicMatchView view,
            DiagramViewport viewport,
            int mouseX,
            int mouseY
    ) {
        DiagramLayout layout = layout(viewport, view.tableLayout());
        if (cachedModelView != view) {
            try (var timer = PerformanceTimer.start(
                    PerformanceStage.CLIENT_DIAGRAM_BUILD
            )) {
                cachedModel = PlayerDiagramModel.from(view);
            }
            cachedModelView = view;
        }
        var model = cachedModel;
        if (lastFrame == null || lastFrame.layout() != layout || lastFrame.model() != model) {
            lastFrame = new PlayerDiagramFrame(layout, model);
        }
        extractPublicNodes(
                graphics, minecraft, view, layout, layout.seats(), model.seats(), false
        );
        extractPublicNodes(
                graphics,
                minecraft,
                view,
                layout,
                layout.executionSlots(),
                model.executionSlots(),
                true
        );
        var hovered = playerAt(mouseX, mouseY);
        if (hovered != null) {
            var lines = new ArrayList<net.minecraft.network.chat.Component>();
            lines.add(net.minecraft.network.chat.Component.literal(hovered.player().name()));
            lines.add(net.minecraft.network.chat.Component.translatable(
                    hovered.player().alive()
                            ? "status.veiled.alive"
                            : "status.veiled.dead"
            ));
            for (var marker : publicMarkers(view, hovered.player().id())) {
                lines.add(DiagramMarkerText.description(marker));
            }
            graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
        }
    }

    /**
     * The public version of extractNodes: plain seat textures only. The first resolved marker is
     * used as the primary instead of asking the resolver to pick one.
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
        for (int index = 0; index < points.size(); index += 1) {
            DiagramPoint point = points.get(index);
            int x = left(point, layout.nodeSize());
            int y = top(point, layout.nodeSize());
            DiagramPlayer occupant = occupants.get(index);
            base.seat(
                    graphics,
                    execution ? EXECUTION_TEXTURE
                            : occupant == null ? EMPTY_SEAT_TEXTURE : SEAT_TEXTURE,
                    x,
                    y,
                    layout.nodeSize()
            );
            if (occupant != null) {
                List<DiagramMarker> markers =
                        publicMarkers(view, occupant.player().id());
                if (!markers.isEmpty()) {
                    renderMarker(graphics, layout, point, markers.getFirst());
                    if (markers.size() > 1) {
                        renderAdditionalMarkerCount(
                                graphics, layout, point, markers.size() - 1
                        );
                    }
                }
                base.face(graphics, minecraft, occupant, x, y, layout);
            }
        }
    }

    /**
     * The marker is 24 units scaled and centred on the node; at scale 0.75, that is round(18.0) =
     * 18 pixels. A preview marker whose type fades is tinted to alpha 0x80, about half opacity;
     * all others are fully opaque.
     */
    private static void renderMarker(
            GuiGraphicsExtractor graphics,
            DiagramLayout layout,
            DiagramPoint point,
            DiagramMarker marker
    ) {
        int markerSize = (int) Math.round(24.0 * layout.scale());
        int color = marker.preview() && marker.type().fadePreview()
                ? 0x80FFFFFF
                : 0xFFFFFFFF;
        blitScaledTexture(
                graphics,
                marker.type().texture(),
                (int) Math.round(point.centerX() - markerSize / 2.0),
                (int) Math.round(point.centerY() - markerSize / 2.0),
                markerSize,
                markerSize,
                MARKER_TEXTURE_SIZE,
                MARKER_TEXTURE_SIZE,
                color
        );
    }

    /**
     * Builds a player-to-archetype map from knowledge. It takes single-subject ROLE entries,
     * player-role pairs and grimoire entries, looking each role id up in the book state and
     * skipping any that are not found. ARCHETYPE entries carry the archetype name in roleId and
     * are stored directly. Later entries overwrite earlier ones for the same player.
     */
    private static Map<UUID, RoleArchetype> knownSeatArchetypes(PlayerGameView view) {
        Map<UUID, RoleArchetype> archetypes = new HashMap<>();
        for (KnowledgeView knowledge : view.knowledge()) {
            InformationValue value = knowledge.value();
            List<PlayerRoleValue> roles = switch (value.type()) {
                case ROLE -> knowledge.subject().players().size() == 1
                        ? List.of(new PlayerRoleValue(knowledge.subject().players().getFirst(), value.roleId()))
                        : List.of();
                case PLAYER_ROLE_PAIRS -> value.playerRoles();
                case GRIMOIRE -> value.grimoire().stream()
                        .map(entry -> new PlayerRoleValue(entry.player(), entry.roleId()))
                        .toList();
                default -> List.of();
            };
            for (PlayerRoleValue role : roles) {
                ClientBookReferenceState.role(role.roleId()).ifPresent(definition ->
                        archetypes.put(
                                role.player(), RoleArchetype.valueOf(definition.archetype())
                        )
                );
            }
            if (value.type() == InformationValueType.ARCHETYPE
                    && knowledge.subject().players().size() == 1) {
                archetypes.put(
                        knowledge.subject().players().getFirst(),
                        RoleArchetype.valueOf(value.roleId())
                );
            }
        }
        // Only BURDENER survives from knowledge. Self is then removed, so the player's own seat
        // reflects only ownRole and not what knowledge says about them.
        archetypes.entrySet().removeIf(
                entry -> entry.getValue() != RoleArchetype.BURDENER
        );
        archetypes.remove(view.selfId());
        if (view.ownRole() != null
                && RoleArchetype.BURDENER.name().equals(view.ownRole().archetype())) {
            archetypes.put(view.selfId(), RoleArchetype.BURDENER);
        }
        // Bad team members are added after the filter, so their archetypes are kept whatever they
        // are, and they override any knowledge entry.
        for (BadTeamMemberView member : view.badTeamMembers()) {
            archetypes.put(member.playerId(), member.archetype());
        }
        return archetypes;
    }

    /**
     * Returns null for an empty seat, an unknown player or a VILLAGER; the caller treats null as
     * "use the default texture".
     */
    private static Identifier knownSeatTexture(
            DiagramPlayer player,
            Map<UUID, RoleArchetype> knownArchetypes
    ) {
        if (player == null) {
            return null;
        }
        RoleArchetype archetype = knownArchetypes.get(player.player().id());
        if (archetype == null) {
            return null;
        }
        return switch (archetype) {
            case BURDENER -> BURDENER_TEXTURE;
            case INSTIGATOR -> THRONE_TEXTURE;
            case ACCOMPLICE -> BAD_SEAT_TEXTURE;
            case VILLAGER -> null;
        };
    }

    /**
     * The height keeps the 48:16 aspect ratio and is at least 1. Width 48 gives 16; width 30 gives
     * round(10.0) = 10; width 2 gives round(0.67) = 1. The arrow is centred horizontally. Its top
     * sits below centerY − radius by half a node plus a scaled gap of 4.
     */
    private static void extractClockwise(GuiGraphicsExtractor graphics, DiagramLayout layout) {
        int width = layout.clockwiseSize();
        int height = Math.max(
                1,
                (int) Math.round(
                        width * (double) CLOCKWISE_TEXTURE_HEIGHT / CLOCKWISE_TEXTURE_WIDTH
                )
        );
        blitScaledTexture(
                graphics,
                CLOCKWISE_TEXTURE,
                (int) Math.round(layout.centerX() - width / 2.0),
                (int) Math.round(
                        layout.centerY() - layout.radius()
                                + layout.nodeSize() / 2.0
                                + layout.scaledSize(4.0)
                ),
                width,
                height,
                CLOCKWISE_TEXTURE_WIDTH,
                CLOCKWISE_TEXTURE_HEIGHT
        );
    }

    /**
     * Same as the overload below, with an opaque white tint that leaves the texture colours
     * unchanged.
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
        blitScaledTexture(
                graphics,
                texture,
                x,
                y,
                width,
                height,
                sourceWidth,
                sourceHeight,
                0xFFFFFFFF
        );
    }

    /**
     * Samples from (0, 0) over the full source size and stretches the result to width × height;
     * color is an ARGB tint.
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
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                0.0F,
                0.0F,
                width,
                height,
                sourceWidth,
                sourceHeight,
                sourceWidth,
                sourceHeight,
                color
        );
    }
    /**
     * Builds the tooltip for the player under (x, y) in the last frame. The base lines come from
     * PlayerDiagramTooltip, followed by gray marker descriptions, then target hints and block
     * reasons while an interaction is active.
     */
    void extractTooltip(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            PlayerGameView view,
            DiagramInteractionSnapshot interaction,
            int x,
            int y
    ) {
        var hovered = playerAt(x, y);
        if (hovered == null) {
            return;
        }
        List<net.minecraft.network.chat.Component> lines =
                new ArrayList<>(PlayerDiagramTooltip.lines(view, hovered));
        // The hovered argument is the hovered player's own id, the same value extract stores for
        // that position, so the cached marker list can be reused.
        for (DiagramMarker marker : markers(view, hovered, interaction, hovered.player().id())) {
            lines.add(DiagramMarkerText.description(marker)
                    .copy()
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        // Target hints need the hovered player in view.players(); if no public entry has a
        // matching id, no hint or reason is added.
        if (interaction.active()) {
            PlayerPublicView publicPlayer = view.players().stream()
                    .filter(player -> player.id().equals(hovered.player().id()))
                    .findFirst()
                    .orElse(null);

            if (publicPlayer != null) {
                var eligibility = ClientTargetEligibility.evaluate(
                        view, interaction, publicPlayer
                );
                // The click hint appears only when the player is selectable and no submission is
                // pending. For PLAYER_LIST it offers removal when the player is already selected.
                if (eligibility.selectable() && !interaction.pendingSubmission()) {
                    net.minecraft.network.chat.Component hint = switch (
                            interaction.targetSpec().kind()) {
                        case PLAYER -> net.minecraft.network.chat.Component.translatable(
                                "tooltip.veiled.target.click_select"
                        );
                        case PLAYER_LIST -> net.minecraft.network.chat.Component.translatable(
                                interaction.selected(publicPlayer.id())
                                        ? "tooltip.veiled.target.click_remove"
                                        : "tooltip.veiled.target.click_select"
                        );
                        case ROLE, PLAYER_ROLE_GUESS -> net.minecraft.network.chat
                                .Component.translatable(
                                "tooltip.veiled.target.click_role"
                        );
                        case GUESS_LIST -> net.minecraft.network.chat.Component.translatable(
                                "tooltip.veiled.target.click_role"
                        );

                        case NONE, TEXT -> null;
                        case PLAYER_DIRECTION -> Component.translatable(
                                "tooltip.veiled.target.click_select"
                        );
                    };

                    if (hint != null) {
                        lines.add(hint.copy().withStyle(
                                net.minecraft.ChatFormatting.GRAY
                        ));
                    }
                }
                // The block reason is shown even while a submission is pending, because it sits
                // outside the selectable check.
                net.minecraft.network.chat.Component reason = switch (
                        eligibility.block()) {
                    case NONE -> null;
                    case SELF_NOT_ALLOWED -> net.minecraft.network.chat.Component
                            .translatable(
                                    "tooltip.veiled.target.self_not_allowed"
                            );
                    case PUBLICLY_DEAD -> net.minecraft.network.chat.Component
                            .translatable(
                                    "tooltip.veiled.target.must_be_living"
                            );
                    case PUBLICLY_ALIVE -> net.minecraft.network.chat.Component
                            .translatable(
                                    "tooltip.veiled.target.must_be_dead"
                            );
                    // The message uses the reason key of the first exclusion naming this player,
                    // or the generic excluded key if none does.
                    case EXCLUDED -> net.minecraft.network.chat.Component.translatable(
                            interaction.targetSpec().exclusions().stream()
                                    .filter(exclusion -> exclusion.player().equals(
                                            publicPlayer.id()
                                    ))
                                    .map(TargetExclusion::reasonTranslationKey)
                                    .findFirst()
                                    .orElse("tooltip.veiled.target.excluded")
                    );
                    case ALREADY_ON_EXECUTION_BOARD -> net.minecraft.network.chat
                            .Component.translatable(
                                    "tooltip.veiled.target.already_on_board"
                            );
                    case NOMINATION_RULE_BLOCKED -> net.minecraft.network.chat
                            .Component.translatable(
                                    "tooltip.veiled.target.cannot_nominate_now"
                            );
                };

                if (reason != null) {
                    lines.add(reason);
                }
            }
        }

        graphics.setComponentTooltipForNextFrame(minecraft.font, lines, x, y);
    }

    /**
     * Draws a "+N" badge whose top-left corner is at the node's top-right corner. Its width is the
     * text width plus 4 and its height is the font line height plus 3, on a dark background with
     * alpha 0xE0. For 3 markers it reads "+2".
     */
    private static void renderAdditionalMarkerCount(
            GuiGraphicsExtractor graphics,
            DiagramLayout layout,
            DiagramPoint point,
            int count
    ) {
        Font font = Minecraft.getInstance().font;
        String label = "+" + count;

        int badgeLeft = (int) Math.round(point.centerX() + layout.nodeSize() / 2.0);
        int badgeTop = (int) Math.round(point.centerY() - layout.nodeSize() / 2.0);

        int paddingX = 2;
        int paddingY = 2;

        int badgeWidth = font.width(label) + paddingX * 2;
        int badgeHeight = font.lineHeight + 3;

        graphics.fill(
                badgeLeft,
                badgeTop,
                badgeLeft + badgeWidth,
                badgeTop + badgeHeight,
                0xE0202020
        );

        graphics.text(
                font,
                Component.literal(label),
                badgeLeft + paddingX,
                badgeTop + paddingY,
                0xFFFFFFFF,
                false
        );
    }

    /**
     * Returns the occupant whose node centre is nearest the point within half of hitSize, or null.
     * Squared distances avoid a square root. Execution slots are checked first, and the strict
     * less-than keeps the earlier match on ties, so a slot wins over an equally close seat. With
     * hitSize 20 the limit is 10² = 100, so an offset of (6, 8), at exactly 100, still hits.
     */
    DiagramPlayer playerAt(double x, double y) {
        if (lastFrame == null) {
            return null;
        }
        DiagramLayout layout = lastFrame.layout();
        PlayerDiagramModel model = lastFrame.model();
        DiagramPlayer best = null;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        double hitRadius = layout.hitSize() / 2.0;
        double maxDistanceSquared = hitRadius * hitRadius;
        for (Map.Entry<Integer, DiagramPlayer> entry : model.executionSlots().entrySet()) {
            int index = entry.getKey();
            // Model indices outside the layout's point list are skipped, so a model with more
            // occupants than points cannot index past the end.
            if (index < 0 || index >= layout.executionSlots().size()) {
                continue;
            }
            double distance = distanceSquared(layout.executionSlots().get(index), x, y);
            if (distance <= maxDistanceSquared && distance < bestDistanceSquared) {
                best = entry.getValue();
                bestDistanceSquared = distance;
            }
        }
        for (Map.Entry<Integer, DiagramPlayer> entry : model.seats().entrySet()) {
            int index = entry.getKey();
            if (index < 0 || index >= layout.seats().size()) {
                continue;
            }
            double distance = distanceSquared(layout.seats().get(index), x, y);
            if (distance <= maxDistanceSquared && distance < bestDistanceSquared) {
                best = entry.getValue();
                bestDistanceSquared = distance;
            }
        }
        return best;
    }

    private static double distanceSquared(DiagramPoint point, double x, double y) {
        double dx = x - point.centerX();
        double dy = y - point.centerY();
        return dx * dx + dy * dy;
    }

    /**
     * Converts a centre to a top-left corner, rounded to the nearest pixel; top does the same
     * vertically.
     */
    private static int left(DiagramPoint point, int size) {
        return (int) Math.round(point.centerX() - size / 2.0);
    }

    private static int top(DiagramPoint point, int size) {
        return (int) Math.round(point.centerY() - size / 2.0);
    }
}
