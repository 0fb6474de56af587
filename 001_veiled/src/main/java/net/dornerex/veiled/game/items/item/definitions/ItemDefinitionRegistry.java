/*
 * Builds one fixed catalogue of item definitions and serves lookups by kind, by full id and in
 * registration order. The private constructor registers each entry through add, addLens or
 * register. These derive the use display, popup and shop product id from the kind and short id,
 * and reject duplicate ids. The constructor then freezes both indexes into unmodifiable
 * collections. The one instance is built lazily by the Standard holder on the first call to
 * standard(), which the item constructors below make whenever they check a definition id.
 */
package net.dornerex.veiled.game.items.item.definitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.popup.PopupCellDefinition;
import net.dornerex.veiled.game.items.item.popup.PopupDefinition;

public final class ItemDefinitionRegistry {

    public enum UsePresentation { NONE, STACK_COUNT, DAMAGE }
    public enum Interaction { POPUP, CAMERA, DOCUMENT, SEAL, PLACE, TOOL, INVESTIGATE, REFERENCE }

    /**
     * Static description of one item type. The compact constructor throws NullPointerException for
     * a null presentation or scope. It throws IllegalArgumentException for a blank id, a missing
     * kind or negative initial uses, and, for LENS only, for a minimum focal length below 1 or a
     * maximum below the minimum. Non-lens kinds pass 0 for both focal lengths.
     */
    public record ItemDefinition(
            String id, ItemKind kind, int initialUses, UsePresentation usePresentation,
            Set<Interaction> interactions, ItemContainerService.ContainerDefinition container,
            boolean droppable, String shopProductId, int minimumFocalLengthMm,
            int maximumFocalLengthMm, PopupDefinition popup, ItemUsageScope scope) {
        public ItemDefinition {
            Objects.requireNonNull(usePresentation);
            Objects.requireNonNull(scope);
            if (id == null || id.isBlank() || kind == null || initialUses < 0) {
                throw new IllegalArgumentException("Invalid item definition");
            }
            // Set.copyOf makes the interactions unmodifiable and throws on a null set or a null
            // element.
            interactions = Set.copyOf(interactions);
            if (kind == ItemKind.LENS && (minimumFocalLengthMm < 1 || maximumFocalLengthMm < minimumFocalLengthMm)) {
                throw new IllegalArgumentException("Invalid lens focal range");
            }
        }
    }

    /**
     * The JVM initializes this holder, and so builds the registry, once and only when standard()
     * is first called.
     */
    private static final class Standard {
        private static final ItemDefinitionRegistry INSTANCE = new ItemDefinitionRegistry();
    }

    public static ItemDefinitionRegistry standard() { return Standard.INSTANCE; }

    /**
     * Each per-kind list keeps registration order, which decides what require(kind) returns.
     */
    private final Map<ItemKind, List<ItemDefinition>> byKind;
    private final Map<String, ItemDefinition> byId;
    /**
     * Every definition in the order it was registered, starting with the grimoire.
     */
    private final List<ItemDefinition> orderedDefinitions;

    private ItemDefinitionRegistry() {
        ItemContainerService containers = new ItemContainerService();
        Map<ItemKind, List<ItemDefinition>> kinds = new EnumMap<>(ItemKind.class);
        Map<String, ItemDefinition> ids = new LinkedHashMap<>();
        // The grimoire is built directly because it departs from add's defaults: no container, no
        // popup, not droppable, and observer-reference scope.
        register(kinds, ids, new ItemDefinition("veiled:grimoire", ItemKind.GRIMOIRE,
                0, UsePresentation.NONE, Set.of(Interaction.REFERENCE), null, false, null, 0, 0, null,
                ItemUsageScope.OBSERVER_REFERENCE));
        // Arguments after the kind: initial uses, interactions, container source, droppable, and
        // whether the short id doubles as the shop product id.
        add(kinds, ids, "notebook", ItemKind.NOTEBOOK, 0, Set.of(Interaction.DOCUMENT, Interaction.POPUP), containers, true, true);
        add(kinds, ids, "torn_page", ItemKind.TORN_PAGE, 0, Set.of(Interaction.SEAL, Interaction.POPUP), containers, true, false);
        add(kinds, ids, "seal", ItemKind.SEAL, 0, Set.of(Interaction.POPUP), containers, true, true);
        add(kinds, ids, "letter", ItemKind.LETTER, 0, Set.of(Interaction.DOCUMENT, Interaction.POPUP), containers, true, false);
        add(kinds, ids, "contract", ItemKind.CONTRACT, 0, Set.of(Interaction.DOCUMENT, Interaction.POPUP), containers, true, false);
        add(kinds, ids, "last_will", ItemKind.LAST_WILL, 0, Set.of(Interaction.DOCUMENT, Interaction.POPUP), containers, true, false);
        add(kinds, ids, "document_folder", ItemKind.DOCUMENT_FOLDER, 0, Set.of(Interaction.POPUP), containers, true, true);
        add(kinds, ids, "camera", ItemKind.CAMERA, 0, Set.of(Interaction.CAMERA, Interaction.POPUP), containers, true, true);
        add(kinds, ids, "camera_case", ItemKind.CAMERA_CASE, 0, Set.of(Interaction.POPUP), containers, true, true);
        add(kinds, ids, "film_bw", ItemKind.FILM_BW, 20, Set.of(Interaction.POPUP), containers, true, true);
        add(kinds, ids, "film_color", ItemKind.FILM_COLOR, 20, Set.of(Interaction.POPUP), containers, true, true);
        // Lens order matters: require(LENS) returns lens_standard because it is registered first.
        addLens(kinds, ids, containers, "lens_standard", 28, 50, false);
        addLens(kinds, ids, containers, "lens_telephoto", 50, 100, true);
        addLens(kinds, ids, containers, "lens_long", 100, 200, true);
        add(kinds, ids, "flashbulb", ItemKind.FLASHBULB, 0, Set.of(Interaction.POPUP), containers, true, true);
        add(kinds, ids, "cassette", ItemKind.CASSETTE, 0, Set.of(), containers, true, false);
        add(kinds, ids, "photograph", ItemKind.PHOTOGRAPH, 0, Set.of(Interaction.DOCUMENT), containers, true, false);
        add(kinds, ids, "crowbar", ItemKind.CROWBAR, 5, Set.of(Interaction.TOOL), containers, true, true);
        add(kinds, ids, "lockpick", ItemKind.LOCKPICK, 10, Set.of(Interaction.TOOL), containers, true, true);
        add(kinds, ids, "fingerprint_powder", ItemKind.FINGERPRINT_POWDER, 1, Set.of(Interaction.INVESTIGATE), containers, true, true);
        add(kinds, ids, "lantern", ItemKind.LANTERN, 0, Set.of(Interaction.PLACE, Interaction.POPUP), containers, true, true);
        // The LinkedHashMap values keep registration order, and each per-kind list is copied, so
        // neither index can change after construction.
        orderedDefinitions = List.copyOf(ids.values());
        Map<ItemKind, List<ItemDefinition>> immutableKinds = new EnumMap<>(ItemKind.class);
        kinds.forEach((kind, definitions) -> immutableKinds.put(kind, List.copyOf(definitions)));
        byKind = Map.copyOf(immutableKinds);
        byId = Map.copyOf(ids);
    }

    /**
     * Returns the first definition registered for the kind and throws IllegalArgumentException if
     * there is none.
     */
    public ItemDefinition require(ItemKind kind) {
        List<ItemDefinition> definitions = byKind.get(kind);
        if (definitions == null || definitions.isEmpty()) {
            throw new IllegalArgumentException("No item definition for " + kind);
        }
        return definitions.getFirst();
    }

    /**
     * Exact lookup by full id such as veiled:crowbar; an unknown id throws instead of returning
     * null.
     */
    public ItemDefinition require(String id) {
        ItemDefinition definition = byId.get(id);
        if (definition == null) throw new IllegalArgumentException("Unknown item definition: " + id);
        return definition;
    }

    public List<ItemDefinition> all() {
        return orderedDefinitions;
    }

    /**
     * Builds a standard definition. The id gets the veiled: prefix, the use display and popup come
     * from the kind, the container comes from the shared service, and the scope is MATCH_ITEM. For
     * example, crowbar with 5 uses becomes veiled:crowbar with DAMAGE display, shop product
     * crowbar and no popup.
     */
    private static void add(Map<ItemKind, List<ItemDefinition>> byKind, Map<String, ItemDefinition> byId,
                            String id,
            ItemKind kind, int uses, Set<Interaction> interactions, ItemContainerService containers,
            boolean droppable, boolean shopProduct) {
        ItemContainerService.ContainerDefinition container = containers.definition(kind);
        register(byKind, byId, new ItemDefinition("veiled:" + id, kind, uses, usePresentation(kind),
                interactions, container, droppable, shopProduct ? id : null, 0, 0,
                popup("veiled:" + id, kind, container), ItemUsageScope.MATCH_ITEM));
    }

    /**
     * Checks the focal range first, then registers a droppable, POPUP-only lens. The shop product
     * id drops the lens_ prefix, so lens_telephoto sells as telephoto and lens_standard has none.
     */
    private static void addLens(Map<ItemKind, List<ItemDefinition>> byKind,
                                Map<String, ItemDefinition> byId,
            ItemContainerService containers, String id, int min, int max, boolean shopProduct) {
        if (min < 1 || max < min) {
            throw new IllegalArgumentException("Invalid lens focal range");
        }
        ItemContainerService.ContainerDefinition container = containers.definition(ItemKind.LENS);
        register(byKind, byId, new ItemDefinition("veiled:" + id, ItemKind.LENS, 0,
                usePresentation(ItemKind.LENS), Set.of(Interaction.POPUP), container, true,
                shopProduct ? id.substring("lens_".length()) : null, min, max,
                popup("veiled:" + id, ItemKind.LENS, container), ItemUsageScope.MATCH_ITEM));
    }

    /**
     * Both films show a stack count, crowbar and lockpick show damage, and every other kind shows
     * nothing.
     */
    private static UsePresentation usePresentation(ItemKind kind) {
        return switch (kind) {
            case FILM_BW, FILM_COLOR -> UsePresentation.STACK_COUNT;
            case CROWBAR, LOCKPICK -> UsePresentation.DAMAGE;
            default -> UsePresentation.NONE;
        };
    }

    /**
     * putIfAbsent detects a duplicate id and keeps the first definition. Because this check comes
     * first, a rejected duplicate never reaches its kind list.
     */
    private static void register(Map<ItemKind, List<ItemDefinition>> byKind,
                                 Map<String, ItemDefinition> byId,
                                 ItemDefinition definition) {
        if (byId.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException("Duplicate item definition: " + definition.id());
        }
        byKind.computeIfAbsent(definition.kind(), ignored -> new ArrayList<>()).add(definition);
    }

    /**
     * Only the kinds listed here get a popup; any other kind gets null.
     */
    private static PopupDefinition popup(String id, ItemKind kind, ItemContainerService.ContainerDefinition container) {
        return switch (kind) {
            case NOTEBOOK -> actionPopup(id, "open_notebook");
            case DOCUMENT_FOLDER, CAMERA, CAMERA_CASE -> storagePopup(id, container);
            case TORN_PAGE -> actionPopup(id, "read_document", "make_letter", "make_contract", "make_will");
            case LETTER -> actionPopup(id, "read_document", "send_letter");
            case CONTRACT -> actionPopup(id, "read_document", "sign_contract");
            case LAST_WILL -> actionPopup(id, "read_document", "register_will");
            case FINGERPRINT_POWDER -> actionPopup(id, "inspect_item");
            default -> null;
        };
    }

    /**
     * Adds one storage cell per container slot, capped at six, so slots past the sixth get no
     * cell. The cast widens each cell so toList yields a List<PopupCellDefinition>.
     */
    private static PopupDefinition storagePopup(String id, ItemContainerService.ContainerDefinition container) {
        return new PopupDefinition(id, container.slots().stream().limit(6)
                .map(slot -> (PopupCellDefinition)new PopupCellDefinition.Storage(slot.index(), slot.category()))
                .toList());
    }

    /**
     * Each action id becomes an Action cell, in argument order; a torn page therefore gets four
     * cells.
     */
    private static PopupDefinition actionPopup(String id, String... actionIds) {
        return new PopupDefinition(id, Arrays.stream(actionIds).<PopupCellDefinition>map(PopupCellDefinition.Action::new).toList());
    }
}
