/*
 * Builds the ordered list of letters a player sees from the book reference and, when present,
 * their game view and the match result. The build method appends letters in a fixed order: role,
 * roster, public announcements, initial information, daily information, team dossier, safe claims,
 * hitman contract, prosecutor contract, hydra and, last, the match summary. Each optional letter
 * is added only when it has something to say. Knowledge entries are first split into groups by
 * LetterKnowledgeRouting, and each group is turned into paragraphs by KnowledgeSentenceFormatter.
 * Paragraphs come from LetterTextTemplate translation keys filled with named LetterSpan arguments,
 * and letter ids carry the match id as a prefix, except for "roster" and "match_summary".
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.game.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.presentation.PublicDeclaration;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.network.view.BadTeamMemberView;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.FinalPlayerView;
import net.dornerex.veiled.network.view.GameResultView;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.PublicRuleArgumentKind;
import net.dornerex.veiled.network.view.PublicRuleArgumentView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.network.view.RosterConfigurationView;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

final class LetterModelFactory {
    private LetterModelFactory() {
    }

    /**
     * Takes the match result from the game itself, so a null game yields a null result and only
     * the roster letter.
     */
    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game) {
        return build(reference, game, game == null ? null : game.result());
    }

    /**
     * The reference must be non-null because the roster letter is always built from it. The game
     * may be null, in which case the result holds the roster and, if matchResult is given, the
     * summary.
     */
    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game, GameResultView matchResult) {
        List<LetterModel> result = new ArrayList<>();
        if (game != null) {
            // The role letter comes first whenever there is a game.
            result.add(roleLetter(reference, game));
        }
        result.add(rosterLetter(reference, game));
        // Announcements get a letter only when at least one public declaration exists.
        if (game != null && !game.publicDeclarations().isEmpty()) {
            result.add(new LetterModel(game.matchId() + ":public_announcements",
                    LetterKind.PUBLIC_ANNOUNCEMENTS,
                    declarationParagraphs(game.publicDeclarations())));
        }
        if (game != null) {
            // Each group looked up below is dereferenced. Partition must therefore supply a list,
            // possibly empty, for every group used here.
            Map<LetterKnowledgeRouting.Group, List<KnowledgeView>> groups =
                    LetterKnowledgeRouting.partition(game.knowledge());
            addKnowledgeLetter(result, reference, game,
                    groups.get(LetterKnowledgeRouting.Group.INITIAL),
                    LetterKind.INITIAL_INFORMATION, "initial_information");
            addKnowledgeLetter(result, reference, game,
                    groups.get(LetterKnowledgeRouting.Group.DAILY),
                    LetterKind.ROLE_INFORMATION, "information");
            // teamLetter returns null when there are no other teammates and no team knowledge, so
            // nothing is added in that case.
            LetterModel team = teamLetter(reference, game,
                    groups.get(LetterKnowledgeRouting.Group.TEAM));
            if (team != null) {
                result.add(team);
            }
            addKnowledgeLetter(result, reference, game,
                    groups.get(LetterKnowledgeRouting.Group.SAFE_CLAIMS),
                    LetterKind.SAFE_CLAIMS, "safe_claims");
            // Hitman letters appear only if hitman can be in this match. Public targets win over
            // private ones, so every player sees the public contract. The private letter goes only
            // to the hitman player, and only when no public targets exist and their private list
            // is non-empty.
            boolean hitmanPossible = reference.availableRoleIds().contains("hitman");
            if (hitmanPossible) {
                List<String> publicTargets = game.publicParameters().publicHitmanTargetRoleIds();
                if (!publicTargets.isEmpty()) {
                    result.add(publicHitmanLetter(reference, game, publicTargets));
                } else if (game.ownRole().id().equals("hitman") && !game.privateHitmanTargetRoleIds().isEmpty()) {
                    result.add(privateHitmanLetter(reference, game));
                }
            }
            addKnowledgeLetter(result, reference, game,
                    groups.get(LetterKnowledgeRouting.Group.PROSECUTOR),
                    LetterKind.PROSECUTOR_CONTRACT, "prosecutor_contract");
            // The hydra letter is a single fixed description paragraph, shown only to the hydra
            // player.
            if (game.ownRole().id().equals("hydra")) {
                result.add(new LetterModel(game.matchId() + ":hydra", LetterKind.HYDRA,
                        List.of(LetterTextTemplate.translated(
                                "ability.veiled.hydra_consensus.description", Map.of()))));
            }
        }
        // The summary is appended last so that it follows all in-game letters.
        if (matchResult != null) {
            result.add(summaryLetter(reference, matchResult));
        }
        // The caller gets an unmodifiable copy of the result.
        return List.copyOf(result);
    }

    /**
     * Adds nothing when the group is empty or the formatter produces no paragraphs, so empty
     * letters never appear. The id is the match id, a colon and the suffix, for example
     * "<match>:safe_claims".
     */
    private static void addKnowledgeLetter(List<LetterModel> output, BookReferenceView reference,
            PlayerGameView game, List<KnowledgeView> entries, LetterKind kind, String suffix) {
        if (entries.isEmpty()) {
            return;
        }
        List<LetterParagraph> paragraphs = KnowledgeSentenceFormatter.format(
                reference, game, entries);
        if (!paragraphs.isEmpty()) {
            output.add(new LetterModel(game.matchId() + ":" + suffix, kind, paragraphs));
        }
    }

    /**
     * The first paragraph names the player's role. Then comes one paragraph for each win-condition
     * key, in the order given. The hunter gets a trophy line only when the count is zero or more,
     * so a negative value such as -1 leaves it out.
     */
    private static LetterModel roleLetter(BookReferenceView reference, PlayerGameView game) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.you_are",
                Map.of("role", LetterText.role(reference, game.ownRole().id()))));
        for (String key : game.ownWinConditions()) {
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.win_condition",
                    Map.of("condition", LetterText.translated(key))));
        }
        if (game.ownRole().id().equals("hunter") && game.privateHunterTrophies() >= 0) {
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hunter_trophies",
                    Map.of("count", LetterText.number(game.privateHunterTrophies()))));
        }
        return new LetterModel(game.matchId() + ":role", LetterKind.ROLE, paragraphs);
    }

    /**
     * Leaves the viewing player out by id, then writes one paragraph per distinct archetype in the
     * order each first appears. Team knowledge paragraphs follow. Returns null only if both parts
     * are empty.
     */
    private static LetterModel teamLetter(
            BookReferenceView reference, PlayerGameView game, List<KnowledgeView> knowledge) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        List<BadTeamMemberView> teammates = game.badTeamMembers().stream()
                .filter(member -> !member.playerId().equals(game.selfId()))
                .toList();
        for (RoleArchetype archetype : teammates.stream()
                .map(BadTeamMemberView::archetype)
                .distinct()
                .toList()) {
            // Only instigator and accomplice archetypes may reach this point. A villager or
            // burdener in the bad-team list is treated as a broken invariant and throws.
            String key = switch (archetype) {
                case VILLAGER, BURDENER -> throw new IllegalStateException(
                        "Bad-team member projected with non-Evil archetype " + archetype);
                case INSTIGATOR -> "letter.veiled.role.bad_team.instigator";
                case ACCOMPLICE -> "letter.veiled.role.bad_team.accomplice";
            };
            List<LetterSpan> players = teammates.stream()
                    .filter(member -> member.archetype() == archetype)
                    .map(member -> LetterText.player(game, member.playerId()))
                    .toList();
            // One teammate fills the "player" slot of the base key. Two or more, for example two
            // accomplices, use "letter.veiled.role.bad_team.accomplice.plural" with both names
            // joined by the list-join key.
            paragraphs.add(players.size() == 1
                    ? LetterTextTemplate.translated(key, Map.of("player", players.getFirst()))
                    : LetterTextTemplate.translatedList(key + ".plural", players,
                            "letter.veiled.list.join"));
        }
        paragraphs.addAll(KnowledgeSentenceFormatter.format(reference, game, knowledge));
        return paragraphs.isEmpty()
                ? null
                : new LetterModel(game.matchId() + ":team", LetterKind.TEAM_DOSSIER, paragraphs);
    }

    /**
     * Every viewer sees the list of target roles. Only the hitman player also gets the settings
     * and progress paragraphs.
     */
    private static LetterModel publicHitmanLetter(BookReferenceView reference,
            PlayerGameView game, List<String> targets) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        paragraphs.add(LetterTextTemplate.translatedList(
                "letter.veiled.role.hitman_public_contract",
                targets.stream().map(id -> LetterText.role(reference, id)).toList(),
                "letter.veiled.list.join"));
        if (game.ownRole().id().equals("hitman")) {
            addHitmanProgress(paragraphs, reference, game);
        }
        return new LetterModel(game.matchId() + ":hitman_contract", LetterKind.HITMAN_CONTRACT, paragraphs);
    }

    /**
     * Reached only for the hitman player. It shows a private notice, the private target list, then
     * settings and progress.
     */
    private static LetterModel privateHitmanLetter(BookReferenceView reference, PlayerGameView game) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hitman_private_notice", Map.of()));
        paragraphs.add(LetterTextTemplate.translatedList("letter.veiled.role.hitman_contract",
                game.privateHitmanTargetRoleIds().stream().map(id -> LetterText.role(reference, id)).toList(),
                "letter.veiled.list.join"));
        addHitmanProgress(paragraphs, reference, game);
        return new LetterModel(game.matchId() + ":hitman_contract", LetterKind.HITMAN_CONTRACT, paragraphs);
    }

    private static void addHitmanProgress(
            List<LetterParagraph> paragraphs, BookReferenceView reference, PlayerGameView game) {
        // The game's own role rules are used when present; otherwise the reference's rules are the
        // fallback.
        List<PublicRoleRuleView> rules = game.publicParameters().roleRules().isEmpty()
                ? reference.publicRoleRules()
                : game.publicParameters().roleRules();
        // Confirmation counts as enabled only if a hitman_progress rule has a "mode" argument
        // whose value is exactly the roster "enabled" translation key. Any other value, or no such
        // rule, selects the ".disabled" wording.
        boolean progress = rules.stream()
                .filter(rule -> rule.ruleId().equals("hitman_progress"))
                .flatMap(rule -> rule.arguments().stream())
                .anyMatch(argument -> argument.name().equals("mode")
                        && argument.value().equals("letter.veiled.roster.setting.enabled"));
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hitman_settings",
                Map.of("confirmation", LetterText.translated(
                        "letter.veiled.role.hitman_confirmation."
                                + (progress ? "enabled" : "disabled")))));
        // Completed targets are listed only once at least one exists.
        if (!game.privateHitmanCompletedRoleIds().isEmpty()) {
            paragraphs.add(LetterTextTemplate.translatedList("letter.veiled.role.hitman_completed",
                    game.privateHitmanCompletedRoleIds().stream()
                            .map(id -> LetterText.role(reference, id)).toList(),
                    "letter.veiled.list.join"));
        }
    }

    /**
     * Writes one title paragraph per declaration, in order, with an optional subtitle paragraph
     * after it. An argument starting with "role.veiled." is translated as a key; any other
     * argument is shown as literal text. A blank subtitle key adds nothing.
     */
    private static List<LetterParagraph> declarationParagraphs(List<PublicDeclaration> declarations) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        for (PublicDeclaration declaration : declarations) {
            Component argument = declaration.argument().startsWith("role.veiled.")
                    ? Component.translatable(declaration.argument())
                    : Component.literal(declaration.argument());
            paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(Component.translatable(
                    declaration.titleTranslationKey(), argument)))));
            if (!declaration.subtitleTranslationKey().isBlank()) {
                paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                        Component.translatable(declaration.subtitleTranslationKey())))));
            }
        }
        return paragraphs;
    }

    private static LetterModel summaryLetter(BookReferenceView reference, GameResultView result) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so any casing of
        // winningTeam maps to the same "team.veiled." key. The raw value also selects the team
        // color.
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.summary.winner",
                Map.of("team", LetterSpan.text(Component.translatable(
                                "team.veiled." + result.winningTeam().toLowerCase(Locale.ROOT))
                        .withStyle(VeiledRoleText.teamColor(result.winningTeam()))))));
        paragraphs.add(new LetterParagraph(List.of(LetterText.translated(result.descriptionTranslationKey()))));
        // Death announcement arguments are always shown as literal text, unlike declarations,
        // which may translate theirs.
        for (PublicDeathAnnouncement announcement : result.publicDeathAnnouncements()) {
            paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(Component.translatable(
                    announcement.titleTranslationKey(), Component.literal(announcement.argument()))))));
        }
        paragraphs.addAll(declarationParagraphs(result.publicDeclarations()));
        for (FinalPlayerView player : result.players()) {
            // The status reads alive in dark green or dead in dark red.
            LetterSpan status = LetterSpan.text(Component.translatable(player.alive()
                            ? "status.veiled.alive" : "status.veiled.dead")
                    .withStyle(player.alive() ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED));
            LetterSpan startingRole = LetterText.role(reference, player.startingRoleId());
            LetterSpan finalRole = LetterText.role(reference, player.finalRoleId());
            // A player whose role never changed gets the shorter template. Otherwise the
            // transformed template shows both the starting and the final role.
            if (player.startingRoleId().equals(player.finalRoleId())) {
                paragraphs.add(LetterTextTemplate.translated("letter.veiled.summary.player",
                        Map.of("player", LetterText.raw(player.name()),
                                "role", finalRole,
                                "status", status)));
                continue;
            }
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.summary.player_transformed",
                    Map.of("player", LetterText.raw(player.name()),
                            "starting_role", startingRole,
                            "final_role", finalRole,
                            "status", status)));
        }
        return new LetterModel("match_summary", LetterKind.SUMMARY, paragraphs);
    }

    /**
     * Writes the archetype counts, then one paragraph per archetype in a fixed order, then one
     * paragraph per applicable public rule. The game argument is not read here, which is why build
     * can pass null.
     */
    private static LetterModel rosterLetter(BookReferenceView reference, PlayerGameView game) {
        List<LetterParagraph> paragraphs = new ArrayList<>();
        RosterConfigurationView counts = reference.baseRoster();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.summary", Map.of(
                "villagers", LetterText.rosterCount("villager", counts.villagers()),
                "burdeners", LetterText.rosterCount("burdener", counts.burdeners()),
                "accomplices", LetterText.rosterCount("accomplice", counts.accomplices()),
                "instigators", LetterText.rosterCount("instigator", counts.instigators()))));
        Set<String> available = Set.copyOf(reference.availableRoleIds());
        Set<String> guaranteed = Set.copyOf(reference.guaranteedRoleIds());
        // Roles count only if they are available and their archetype matches this name, ignoring
        // case. They are then split into guaranteed roles and the rest.
        for (String archetype : List.of("villager", "burdener", "accomplice", "instigator")) {
            List<RolePublicView> archetypeRoles = reference.roles().stream()
                    .filter(role -> available.contains(role.id()) && role.archetype().equalsIgnoreCase(archetype))
                    .toList();
            List<RolePublicView> required = archetypeRoles.stream()
                    .filter(role -> guaranteed.contains(role.id()))
                    .toList();
            List<RolePublicView> roles = archetypeRoles.stream()
                    .filter(role -> !guaranteed.contains(role.id()))
                    .toList();
            ArrayList<LetterSpan> spans = new ArrayList<>();
            if (!required.isEmpty()) {
                // The key depends on the number of guaranteed roles. For example, one guaranteed
                // accomplice uses "letter.veiled.roster.guaranteed.single.accomplice", and two or
                // more use "multiple." instead.
                spans.addAll(LetterTextTemplate.translatedList("letter.veiled.roster.guaranteed."
                                + (required.size() == 1 ? "single." : "multiple.") + archetype,
                        required.stream().map(role -> LetterText.role(reference, role.id())).toList(),
                        "letter.veiled.list.join").spans());
                // A period ends the sentence when no other roles follow; otherwise a semicolon
                // joins it to the list of the rest.
                spans.add(LetterText.raw(roles.isEmpty() ? "." : "; "));
            }
            if (!roles.isEmpty()) {
                // The remaining roles use "possible." after a guaranteed list and "available."
                // when nothing is guaranteed. For example, guaranteed [A, B] plus optional [C]
                // gives guaranteed.multiple.X, "; ", then possible.X.
                spans.addAll(LetterTextTemplate.translatedList("letter.veiled.roster."
                                + (required.isEmpty() ? "available." : "possible.") + archetype,
                        roles.stream().map(role -> LetterText.role(reference, role.id())).toList(),
                        "letter.veiled.list.join").spans());
            }
            // An archetype with no available roles adds no paragraph.
            if (!spans.isEmpty()) {
                paragraphs.add(new LetterParagraph(spans));
            }
        }
        for (PublicRoleRuleView rule : reference.publicRoleRules()) {
            String owner = rule.ownerRoleId();
            // The hitman contract rule is always consumed here. It adds a paragraph only when
            // hitman is available and the rule's visibility is private; otherwise it adds no text
            // at all.
            if (owner.equals("hitman") && rule.ruleId().equals("hitman_contract")) {
                boolean privateContract = rule.arguments().stream().anyMatch(argument ->
                        argument.name().equals("visibility")
                                && argument.value().equals("letter.veiled.roster.visibility.private"));
                if (available.contains(owner) && privateContract) {
                    paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.hitman_private", Map.of()));
                }
                continue;
            }
            // A rule with no owner is match-wide. It uses "letter.veiled.roster." plus its rule id
            // and takes no arguments.
            if (owner.isEmpty()) {
                paragraphs.add(LetterTextTemplate.translated(
                        "letter.veiled.roster." + rule.ruleId(), Map.of()));
                continue;
            }
            // Rules owned by roles that cannot appear in this match are skipped.
            if (!available.contains(owner)) {
                continue;
            }
            // The owner's role span is stored under the owner id, for example "hitman", and each
            // argument then goes under its own name. A later argument with the same name replaces
            // the earlier one.
            Map<String, LetterSpan> arguments = new LinkedHashMap<>();
            arguments.put(owner, LetterText.role(reference, owner));
            for (PublicRuleArgumentView argument : rule.arguments()) {
                LetterSpan span = switch (argument.kind()) {
                    // A NUMBER value must parse as an int, or Integer.parseInt throws
                    // NumberFormatException and roster building fails.
                    case NUMBER -> LetterText.number(Integer.parseInt(argument.value()));
                    case ROLE -> LetterText.role(reference, argument.value());
                    case TRANSLATION -> LetterText.translated(argument.value());
                };
                arguments.put(argument.name(), span);
            }
            boolean roleGuaranteed = reference.guaranteedRoleIds().contains(owner);
            // The singular form is chosen only when the "count" NUMBER argument is exactly the
            // string "1", so "01" stays plural. For example, rule "x", a guaranteed owner and a
            // count of 1 give "letter.veiled.roster.rule.x.guaranteed.one".
            boolean singular = rule.arguments().stream().anyMatch(argument ->
                    argument.name().equals("count") && argument.kind() == PublicRuleArgumentKind.NUMBER
                            && argument.value().equals("1"));
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.rule."
                    + rule.ruleId() + "." + (roleGuaranteed ? "guaranteed" : "possible")
                    + (singular ? ".one" : ""), arguments));
        }
        return new LetterModel("roster", LetterKind.ROSTER, paragraphs);
    }
}
