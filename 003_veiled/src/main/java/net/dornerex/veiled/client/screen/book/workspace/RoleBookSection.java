/*
 * Names the role book's chapters and builds each chapter's full catalogue of rows. The declaration
 * order is the ordinal order that the marker renderer uses to place the markers. entries always
 * starts with an intro row for the chapter. For TERMINOLOGY it then lists the glossary terms under
 * a heading per TermGroup. Every other chapter lists the roles whose displayed archetype matches
 * its name.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Role-book chapter and its complete interactive catalogue. */
enum RoleBookSection {
    /**
     * The order matters: ordinals 0-2 get markers on the left page and 3-5 on the right; names
     * other than TERMINOLOGY are also matched against archetype strings and used in translation
     * keys.
     */
    TERMINOLOGY,
    VILLAGER,
    BURDENER,
    NEUTRAL,
    ACCOMPLICE,
    INSTIGATOR;

    /** A catalogue row; role rows carry their public view, headings do not. */
    record Entry(String id, Component title, String description, RolePublicView role, boolean sectionHeader) {
        /**
         * Rows built with this constructor are never headings.
         */
        Entry(final String id, final Component title, final String description, final RolePublicView role) {
            this(id, title, description, role, false);
        }
    }

    /**
     * Fixed glossary buckets; their declaration order is the order of the headings, and key forms
     * both the heading id and its translation key.
     */
    private enum TermGroup {

        TEAMS_AND_ROLES("teams_and_roles",
            GameTerm.GOOD,
            GameTerm.EVIL,
            GameTerm.NEUTRAL,
            GameTerm.VILLAGER,
            GameTerm.BURDENER,
            GameTerm.ACCOMPLICE,
            GameTerm.INSTIGATOR),
        MATCH_STATE_AND_IDENTITY("match_state_and_identity",
            GameTerm.COUNTS,
            GameTerm.MAY,
            GameTerm.REGISTRATION,
            GameTerm.TRUE_IDENTITY,
            GameTerm.GOOD_VICTORY,
            GameTerm.EVIL_VICTORY,
            GameTerm.IN_PLAY,
            GameTerm.NEIGHBOUR,
            GameTerm.ALIVE_NEIGHBOUR,
            GameTerm.LIVING,
            GameTerm.DEAD,
            GameTerm.SUCCESSION,
            GameTerm.RETURN_TO_LIFE,
            GameTerm.APPARENT_ROLE,
            GameTerm.POSSIBLE_ROLE,
            GameTerm.ROLE_STATE,
            GameTerm.SAFE_CLAIM,
            GameTerm.UNINTERRUPTED_LIFE,
            GameTerm.PUBLICLY_ALIVE),
        VOTING_AND_NOMINATIONS("voting_and_nominations",
            GameTerm.BASE_VOTE,
            GameTerm.VALID_YES_VOTE,
            GameTerm.PASSING_THRESHOLD,
            GameTerm.EFFECTIVE_VOTE,
            GameTerm.NOMINATION,
            GameTerm.NOMINATOR,
            GameTerm.NOMINEE,
            GameTerm.PASS),
        EXECUTION("execution",
            GameTerm.PLACEMENT_SCORE,
            GameTerm.QUALIFY_FOR_EXECUTION_BOARD,
            GameTerm.EXECUTION_BOARD,
            GameTerm.EXECUTION),
        ABILITIES_AND_INFORMATION("abilities_and_information",
            GameTerm.UNRELIABLE_INFORMATION,
            GameTerm.GRIMOIRE,
            GameTerm.DUD_ABILITY,
            GameTerm.ACTIVE_NIGHT_ABILITY,
            GameTerm.LINEAGE,
            GameTerm.TINKERER_CHANCE,
            GameTerm.TINKERER_ANY_TIME,
            GameTerm.ABILITY_MUTATION),
        NIGHT_ACTIONS_AND_EFFECTS("night_actions_and_effects",
            GameTerm.UNSTOPPABLE,
            GameTerm.SAFE,
            GameTerm.POISONED,
            GameTerm.PROTECTION,
            GameTerm.NIGHT_KILL,
            GameTerm.EVIL_NIGHT_KILL,
            GameTerm.INSTIGATOR_NIGHT_KILL,
            GameTerm.REDIRECTION,
            GameTerm.LOCKED_ACTION,
            GameTerm.LIVING_AT_RESOLUTION,
            GameTerm.ATTACK_RECEPTION,
            GameTerm.TARGET_CHANGE,
            GameTerm.DEVOURED);

        private final String key;
        private final List<GameTerm> terms;

        TermGroup(final String key, final GameTerm... terms) {
            this.key = key;
            this.terms = List.of(terms);
        }
    }

    /**
     * BURDENER gives "burdener", which is used in ids and translation keys.
     */
    String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Every chapter but TERMINOLOGY reuses the archetype's translation key for its title.
     */
    Component title() {
        return Component.translatable(this == TERMINOLOGY
            ? "role_book.veiled.terminology"
            : "archetype.veiled." + key());
    }

    List<Entry> entries(final BookReferenceView view) {
        final ArrayList<Entry> result = new ArrayList<>();
        // The intro row has an id of "section:<key>", no role, and is not a heading, so the role
        // list styles it as a selectable title row; its colour is purple for terminology, dark
        // gray for neutral, and otherwise the archetype's colour.
        result.add(new Entry(
            "section:" + key(),
            Component.translatable(this == TERMINOLOGY
                ? "role_book.veiled.about"
                : "role_book.veiled.archetype").withStyle(this == TERMINOLOGY
                ? ChatFormatting.DARK_PURPLE
                : this == NEUTRAL ? ChatFormatting.DARK_GRAY : VeiledRoleText.archetypeColor(name())),
            "role_book.veiled.section." + key(),
            null));
        if (this == TERMINOLOGY) {
            // Sorts the terms inside each group by their translated name; the groups themselves
            // stay in declaration order.
            final Comparator<GameTerm> ordering =
                Comparator.comparing(term -> Component.translatable(term.nameTranslationKey()).getString(),
                    String.CASE_INSENSITIVE_ORDER);
            for (final TermGroup group : TermGroup.values()) {
                // Each heading has an id of "header:<group key>" and is flagged as a section
                // header, so pagination keeps it together with the first term after it.
                result.add(new Entry("header:" + group.key,
                    Component.translatable("role_book.veiled.terms." + group.key), null, null, true));
                group.terms.stream()
                    .sorted(ordering)
                    .forEach(term -> result.add(new Entry(
                        "term:" + term.id(),
                        RoleBookTermStyle.style(term, Component.translatable(term.nameTranslationKey())),
                        term.descriptionTranslationKey(),
                        null)));
            }
        } else {
            // Roles are matched by their displayed archetype and sorted case-insensitively by
            // translated name.
            view.roles().stream()
                .filter(role -> VeiledRoleText.displayArchetype(role).equals(name()))
                .sorted(Comparator.comparing(role -> Component.translatable(role.name()).getString(),
                    String.CASE_INSENSITIVE_ORDER))
                .forEach(role -> result.add(new Entry(
                    role.id(), VeiledRoleText.roleName(role), null, role)));
        }
        // The returned catalogue is an unmodifiable copy.
        return List.copyOf(result);
    }
}
