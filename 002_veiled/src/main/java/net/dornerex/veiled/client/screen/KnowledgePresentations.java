/*
 * Maps each knowledge source name to the code that turns its entries into chat text. The static
 * block fills the map with the built-in sources, and register adds or replaces one. render looks
 * up the entry's source and falls back to the generic formatter for any source with no
 * presentation.
 */
package net.dornerex.veiled.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class KnowledgePresentations {
    /**
     * Static and shared by every caller; it is a plain HashMap, so a later register call replaces
     * an entry with the same source.
     */
    private static final Map<String, KnowledgePresentation> PRESENTATIONS = new HashMap<>();

    static {
        register(
                "steward_info",
                (game, entry) -> Component.translatable(
                        "knowledge.veiled.steward", KnowledgeTextFormatter.player(game, entry.value().player())));
        register(
                "nightwatchman_info",
                (game, entry) -> Component.translatable(
                        "knowledge.veiled.nightwatchman",
                        KnowledgeTextFormatter.player(game, entry.value().player())));
        register(
                "knight_info",
                (game, entry) -> players(game, "knowledge.veiled.knight", entry.value().players()));
        register(
                "noble_info",
                (game, entry) -> players(game, "knowledge.veiled.noble", entry.value().players()));
        register(
                "shugenja_info",
                (game, entry) -> Component.translatable("knowledge.veiled.shugenja."
                        + (entry.value().booleanValue() ? "clockwise" : "anticlockwise")));
        // The boolean picks the same or different key, and the players come from the entry's
        // subject rather than its value.
        register(
                "seamstress_info",
                (game, entry) -> players(
                        game,
                        "knowledge.veiled.seamstress."
                                + (entry.value().booleanValue() ? "same" : "different"),
                        entry.subject().players()));
        // The integer 0, 1 or 2 picks the none, one or both key; any other value throws when the
        // entry is rendered.
        register("chambermaid_info", (game, entry) -> {
            String count =
                    switch (entry.value().integerValue()) {
                        case 0 -> "none";
                        case 1 -> "one";
                        case 2 -> "both";
                        default -> throw new IllegalArgumentException("Invalid Chambermaid count");
                    };
            return players(game, "knowledge.veiled.chambermaid." + count, entry.subject().players());
        });
        // Both sources share one method, which branches on the source name.
        register("instigator_safe_claims", KnowledgePresentations::safeClaims);
        register("snitch_safe_claims", KnowledgePresentations::safeClaims);
        register(
                "snitch_identity",
                (game, entry) -> Component.translatable(
                        "knowledge.veiled.snitch_identity",
                        KnowledgeTextFormatter.player(game, entry.value().player())));
    }

    private KnowledgePresentations() {}

    public static void register(String source, KnowledgePresentation presentation) {
        PRESENTATIONS.put(source, presentation);
    }

    public static Component render(PlayerGameView game, KnowledgeView knowledge) {
        KnowledgePresentation presentation = PRESENTATIONS.get(knowledge.source());
        return presentation == null
                ? KnowledgeTextFormatter.formatValue(game, knowledge)
                : presentation.render(game, knowledge);
    }

    /**
     * Each UUID becomes one formatted player argument, in list order.
     */
    private static Component players(PlayerGameView game, String key, List<UUID> players) {
        return Component.translatable(
                key, players.stream().map(id -> KnowledgeTextFormatter.player(game, id)).toArray());
    }

    /**
     * Puts a separator before each role name after the first: a middle one unless it is the last,
     * a pair one for exactly two roles, otherwise a last one. Three roles A, B, C give A middle B
     * last C; two give A pair B. Snitch entries use letter join keys, bare role names and the
     * first subject player, so they need at least one subject. Instigator entries wrap each role
     * in an article and pick the one or many key, so an empty list uses many.
     */
    private static Component safeClaims(PlayerGameView game, KnowledgeView entry) {
        boolean snitch = entry.source().equals("snitch_safe_claims");
        List<String> roles = entry.value().roleIds();
        MutableComponent list = Component.empty();
        for (int index = 0; index < roles.size(); index++) {
            if (index > 0) {
                String suffix = index < roles.size() - 1 ? "middle" : roles.size() == 2 ? "pair" : "last";
                String prefix = snitch
                        ? "letter.veiled.info.snitch_safe_claim.join."
                        : "knowledge.veiled.safe_claim.join.";
                list.append(Component.translatable(prefix + suffix));
            }
            Component role = KnowledgeTextFormatter.role(game, roles.get(index));
            list.append(snitch ? role : Component.translatable("knowledge.veiled.role_article", role));
        }
        return snitch
                ? Component.translatable(
                        "knowledge.veiled.snitch_safe_claim",
                        KnowledgeTextFormatter.player(game, entry.subject().players().getFirst()),
                        list)
                : Component.translatable(
                        roles.size() == 1
                                ? "knowledge.veiled.safe_claim.one"
                                : "knowledge.veiled.safe_claim.many",
                        list);
    }
}
