/*
 * Keeps two static maps: one from ability or decision id to presentation, and one from
 * presentation id to presentation. Registration checks the id pattern and rejects any mapping that
 * conflicts with an existing entry, while an identical repeat is accepted. Lookups fall back to
 * the generic presentation for unknown ids. Both maps are plain HashMaps shared by the whole
 * process.
 */
package net.dornerex.veiled.game.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.game.ability.AbilityRegistry;

public final class ActionPresentationRegistry {
    public static final String GENERIC = "generic";
    public static final String KILL = "kill";
    public static final String PROTECT = "protect";
    public static final String POISON = "poison";
    public static final String CURSE = "curse";
    public static final String INVESTIGATE = "investigate";
    public static final String GUESS = "guess";
    public static final String PICK_MASTER = "pick_master";
    public static final String NOMINATION_CANDIDATE = "nomination_candidate";
    public static final String MOONCHILD_CHOICE = "moonchild_choice";
    public static final String KLUTZ_CHOICE = "klutz_choice";
    private static final ActionPresentation GENERIC_PRESENTATION = new ActionPresentation(GENERIC);
    private static final Map<String, ActionPresentation> BY_ABILITY = new HashMap<>();
    private static final Map<String, ActionPresentation> BY_ID = new HashMap<>();
    private ActionPresentationRegistry() {
    }
    public static void register(String abilityId, String presentationId) {
        register(abilityId, new ActionPresentation(presentationId));
    }

    public static void register(String abilityId, ActionPresentation presentation) {
        // The result is discarded; the lookup runs before either map is touched, so
        // AbilityRegistry's handling of the id applies first.
        AbilityRegistry.get(abilityId);
        registerPresentation(abilityId, presentation);
    }

    /**
     * Skips the AbilityRegistry lookup, so decisionId need not be a registered ability.
     */
    public static void registerCollective(String decisionId, String presentationId) {
        registerPresentation(decisionId, new ActionPresentation(presentationId));
    }

    private static void registerPresentation(String abilityId, ActionPresentation presentation) {
        Objects.requireNonNull(abilityId, "abilityId");
        Objects.requireNonNull(presentation, "presentation");
        // Allows only lowercase letters, digits, underscore, dot, slash and hyphen, with at least
        // one character.
        if (!presentation.id().matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid action presentation ID: " + presentation.id());
        }
        var existing = BY_ID.get(presentation.id());
        // Records compare by both id and sentence key, so one id registered with two different
        // keys counts as a conflict.
        if (existing != null && !existing.equals(presentation)) {
            throw new IllegalStateException("Conflicting action presentation " + presentation.id());
        }
        // putIfAbsent keeps the first entry: re-registering the same pair does nothing, and a
        // different pair throws without inserting anything. A failed registration therefore
        // changes neither map.
        var previous = BY_ABILITY.putIfAbsent(abilityId, presentation);
        if (previous != null && !previous.equals(presentation)) {
            throw new IllegalStateException("Ability " + abilityId + " already has presentation " + previous.id());
        }
        BY_ID.putIfAbsent(presentation.id(), presentation);
    }

    public static ActionPresentation forAbility(String abilityId) {
        // Unregistered ids get GENERIC_PRESENTATION rather than null.
        return BY_ABILITY.getOrDefault(abilityId, GENERIC_PRESENTATION);
    }

    public static String presentationIdForAbility(String abilityId) {
        return forAbility(abilityId).id();
    }

    public static ActionPresentation byId(String id) {
        return BY_ID.getOrDefault(id, GENERIC_PRESENTATION);
    }
}
