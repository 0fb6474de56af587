/*
 * Builds the ordered list of letter models for the book from the reference data, the player's game
 * view, the match result and the match settings. The order of the letters is the order in which
 * they are appended: the role letter, the roster, the rules and result-rules letters, public
 * announcements grouped by title, then the knowledge letters. Knowledge entries are split by
 * routing group and then by source, and each source becomes its own sealed envelope. The shorter
 * overloads fill the missing arguments with defaults and all reach the full builder. Every letter
 * id starts from the match id, except the roster's fixed id and the rules ids, which start from
 * the room epoch.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.letters.model.LetterParagraph;
import net.dornerex.veiled.client.screen.letters.model.LetterSpan;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.game.knowledge.information.value.InformationPresentations;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.PublicRuleArgumentKind;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

final class LetterModelFactory {
    private LetterModelFactory() {
    }

    /**
     * The match result comes from the game view itself, so a null game also means a null result.
     */
    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game) {
        return build(reference, game, game == null ? null : game.result());
    }

    /**
     * Uses the same reference for results and passes no settings; with a null key and a null
     * result document, no rules letters are produced.
     */
    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game, GameResultView matchResult) {
        return build(reference, game, matchResult, reference, null);
    }

    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game, GameResultView matchResult,
                                   BookReferenceView resultReference, PublicMatchSettingsView settings) {
        return build(reference, game, matchResult, resultReference, settings, null, null);
    }

    /**
     * For a null game only the roster and, when keys are given, the rules letters are produced;
     * every other section needs the game.
     */
    static List<LetterModel> build(BookReferenceView reference, PlayerGameView game, GameResultView matchResult,
                                   BookReferenceView resultReference, PublicMatchSettingsView settings,
                                   ReferenceKey key, PublicReferenceDocument resultDocument) {
        var result = new ArrayList<LetterModel>();
        if (game != null) {
            result.add(roleLetter(reference, game));
        }
        result.add(rosterLetter(reference, game));
        if (key != null) {
            result.add(rulesLetter(key, settings, LetterKind.RULES));
        }
        // The result rules letter is skipped when its key equals the current rules key, so the
        // same ruleset is never shown twice.
        if (resultDocument != null && matchResult != null && !resultDocument.key().equals(key)) {
            result.add(rulesLetter(resultDocument.key(), resultDocument.content().settings(), LetterKind.RESULT_RULES));
        }
        // Hydra-revealed declarations are filtered out here because the hydra section below
        // handles them.
        if (game != null && !game.publicDeclarations().isEmpty()) {
            var announcements = game.publicDeclarations().stream()
                    .filter(declaration -> !declaration.titleTranslationKey()
                            .equals("splash.veiled.hydra_revealed.title"))
                    .toList();
            // The LinkedHashMap keeps titles in first-seen order, so declarations A (title X), B
            // (Y), C (X) become two letters: X holding A and C, then Y holding B.
            var byTitle = new java.util.LinkedHashMap<String, List<PublicDeclaration>>();
            for (var announcement : announcements) {
                byTitle.computeIfAbsent(announcement.titleTranslationKey(), ignored -> new ArrayList<>()).add(announcement);
            }
            byTitle.forEach((title, declarationsForTitle) -> {
                // Titles without a dedicated seal texture share the generic announcements seal.
                var seal = switch (title) {
                    case "public.veiled.ice_witch.title" -> "ice_witch_deferred";
                    case "splash.veiled.heretic.title" -> "heretic_reveal";
                    default -> "public_announcements";
                };
                // The envelope title shows only the latest declaration's argument; arguments that
                // are role translation keys are translated, and all others are shown literally.
                var argument = declarationsForTitle.getLast().argument();
                // The title is part of the id, so each announcement letter in a match has a
                // distinct id.
                result.add(new LetterModel(game.matchId() + ":public_announcements:" + title,
                        LetterKind.PUBLIC_ANNOUNCEMENTS, declarationParagraphs(declarationsForTitle),
                        Veiled.id("textures/gui/sprites/ui/seals/" + seal + ".png"),
                        Component.translatable(title, argument.startsWith("role.veiled.") ? Component.translatable(argument) : Component.literal(argument))));
            });
        }
        if (game != null) {
            // Each group's list is used without a null check, so the partition must return a list
            // for every group read here.
            var groups = LetterKnowledgeRouting.partition(game.knowledge());
            addKnowledgeLetter(result, reference, game, groups.get(LetterKnowledgeRouting.Group.INITIAL), LetterKind.INITIAL_INFORMATION, "initial_information");
            addKnowledgeLetter(result, reference, game, groups.get(LetterKnowledgeRouting.Group.DAILY), LetterKind.ROLE_INFORMATION, "information");
            // The team letter is null when there are no other team members and the lunatic entries
            // yield no paragraphs.
            var team = teamLetter(reference, game, groups.get(LetterKnowledgeRouting.Group.LUNATIC_IDENTITIES));
            if (team != null) {
                result.add(team);
            }
            addKnowledgeLetter(result, reference, game, groups.get(LetterKnowledgeRouting.Group.TEAM), LetterKind.TEAM_DOSSIER, "team_information");
            addKnowledgeLetter(result, reference, game, groups.get(LetterKnowledgeRouting.Group.SAFE_CLAIMS), LetterKind.SAFE_CLAIMS, "safe_claims");
            // Hitman letters appear only when the hitman role can be in the match. Public targets
            // take precedence; otherwise only a hitman player who has targets gets the private
            // letter.
            var hitmanPossible = reference.availableRoleIds().contains("hitman");
            if (hitmanPossible) {
                var publicTargets = game.publicParameters().publicHitmanTargetRoleIds();
                if (!publicTargets.isEmpty()) {
                    result.add(publicHitmanLetter(reference, game, publicTargets));
                } else if (game.ownRole().id().equals("hitman") && !game.roleState().hitmanTargets().isEmpty()) {
                    result.add(privateHitmanLetter(reference, game));
                }
            }
            addKnowledgeLetter(result, reference, game, groups.get(LetterKnowledgeRouting.Group.PROSECUTOR), LetterKind.PROSECUTOR_CONTRACT, "prosecutor_contract");
            // Routed hydra knowledge takes precedence over the public declarations, so at most one
            // hydra reveal letter is added.
            var hydraReveal = groups.get(LetterKnowledgeRouting.Group.HYDRA_REVEAL);
            if (!hydraReveal.isEmpty()) {
                addKnowledgeLetter(result, reference, game, hydraReveal, LetterKind.HYDRA, "hydra_reveal");
            } else {
                var declarations = game.publicDeclarations().stream()
                        .filter(declaration -> declaration.titleTranslationKey()
                                .equals("splash.veiled.hydra_revealed.title"))
                        .toList();
                if (!declarations.isEmpty()) {
                    result.add(new LetterModel(game.matchId() + ":hydra_reveal", LetterKind.HYDRA,
                            declarationParagraphs(declarations)));
                }
            }
            // The hydra's instruction letter is separate from the reveal letter; both use the
            // HYDRA kind but have different ids.
            if (game.ownRole().id().equals("hydra")) {
                result.add(new LetterModel(game.matchId() + ":hydra", LetterKind.HYDRA,
                        List.of(LetterTextTemplate.translated("ability.veiled.hydra_consensus.description", Map.of())),
                        Veiled.id("textures/gui/sprites/ui/seals/hydra_instructions.png"),
                        Component.translatable("ability.veiled.hydra_consensus.name")));
            }
        }
        // List.copyOf rejects null elements, which is why the possibly null team letter is checked
        // before it is added.
        return List.copyOf(result);
    }

    private static LetterModel rulesLetter(ReferenceKey key, PublicMatchSettingsView settings, LetterKind kind) {
        var paragraphs = new ArrayList<LetterParagraph>();
        var room = ClientRoomState.view();
        // The join code is shown only on the live RULES letter, and only while the client's
        // current room epoch matches the key's epoch, so a letter from an older room never shows
        // the current code.
        if (kind == LetterKind.RULES && room != null && room.roomEpoch().equals(key.roomEpoch())
                && room.joinCode() != null) {
            paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                    Component.translatable("hosting.veiled.invite.code_value",
                            Component.literal(room.joinCode()).withStyle(ChatFormatting.GOLD))
                            .withStyle(ChatFormatting.BOLD)))));
        }
        // Without settings the letter holds a single placeholder paragraph.
        if (settings == null) {
            paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(Component.translatable("letter.veiled.rules.unresolved")))));
        } else {
            net.dornerex.veiled.config.settings.GameSettingSection previous = null;
            for (var entry : settings.entries()) {
                var section = net.dornerex.veiled.config.settings.GameSettingCatalog.require(entry.settingId()).section();
                // Keeps the MATCH_RULES section plus four timing settings from other sections;
                // every other entry is skipped.
                if (section != net.dornerex.veiled.config.settings.GameSettingSection.MATCH_RULES
                        && !Set.of("morningTicks", "freeDayTicks", "meetingTicks", "nightMinimumTicks")
                        .contains(entry.settingId())) {
                    continue;
                }
                // A heading is emitted whenever the section differs from the previous kept entry.
                // Entries ordered MATCH_RULES, timing, MATCH_RULES would therefore produce three
                // headings.
                if (section != previous) {
                    paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                            Component.translatable("screen.veiled.setup.section."
                                    + section.name().toLowerCase(java.util.Locale.ROOT)))), 1));
                }
                previous = section;
                // The regex strips a trailing tick count from the value, so "5 minutes (6000
                // ticks)" is shown as "5 minutes".
                paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                        Component.translatable("setting.veiled."
                                + net.dornerex.veiled.client.screen.setup.settings.GameSettingText.snakeCase(entry.settingId()))
                                .append(": ")
                                .append(entry.effectiveValue().replaceFirst(" \\(\\d+ ticks\\)$", "")))), 1));
            }
        }
        // The id joins room epoch and match id, so rules letters from different rooms or matches
        // do not share ids.
        return new LetterModel(key.roomEpoch() + ":" + key.matchId() + ":rules", kind, paragraphs);
    }

    /**
     * Adds one letter per source, in first-seen order, for the given entries; an empty list adds
     * nothing.
     */
    private static void addKnowledgeLetter(List<LetterModel> output, BookReferenceView reference, PlayerGameView game,
                                           List<KnowledgeView> entries, LetterKind kind, String suffix) {
        if (entries.isEmpty()) {
            return;
        }
        var bySource = readingsBySource(entries);
        bySource.forEach((source, readings) -> {
            try {
                var paragraphs = KnowledgeSentenceFormatter.format(reference, game, readings);
                // All "collector_copy/" sources share one seal, two named sources map to their own
                // seals, and any other source uses its own name as the texture file name.
                var seal = source.startsWith("collector_copy/") ? "collector_copy"
                        : source.equals("hydra_execution_reveal") ? "hydra"
                        : source.equals("provocateur_copy_report") ? "provocateur_copy" : source;
                var label = Component.translatable(InformationPresentations.require(source).sourceLabelTranslationKey());
                // A source whose readings format to no paragraphs gets no letter.
                if (!paragraphs.isEmpty()) {
                    output.add(new LetterModel(knowledgeId(game, suffix, source), kind, paragraphs,
                            Veiled.id("textures/gui/sprites/ui/seals/" + seal + ".png"),
                            Component.translatable("letter.veiled.envelope."
                                            + kind.name().toLowerCase(java.util.Locale.ROOT))
                                    .append(" · ").append(label)));
                }
            } catch (RuntimeException exception) {
                java.lang.System.getLogger(LetterModelFactory.class.getName())
                        .log(java.lang.System.Logger.Level.WARNING, "Unable to present information from " + source, exception);
            }
        });
    }

    /**
     * For match "m1", suffix "information" and source "seer", the id is "m1:information:seer".
     */
    static String knowledgeId(PlayerGameView game, String suffix, String source) {
        return game.matchId() + ":" + suffix + ":" + source;
    }

    /**
     * Groups entries by source in first-seen order; each group list is an immutable copy, and the
     * returned map is unmodifiable.
     */
    static Map<String, List<KnowledgeView>> readingsBySource(List<KnowledgeView> entries) {
        var grouped = new java.util.LinkedHashMap<String, List<KnowledgeView>>();
        for (var entry : entries) {
            grouped.computeIfAbsent(entry.source(), ignored -> new ArrayList<>()).add(entry);
        }
        grouped.replaceAll((source, readings) -> List.copyOf(readings));
        return java.util.Collections.unmodifiableMap(grouped);
    }

    /**
     * Writes the role line, then one paragraph for each win condition key, then the trophy count
     * for a hunter.
     */
    private static LetterModel roleLetter(BookReferenceView reference, PlayerGameView game) {
        var paragraphs = new ArrayList<LetterParagraph>();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.you_are", Map.of(
                "role", LetterText.role(reference, game.ownRole().id()))));
        for (var key : game.ownWinConditions()) {
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.win_condition", Map.of(
                    "condition", LetterText.translated(key))));
        }
        // A negative trophy count means the count is not shown; zero is still shown.
        if (game.ownRole().id().equals("hunter") && game.roleState().hunterTrophies() >= 0) {
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hunter_trophies", Map.of(
                    "count", LetterText.number(game.roleState().hunterTrophies()))));
        }
        return new LetterModel(game.matchId() + ":role", LetterKind.ROLE, paragraphs);
    }

    /**
     * Returns null when there is nothing to say, so that the caller can omit the letter.
     */
    private static LetterModel teamLetter(BookReferenceView reference, PlayerGameView game,
                                          List<KnowledgeView> lunaticIdentities) {
        var paragraphs = new ArrayList<LetterParagraph>();
        // The viewing player is excluded, so a team with only the viewer lists no members.
        var teammates = game.badTeamMembers().stream()
                .filter(member -> !member.playerId().equals(game.selfId()))
                .toList();
        // Writes one paragraph per distinct archetype, in order of first appearance. VILLAGER,
        // BURDENER and NEUTRAL share the "ally" wording. Because the switch has no default branch,
        // adding an enum constant breaks compilation until it is handled here.
        for (var archetype : teammates.stream().map(member -> member.archetype()).distinct().toList()) {
            var key = switch (archetype) {
                case INSTIGATOR -> "letter.veiled.role.bad_team.instigator";
                case ACCOMPLICE -> "letter.veiled.role.bad_team.accomplice";
                case VILLAGER, BURDENER, NEUTRAL -> "letter.veiled.role.bad_team.ally";
            };
            var players = teammates.stream()
                    .filter(member -> member.archetype() == archetype)
                    .map(member -> LetterText.player(game, member.playerId()))
                    .toList();
            // A single member uses the plain key; two or more members use the ".plural" key with a
            // joined list.
            paragraphs.add(players.size() == 1
                    ? LetterTextTemplate.translated(key, Map.of("player", players.getFirst()))
                    : LetterTextTemplate.translatedList(key + ".plural", players, "letter.veiled.list.join"));
        }
        // Formatted lunatic identity entries follow the teammate lines.
        paragraphs.addAll(KnowledgeSentenceFormatter.format(reference, game, lunaticIdentities));
        return paragraphs.isEmpty()
                ? null
                : new LetterModel(game.matchId() + ":team", LetterKind.TEAM_DOSSIER, paragraphs);
    }

    /**
     * Lists the publicly known targets; the progress details are added only when the viewer is the
     * hitman.
     */
    private static LetterModel publicHitmanLetter(BookReferenceView reference, PlayerGameView game,
                                                  List<String> targets) {
        var paragraphs = new ArrayList<LetterParagraph>();
        paragraphs.add(LetterTextTemplate.translatedList("letter.veiled.role.hitman_public_contract",
                targets.stream().map(id -> LetterText.role(reference, id)).toList(),
                "letter.veiled.list.join"));
        if (game.ownRole().id().equals("hitman")) {
            addHitmanProgress(paragraphs, reference, game);
        }
        return new LetterModel(game.matchId() + ":hitman_contract", LetterKind.HITMAN_CONTRACT, paragraphs);
    }

    /**
     * Used only for a hitman viewer whose targets are not public, so the targets come from the
     * viewer's own role state.
     */
    private static LetterModel privateHitmanLetter(BookReferenceView reference, PlayerGameView game) {
        var paragraphs = new ArrayList<LetterParagraph>();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hitman_private_notice", Map.of()));
        paragraphs.add(LetterTextTemplate.translatedList("letter.veiled.role.hitman_contract",
                game.roleState().hitmanTargets().stream().map(id -> LetterText.role(reference, id)).toList(),
                "letter.veiled.list.join"));
        addHitmanProgress(paragraphs, reference, game);
        return new LetterModel(game.matchId() + ":hitman_contract", LetterKind.HITMAN_CONTRACT, paragraphs);
    }

    private static void addHitmanProgress(List<LetterParagraph> paragraphs, BookReferenceView reference,
                                          PlayerGameView game) {
        // Role rules from the match parameters replace the reference rules whenever they are
        // non-empty.
        var rules = game.publicParameters().roleRules().isEmpty()
                ? reference.publicRoleRules()
                : game.publicParameters().roleRules();
        // Progress confirmation is "enabled" only when a hitman_progress rule has a "mode"
        // argument equal to the enabled key; any other value, or a missing rule, reads as
        // disabled.
        var progress = rules.stream()
                .filter(rule -> rule.ruleId().equals("hitman_progress"))
                .flatMap(rule -> rule.arguments().stream())
                .anyMatch(argument -> argument.name().equals("mode")
                        && argument.value().equals("letter.veiled.roster.setting.enabled"));
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.role.hitman_settings", Map.of(
                "confirmation", LetterText.translated("letter.veiled.role.hitman_confirmation."
                        + (progress ? "enabled" : "disabled")))));
        // The completed-targets line appears only once at least one target is completed.
        if (!game.roleState().hitmanCompleted().isEmpty()) {
            paragraphs.add(LetterTextTemplate.translatedList("letter.veiled.role.hitman_completed",
                    game.roleState().hitmanCompleted().stream()
                            .map(id -> LetterText.role(reference, id)).toList(),
                    "letter.veiled.list.join"));
        }
    }

    /**
     * Each declaration adds a title paragraph with its argument, plus a subtitle paragraph only
     * when the subtitle key is not blank.
     */
    private static List<LetterParagraph> declarationParagraphs(List<PublicDeclaration> declarations) {
        var paragraphs = new ArrayList<LetterParagraph>();
        for (var declaration : declarations) {
            var argument = declaration.argument().startsWith("role.veiled.")
                    ? Component.translatable(declaration.argument()) : Component.literal(declaration.argument());
            paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                    Component.translatable(declaration.titleTranslationKey(), argument)))));
            if (!declaration.subtitleTranslationKey().isBlank()) {
                paragraphs.add(new LetterParagraph(List.of(LetterSpan.text(
                        Component.translatable(declaration.subtitleTranslationKey())))));
            }
        }
        return paragraphs;
    }

    /**
     * Builds the roster from the reference alone: a count summary, then one paragraph per
     * archetype, then the public role rules.
     */
    private static LetterModel rosterLetter(BookReferenceView reference, PlayerGameView game) {
        var paragraphs = new ArrayList<LetterParagraph>();
        var counts = reference.baseRoster();
        paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.summary", Map.of(
                "villagers", LetterText.rosterCount("villager", counts.villagers()),
                "burdeners", LetterText.rosterCount("burdener", counts.burdeners()),
                "accomplices", LetterText.rosterCount("accomplice", counts.accomplices()),
                "instigators", LetterText.rosterCount("instigator", counts.instigators()),
                "neutrals", LetterText.rosterCount("neutral", counts.neutrals()))));
        var available = Set.copyOf(reference.availableRoleIds());
        var guaranteed = Set.copyOf(reference.guaranteedRoleIds());
        // Archetypes are visited in this fixed order, and they are matched case-insensitively
        // against each role's archetype string.
        for (var archetype : List.of("villager", "burdener", "accomplice", "instigator", "neutral")) {
            var archetypeRoles = reference.roles().stream()
                    .filter(role -> available.contains(role.id()) && role.archetype().equalsIgnoreCase(archetype))
                    .toList();
            var required = archetypeRoles.stream()
                    .filter(role -> guaranteed.contains(role.id()))
                    .toList();
            var roles = archetypeRoles.stream()
                    .filter(role -> !guaranteed.contains(role.id()))
                    .toList();
            // With one guaranteed villager role and two others, the paragraph reads
            // "guaranteed.single.villager" list, then "; ", then "possible.villager" list. With no
            // guaranteed roles the "available." key is used, and an archetype with no roles adds
            // no paragraph.
            var spans = new ArrayList<LetterSpan>();
            if (!required.isEmpty()) {
                spans.addAll(LetterTextTemplate.translatedList("letter.veiled.roster.guaranteed."
                                + (required.size() == 1 ? "single." : "multiple.") + archetype,
                        required.stream().map(role -> LetterText.role(reference, role.id())).toList(),
                        "letter.veiled.list.join").spans());
                spans.add(LetterText.raw(roles.isEmpty() ? "." : "; "));
            }
            if (!roles.isEmpty()) {
                spans.addAll(LetterTextTemplate.translatedList("letter.veiled.roster."
                                + (required.isEmpty() ? "available." : "possible.") + archetype,
                        roles.stream().map(role -> LetterText.role(reference, role.id())).toList(),
                        "letter.veiled.list.join").spans());
            }
            if (!spans.isEmpty()) {
                paragraphs.add(new LetterParagraph(spans));
            }
        }
        // Each rule goes down one of four paths: the hitman contract rule only signals a private
        // contract; rules without an owner use a general key; rules for unavailable owners are
        // skipped; every other rule is filled from its arguments.
        for (var rule : reference.publicRoleRules()) {
            var owner = rule.ownerRoleId();
            if (owner.equals("hitman") && rule.ruleId().equals("hitman_contract")) {
                var privateContract = rule.arguments().stream()
                        .anyMatch(argument -> argument.name().equals("visibility")
                                && argument.value().equals("letter.veiled.roster.visibility.private"));
                if (available.contains(owner) && privateContract) {
                    paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.hitman_private", Map.of()));
                }
                // The hitman contract rule never falls through to the generic rule wording, even
                // when no private notice is added.
                continue;
            }
            if (owner.isEmpty()) {
                paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster." + rule.ruleId(), Map.of()));
                continue;
            }
            if (!available.contains(owner)) {
                continue;
            }
            // The owner's role span is stored under the owner id, and an argument with the same
            // name would replace it.
            var arguments = new LinkedHashMap<String, LetterSpan>();
            arguments.put(owner, LetterText.role(reference, owner));
            for (var argument : rule.arguments()) {
                arguments.put(argument.name(), switch (argument.kind()) {
                    case ROLE -> LetterText.role(reference, argument.value());
                    // A NUMBER value that is not an integer makes parseInt throw, which aborts the
                    // whole roster letter.
                    case NUMBER -> LetterText.number(Integer.parseInt(argument.value()));
                    case TRANSLATION -> LetterText.translated(argument.value());
                });
            }
            var roleGuaranteed = reference.guaranteedRoleIds().contains(owner);
            // The ".one" variant is chosen only when a NUMBER "count" argument equals exactly "1".
            var singular = rule.arguments().stream()
                    .anyMatch(argument -> argument.name().equals("count")
                            && argument.kind() == PublicRuleArgumentKind.NUMBER
                            && argument.value().equals("1"));
            // For a guaranteed owner with count "1" on rule "x", the key is
            // "letter.veiled.roster.rule.x.guaranteed.one".
            paragraphs.add(LetterTextTemplate.translated("letter.veiled.roster.rule." + rule.ruleId() + "."
                    + (roleGuaranteed ? "guaranteed" : "possible") + (singular ? ".one" : ""), arguments));
        }
        // The roster id is the fixed string "roster", so it is the same for every match.
        return new LetterModel("roster", LetterKind.ROSTER, paragraphs);
    }

}
