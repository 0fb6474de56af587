/*
 * Turns knowledge entries into translated Book sentences by looking up a layout keyed by the
 * entry's source string. The static block fills the table with one layout per known source. render
 * picks the layout, or otherwise falls back to KnowledgeTextFormatter.formatValue, which shows the
 * raw value by its type. Layouts receive a KnowledgeTextContext, so the same text can name players
 * and roles from a live game or from a recap.
 */
package net.dornerex.veiled.client.screen.book.reference;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.dornerex.veiled.game.history.meeting.VoteAuditResult;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.presentation.text.InformationText;
import net.minecraft.network.chat.Component;

/** Table of knowledge layouts keyed by information source; unknown sources fall back to the raw value. */
public final class KnowledgePresentations {
    /**
     * Shared mutable table; register may add or replace entries after class initialisation, and
     * the latest registration for a source wins.
     */
    private static final Map<String, BiFunction<KnowledgeTextContext, KnowledgeView, Component>> PRESENTATIONS = new HashMap<>();

    static {
        // The text value is parsed case-insensitively into a VoteAuditResult, so a value naming no
        // constant throws IllegalArgumentException. The stored round is shown one higher (round 0
        // as 1), and the subject must hold at least one player because getFirst throws on an empty
        // list.
        register("auditor_info", (game, entry) -> Component.translatable("knowledge.veiled.auditor."
                + VoteAuditResult.valueOf(entry.value().textValue().toUpperCase(Locale.ROOT)).name().toLowerCase(Locale.ROOT),
                entry.round() + 1, KnowledgeTextFormatter.player(game, entry.subject().players().getFirst())));
        register("apothecary_info", (game, entry) -> Component.translatable("knowledge.veiled.apothecary."
                + (entry.value().booleanValue() ? "yes" : "no"), entry.round() + 1,
                KnowledgeTextFormatter.player(game, entry.subject().players().getFirst())));
        register("bellkeeper_info", (game, entry) -> Component.translatable("knowledge.veiled.bellkeeper."
                + (entry.value().booleanValue() ? "yes" : "no")));
        // An empty value list selects the ".none" key; the joined list is still passed as an
        // argument, as an empty component.
        register("infiltrator_info", (game, entry) -> Component.translatable("knowledge.veiled.infiltrator"
                + (entry.value().players().isEmpty() ? ".none" : ""), entry.round() + 1,
                KnowledgeTextFormatter.player(game, entry.subject().players().getFirst()),
                playerList(game, entry.value().players())));
        register("steward_info", (game, entry) -> Component.translatable("knowledge.veiled.steward",
                KnowledgeTextFormatter.player(game, entry.value().player())));
        register("nightwatchman_info", (game, entry) -> Component.translatable("knowledge.veiled.nightwatchman",
                KnowledgeTextFormatter.player(game, entry.value().player())));
        register("knight_info", (game, entry) -> players(game, "knowledge.veiled.knight", entry.value().players()));
        register("noble_info", (game, entry) -> players(game, "knowledge.veiled.noble", entry.value().players()));
        register("shugenja_info", (game, entry) -> Component.translatable("knowledge.veiled.shugenja."
                + (entry.value().booleanValue() ? "clockwise" : "anticlockwise")));
        // Each subject player becomes a separate translation argument, filled into the key's
        // placeholders in list order.
        register("seamstress_info", (game, entry) -> players(game,
                "knowledge.veiled.seamstress." + (entry.value().booleanValue() ? "same" : "different"),
                entry.subject().players()));
        // The key suffix comes from InformationText.chambermaidCount applied to the integer value.
        register("chambermaid_info", (game, entry) -> players(game,
                "knowledge.veiled.chambermaid." + InformationText.chambermaidCount(entry.value().integerValue()),
                entry.subject().players()));
        // Both safe-claim sources share one layout, which branches on the source string.
        register("instigator_safe_claims", KnowledgePresentations::safeClaims);
        register("snitch_safe_claims", KnowledgePresentations::safeClaims);
        register("snitch_identity", (game, entry) -> Component.translatable("knowledge.veiled.snitch_identity",
                KnowledgeTextFormatter.player(game, entry.value().player())));
    }

    private KnowledgePresentations() {}

    /** Registers or replaces the presentation for an information source. */
    public static void register(String source, BiFunction<KnowledgeTextContext, KnowledgeView, Component> presentation) {
        PRESENTATIONS.put(source, presentation);
    }

    public static Component render(PlayerGameView game, KnowledgeView knowledge) {
        return render(KnowledgeTextContext.live(game), knowledge);
    }

    /**
     * An entry whose source has no layout gets the type-based fallback text instead.
     */
    public static Component render(KnowledgeTextContext game, KnowledgeView knowledge) {
        var presentation = PRESENTATIONS.get(knowledge.source());
        return presentation == null ? KnowledgeTextFormatter.formatValue(game, knowledge)
                : presentation.apply(game, knowledge);
    }

    /**
     * Boxes each formatted name as Object so the stream can build the varargs array that
     * Component.translatable expects.
     */
    private static Component players(KnowledgeTextContext game, String key, List<UUID> players) {
        return Component.translatable(key, players.stream().map(id -> (Object) KnowledgeTextFormatter.player(game, id)).toArray());
    }

    private static Component playerList(KnowledgeTextContext game, List<UUID> players) {
        var result = Component.empty();
        for (int index = 0; index < players.size(); index++) {
            if (index > 0) {
                // Two players get the pair joiner. Longer lists get middle joiners and last before
                // the final name: A, B, C gives A middle B last C.
                String suffix = players.size() == 2 ? "pair" : index + 1 == players.size() ? "last" : "middle";
                result.append(Component.translatable("letter.veiled.list.join." + suffix));
            }
            result.append(KnowledgeTextFormatter.player(game, players.get(index)));
        }
        return result;
    }

    private static Component safeClaims(KnowledgeTextContext game, KnowledgeView entry) {
        boolean snitch = entry.source().equals("snitch_safe_claims");
        List<String> roles = entry.value().roleIds();
        var list = Component.empty();
        for (int index = 0; index < roles.size(); index++) {
            if (index > 0) {
                // Gives the same joiners as playerList by a different test. With two roles, index
                // 1 is not below 1, so pair is chosen; with three, index 1 gets middle and index 2
                // gets last.
                String suffix = index < roles.size() - 1 ? "middle" : roles.size() == 2 ? "pair" : "last";
                String prefix = snitch ? "letter.veiled.info.snitch_safe_claim.join."
                        : "knowledge.veiled.safe_claim.join.";
                list.append(Component.translatable(prefix + suffix));
            }
            Component role = KnowledgeTextFormatter.role(game, roles.get(index));
            // Snitch text lists bare role names; the other source wraps each name in the
            // role_article key.
            list.append(snitch ? role : Component.translatable("knowledge.veiled.role_article", role));
        }
        if (snitch) {
            return Component.translatable("knowledge.veiled.snitch_safe_claim",
                    KnowledgeTextFormatter.player(game, entry.subject().players().getFirst()), list);
        }
        // An empty role list also takes the many key, with an empty list as its argument.
        return Component.translatable(roles.size() == 1 ? "knowledge.veiled.safe_claim.one" : "knowledge.veiled.safe_claim.many", list);
    }
}
