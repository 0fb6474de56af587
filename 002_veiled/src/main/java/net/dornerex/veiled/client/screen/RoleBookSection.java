/*
 * Lists the book's chapters, a terminology chapter and one per archetype, and builds each
 * chapter's entries in display order. Every chapter starts with an intro entry. Terminology then
 * lists its groups, each a header entry followed by its terms sorted by translated name. Every
 * other chapter lists that archetype's roles, sorted the same way.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.text.GameTerm;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

enum RoleBookSection {
    /**
     * Every constant but TERMINOLOGY is matched by its exact name against role archetype strings,
     * and is also used lowercased in translation keys.
     */
    TERMINOLOGY, VILLAGER, BURDENER, NEUTRAL, ACCOMPLICE, INSTIGATOR;

    /**
     * The id prefix tells the kind: "section:", "header:" and "term:" ids, or a bare role id. The
     * description holds a translation key, and role is null except on role entries.
     */
    record Entry(String id, Component title, String description, RolePublicView role, boolean sectionHeader) {
        Entry(String id, Component title, String description, RolePublicView role) {
            this(id, title, description, role, false);
        }
    }

    /**
     * The order of the constants fixes the order of the group headers, while the terms within each
     * group are sorted when entries are built.
     */
    private enum TermGroup {
        TEAMS_AND_ROLES("teams_and_roles", GameTerm.GOOD, GameTerm.EVIL, GameTerm.NEUTRAL, GameTerm.VILLAGER,
                GameTerm.BURDENER, GameTerm.ACCOMPLICE, GameTerm.INSTIGATOR),
        MATCH_STATE_AND_IDENTITY("match_state_and_identity", GameTerm.COUNTS, GameTerm.MAY, GameTerm.REGISTRATION,
                GameTerm.TRUE_IDENTITY, GameTerm.GOOD_VICTORY, GameTerm.EVIL_VICTORY, GameTerm.IN_PLAY,
                GameTerm.NEIGHBOUR, GameTerm.ALIVE_NEIGHBOUR, GameTerm.LIVING, GameTerm.DEAD, GameTerm.SUCCESSION,
                GameTerm.RETURN_TO_LIFE, GameTerm.APPARENT_ROLE, GameTerm.POSSIBLE_ROLE, GameTerm.ROLE_STATE,
                GameTerm.SAFE_CLAIM),
        VOTING_AND_NOMINATIONS("voting_and_nominations", GameTerm.BASE_VOTE, GameTerm.VALID_YES_VOTE,
                GameTerm.PASSING_THRESHOLD, GameTerm.EFFECTIVE_VOTE, GameTerm.NOMINATION, GameTerm.NOMINATOR,
                GameTerm.NOMINEE, GameTerm.PASS),
        EXECUTION("execution", GameTerm.PLACEMENT_SCORE, GameTerm.QUALIFY_FOR_EXECUTION_BOARD,
                GameTerm.EXECUTION_BOARD, GameTerm.EXECUTION),
        ABILITIES_AND_INFORMATION("abilities_and_information", GameTerm.UNRELIABLE_INFORMATION, GameTerm.GRIMOIRE,
                GameTerm.DUD_ABILITY, GameTerm.ACTIVE_NIGHT_ABILITY, GameTerm.LINEAGE, GameTerm.TINKERER_CHANCE,
                GameTerm.TINKERER_ANY_TIME),
        NIGHT_ACTIONS_AND_EFFECTS("night_actions_and_effects", GameTerm.UNSTOPPABLE, GameTerm.SAFE, GameTerm.POISONED,
                GameTerm.PROTECTION, GameTerm.NIGHT_KILL, GameTerm.EVIL_NIGHT_KILL, GameTerm.INSTIGATOR_NIGHT_KILL,
                GameTerm.REDIRECTION);

        private final String key;
        private final List<GameTerm> terms;

        TermGroup(String key, GameTerm... terms) {
            this.key = key;
            this.terms = List.of(terms);
        }
    }

    String key() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the translation
        // keys stay stable.
        return name().toLowerCase(Locale.ROOT);
    }

    Component title() {
        return Component.translatable(this == TERMINOLOGY ? "role_book.veiled.terminology" : "archetype.veiled." + key());
    }

    List<Entry> entries(BookReferenceView view) {
        ArrayList<Entry> entries = new ArrayList<>();
        // The intro's color depends on the chapter: dark purple for terminology, dark gray for
        // neutral, and otherwise the archetype's own color. Its description key is
        // "role_book.veiled.section." plus the key.
        entries.add(new Entry("section:" + key(), Component.translatable(this == TERMINOLOGY ? "role_book.veiled.about" : "role_book.veiled.archetype").withStyle(this == TERMINOLOGY ? ChatFormatting.DARK_PURPLE : this == NEUTRAL ? ChatFormatting.DARK_GRAY : VeiledRoleText.archetypeColor(name())), "role_book.veiled.section." + key(), null));
        if (this == TERMINOLOGY) {
            // Terms are sorted by their translated names, so the order within a group follows the
            // client language.
            Comparator<GameTerm> termComparator = Comparator.comparing(term -> Component.translatable(term.nameTranslationKey()).getString(), String.CASE_INSENSITIVE_ORDER);
            for (TermGroup group : TermGroup.values()) {
                // Only group headers pass true for sectionHeader, which gives them header styling
                // and the keep-with-next rule in the list.
                entries.add(new Entry("header:" + group.key, Component.translatable("role_book.veiled.terms." + group.key), null, null, true));
                group.terms.stream().sorted(termComparator).forEach(term -> entries.add(new Entry("term:" + term.id(), RoleBookTermStyle.style(term, Component.translatable(term.nameTranslationKey())), term.descriptionTranslationKey(), null)));
            }
        } else {
            // Uses the same filter and sort as RoleBookRoleList.roles, so the chapter order
            // matches that list.
            view.roles().stream().filter(role -> role.archetype().equals(name())).sorted(Comparator.comparing(role -> Component.translatable(role.name()).getString(), String.CASE_INSENSITIVE_ORDER)).forEach(role -> entries.add(new Entry(role.id(), VeiledRoleText.roleName(role), null, role)));
        }
        return List.copyOf(entries);
    }
}
