/*
 * Turns received-knowledge entries into letter paragraphs made of styled spans. The list form of
 * format walks the entries in order. For a source whose presentation has both history heading and
 * row translations, it gathers every non-starting entry of that source into one heading plus rows
 * sorted by round. Every other entry goes through the per-entry format. That method looks up the
 * source's presentation, checks the value type, fills named span arguments and picks a key under
 * "letter.veiled.info.". Some kinds build their own paragraphs, and received-information entries
 * append a delivered value rendered by receivedValueSpans.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterParagraph;
import net.dornerex.veiled.client.screen.letters.model.LetterSpan;
import net.dornerex.veiled.game.knowledge.information.delivery.ReceivedInformationValue;
import net.dornerex.veiled.game.knowledge.information.value.CandidateRoleValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationPresentation;
import net.dornerex.veiled.game.knowledge.information.value.InformationPresentations;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Converts typed received information into localized grammatical sentences. */
final class KnowledgeSentenceFormatter {
	private KnowledgeSentenceFormatter() {
	}

	static List<LetterParagraph> format(BookReferenceView reference, PlayerGameView game, List<KnowledgeView> entries) {
		// Works on a copy because entries are removed as they are consumed; the caller's list is
		// left untouched.
		ArrayList<KnowledgeView> remaining = new ArrayList<>(entries);
		List<LetterParagraph> paragraphs = new ArrayList<>();
		while (!remaining.isEmpty()) {
			// Taking from the front keeps the output in the order in which each entry or history
			// group first appears.
			KnowledgeView entry = remaining.removeFirst();
			InformationPresentation presentation = InformationPresentations.require(entry.source());
			// Entries from the STARTING phase are never grouped into a history, even when their
			// source supports one.
			boolean history = entry.phase() != MatchPhase.STARTING && supportsHistory(presentation);
			if (!history) {
				paragraphs.addAll(format(reference, game, entry));
				continue;
			}
			ArrayList<KnowledgeView> claims = new ArrayList<>();
			claims.add(entry);
			for (KnowledgeView candidate : remaining) {
				// Only same-source entries outside STARTING join the group; a same-source starting
				// entry stays in the list and is formatted alone on its own turn.
				if (candidate.source().equals(entry.source()) && candidate.phase() != MatchPhase.STARTING) {
					claims.add(candidate);
				}
			}
			// Drops every remaining element equal to a gathered claim, so those entries are not
			// formatted a second time.
			remaining.removeAll(claims);
			// A lone claim gets the ordinary sentence with no heading, because a history of one
			// row adds nothing.
			if (claims.size() == 1) {
				paragraphs.addAll(format(reference, game, entry));
				continue;
			}
			// List.sort is stable, so claims from the same round keep their input order.
			claims.sort(Comparator.comparingInt(KnowledgeView::round));
			LetterParagraph heading = sentence("history." + presentation.sentenceKey() + ".heading", java.util.Map.of());
			paragraphs.add(new LetterParagraph(heading.spans(), 1));
			// Each claim is rendered with the compact ".row" key. Rows of every claim but the last
			// get 1 as the paragraph's second argument and the last claim's rows get 2; with three
			// claims that is 1, 1, 2.
			for (int index = 0; index < claims.size(); index++) {
				for (LetterParagraph row : format(reference, game, claims.get(index), true)) {
					paragraphs.add(new LetterParagraph(row.spans(), index + 1 < claims.size() ? 1 : 2));
				}
			}
		}
		// The result is returned as an immutable copy.
		return List.copyOf(paragraphs);
	}

	/**
	 * The non-compact form uses the presentation's plain sentence key.
	 */
	static List<LetterParagraph> format(BookReferenceView reference, PlayerGameView game, KnowledgeView entry) {
		return format(reference, game, entry, false);
	}

	/**
	 * Builds the named span arguments and then selects the key by presentation kind. Kinds that
	 * need more than one sentence, or extra spans, return early; all the others end in one
	 * sentence built from key and args.
	 */
	private static List<LetterParagraph> format(
		BookReferenceView reference, PlayerGameView game, KnowledgeView entry, boolean compact
	) {
		InformationValue value = entry.value();
		InformationPresentation presentation = InformationPresentations.require(entry.source());
		// A value whose type differs from the presentation's declared type throws, naming the
		// source, the expected type and the received type.
		if (value.type() != presentation.valueType()) {
			throw new IllegalArgumentException(
				entry.source() + " expected " + presentation.valueType() + ", got " + value.type()
			);
		}
		Map<String, LetterSpan> args = new HashMap<>();
		// These sources' templates name the snitch or provocateur role, so the role span is added
		// for them only.
		if (entry.source().equals("snitch_safe_claims") || entry.source().equals("snitch_identity")) {
			args.put("snitch", LetterText.role(reference, "snitch"));
		}
		if (entry.source().equals("provocateur_registration_report")) {
			args.put("provocateur", LetterText.role(reference, "provocateur"));
		}
		// Both "night" and "timing" use the one-based round, e.g. stored round 2 reads as 3. The
		// timing key comes from the delivery timing's name in lowercase.
		args.put("night", LetterText.number(entry.round() + 1));
		args.put(
			"timing",
			LetterSpan.text(Component.translatable(
				"letter.veiled.info.timing." + presentation.deliveryTiming().name().toLowerCase(java.util.Locale.ROOT),
				entry.round() + 1
			))
		);
		var subjects = entry.subject().players();
		if (presentation.usesTargetPlayer() && subjects.size() == 1) {
			// A single subject also fills the plain "player" argument.
			args.put("player", LetterText.player(game, subjects.getFirst()));
		}
		// Every subject gets "player_1", "player_2" and so on. Exactly two subjects also fill
		// "first" and "second".
		for (int index = 0; index < subjects.size(); index++) {
			args.put("player_" + (index + 1), LetterText.player(game, subjects.get(index)));
		}
		if (subjects.size() == 2) {
			args.put("first", LetterText.player(game, subjects.get(0)));
			args.put("second", LetterText.player(game, subjects.get(1)));
		}
		String key = compact ? "history." + presentation.sentenceKey() + ".row" : presentation.sentenceKey();
		// The kind's arguments are put after the subject arguments, so a value-derived "player",
		// "first" or "second" replaces the subject one with the same name.
		switch (presentation.kind()) {
			case PLAYER -> args.put("player", LetterText.player(game, value.player()));
			case PLAYER_TRIPLE -> {
				if (value.players().size() != 3) throw new IllegalArgumentException("Reading requires three players");
				args.put("first", LetterText.player(game, value.players().get(0)));
				args.put("second", LetterText.player(game, value.players().get(1)));
				args.put("third", LetterText.player(game, value.players().get(2)));
			}
			// The count picks the sentence variant, e.g. value 2 gives key "<sentenceKey>.2".
			case COUNT_SENTENCE -> key += "." + value.integerValue();
			case ROLE -> args.put("role", LetterText.role(reference, value.roleId()));
			case CANDIDATE_ROLE -> {
				CandidateRoleValue candidate = value.candidateRole();
				if (candidate.noMatchingRegistration()) {
					// This replaces the key completely, so compact rows and plain sentences read
					// the same here. The archetype comes from the presentation, not from the
					// value.
					key = "candidate_none";
					args.put("archetype", LetterText.archetype(presentation.candidateArchetype().name()));
				} else {
					if (candidate.players().size() != 2)
						throw new IllegalArgumentException("Candidate reading requires two players");
					args.put("first", LetterText.player(game, candidate.players().get(0)));
					args.put("second", LetterText.player(game, candidate.players().get(1)));
					args.put("role", LetterText.role(reference, candidate.roleId()));
				}
			}
			case INTEGER -> args.put("value", LetterText.number(value.integerValue()));
			case PLAYER_ROLE_PAIRS -> {
				// One sentence per player-role pair.
				return value.playerRoles()
					.stream()
					.map(pair -> {
						// Each pair works on its own copy of args, so one pair's player and role
						// never leak into the next. These sentences always use the plain sentence
						// key, even in compact mode.
						HashMap<String, LetterSpan> pairArgs = new HashMap<>(args);
						pairArgs.put("player", LetterText.player(game, pair.player()));
						pairArgs.put("role", LetterText.role(reference, pair.roleId()));
						return sentence(presentation.sentenceKey(), pairArgs);
					})
					.toList();
			}
			case ROLE_LIST -> {
				// An empty role list uses the "<key>.none" sentence.
				if (value.roleIds().isEmpty()) return List.of(sentence(key + ".none", args));
				if (value.roleIds().size() > 1) {
					// A source-specific join is used only if its ".pair" translation exists in the
					// current language; otherwise the shared list join is used. Several roles then
					// fill the "<key>.plural" template.
					String joinKey = "letter.veiled.info." + presentation.sentenceKey() + ".join";
					if (!net.minecraft.locale.Language.getInstance().has(joinKey + ".pair")) {
						joinKey = "letter.veiled.list.join";
					}
					return List.of(
						LetterTextTemplate.translatedList(
							"letter.veiled.info." + key + ".plural",
							value.roleIds().stream().map(id -> LetterText.role(reference, id)).toList(),
							joinKey,
							args
						)
					);
				}
				// A single role fills "role" and falls through to the shared sentence at the end.
				args.put("role", LetterText.role(reference, value.roleIds().getFirst()));
			}
			// The boolean selects a ".yes" or ".no" variant of the key.
			case BOOLEAN -> key += value.booleanValue() ? ".yes" : ".no";
			case ROLE_PAIR -> {
				if (value.roleIds().size() != 2) throw new IllegalArgumentException("Reading requires two roles");
				args.put("first_role", LetterText.role(reference, value.roleIds().get(0)));
				args.put("second_role", LetterText.role(reference, value.roleIds().get(1)));
			}
			case PLAYER_PAIR -> {
				if (value.players().size() != 2) throw new IllegalArgumentException("Reading requires two players");
				args.put("first", LetterText.player(game, value.players().get(0)));
				args.put("second", LetterText.player(game, value.players().get(1)));
			}
			case GRIMOIRE -> {
				// Renders the sentence, a space, and then a styled Grimoire link whose action
				// opens the grimoire entries carried by the value.
				ArrayList<LetterSpan> spans = new ArrayList<>(sentence(key, args).spans());
				spans.add(LetterSpan.text(Component.literal(" ")));
				spans.add(
					new LetterSpan(
						RoleBookTermStyle.style(
							net.dornerex.veiled.presentation.text.GameTerm.GRIMOIRE,
							Component.translatable("ui.veiled.open_grimoire"),
							Component.translatable("tooltip.veiled.grimoire.open")
						),
						new LetterAction.OpenGrimoire(value.grimoire())
					)
				);
				return List.of(new LetterParagraph(spans));
			}
			case RECEIVED_INFORMATION -> {
				// The recipient fills "player", and the source label comes from the original
				// source's presentation. The key gains ".subject" only when the original carried
				// subjects. The delivered value's spans follow the sentence in the same paragraph,
				// and compact mode does not change this key.
				ReceivedInformationValue received = value.receivedInformation();
				args.put("player", LetterText.player(game, received.recipient()));
				InformationPresentation originalPresentation = InformationPresentations.require(received.sourceId());
				args.put(
					"source",
					LetterSpan.text(
						Component.translatable(originalPresentation.sourceLabelTranslationKey())
					)
				);
				var originalSubjects = received.originalSubject().players();
				if (!originalSubjects.isEmpty()) {
					args.put("subject", playerListSpan(game, originalSubjects));
					key = "provocateur_received_information.subject";
				} else {
					key = "provocateur_received_information";
				}
				ArrayList<LetterSpan> spans = new ArrayList<>(sentence(key, args).spans());
				spans.addAll(receivedValueSpans(reference, game, received.deliveredValue()));
				return List.of(new LetterParagraph(spans));
			}
		}
		// Every kind that did not return early produces one sentence from the key and args built
		// above.
		return List.of(sentence(key, args));
	}

	/** Formats the delivered value without adding an outer reception sentence. */
	private static List<LetterSpan> receivedValueSpans(
		BookReferenceView reference, PlayerGameView game, InformationValue value
	) {
		// Renders the delivered value as bare spans with no outer sentence. Only Boolean.TRUE
		// reads as yes; any other boolean value reads as no.
		InformationValue deliveredValue = value;
		return switch (deliveredValue.type()) {
			case BOOLEAN -> List.of(
				LetterSpan.text(
					Component.translatable(
						Boolean.TRUE.equals(deliveredValue.booleanValue()) ? "knowledge.veiled.yes" : "knowledge.veiled.no"
					)
				)
			);
			case INTEGER -> List.of(LetterText.number(deliveredValue.integerValue()));
			case TEXT -> List.of(LetterText.raw(deliveredValue.textValue()));
			case ROLE -> List.of(LetterText.role(reference, deliveredValue.roleId()));
			case TEAM -> List.of(
				LetterSpan.text(
					Component.translatable("team.veiled." + deliveredValue.roleId().toLowerCase(java.util.Locale.ROOT))
				)
			);
			case ARCHETYPE -> List.of(LetterText.archetype(deliveredValue.roleId()));
			case PLAYER -> List.of(LetterText.player(game, deliveredValue.player()));
			case PLAYERS ->
				joinSpans(deliveredValue.players().stream().map(player -> List.of(LetterText.player(game, player))).toList());
			case ROLES ->
				joinSpans(deliveredValue.roleIds().stream().map(role -> List.of(LetterText.role(reference, role))).toList());
			case PLAYER_ROLE_PAIRS ->
				playerRolePairSpans(reference, game, deliveredValue.playerRoles());
			case CANDIDATE_ROLE -> candidateRoleSpans(reference, game, deliveredValue.candidateRole());
			case GRIMOIRE -> List.of(
				new LetterSpan(
					RoleBookTermStyle.style(
						net.dornerex.veiled.presentation.text.GameTerm.GRIMOIRE,
						Component.translatable("ui.veiled.open_grimoire"),
						Component.translatable("tooltip.veiled.grimoire.open")
					),
					new LetterAction.OpenGrimoire(deliveredValue.grimoire())
				)
			);
			// A received value that itself holds received information is rejected, so only one
			// level of nesting is allowed.
			case RECEIVED_INFORMATION ->
				throw new IllegalArgumentException("Nested received information is not supported");
		};
	}

	/**
	 * Grouping needs both the heading and the row translation in the current language; adding only
	 * one of them leaves that source's entries ungrouped.
	 */
	private static boolean supportsHistory(InformationPresentation presentation) {
		String heading = "letter.veiled.info.history." + presentation.sentenceKey() + ".heading";
		String row = "letter.veiled.info.history." + presentation.sentenceKey() + ".row";
		net.minecraft.locale.Language language = net.minecraft.locale.Language.getInstance();
		return language.has(heading) && language.has(row);
	}

	/**
	 * Chooses a separator key by position. Two items get the ".pair" key. With more items,
	 * ".middle" goes between them and ".last" before the final one, so A, B, C reads A middle B
	 * last C. An empty input returns an empty list.
	 */
	private static List<LetterSpan> joinSpans(List<List<LetterSpan>> values) {
		if (values.isEmpty()) return List.of();
		ArrayList<LetterSpan> result = new ArrayList<>();
		for (int index = 0; index < values.size(); index++) {
			if (index > 0) {
				String key = values.size() == 2
					? "letter.veiled.list.join.pair"
					: index + 1 == values.size() ? "letter.veiled.list.join.last" : "letter.veiled.list.join.middle";
				result.add(LetterSpan.text(Component.translatable(key)));
			}
			result.addAll(values.get(index));
		}
		return List.copyOf(result);
	}

	/**
	 * Joins the players and then keeps only each span's text, merged into one component. The
	 * result is a single plain span.
	 */
	private static LetterSpan playerListSpan(PlayerGameView game, List<java.util.UUID> players) {
		MutableComponent component = Component.empty();
		List<List<LetterSpan>> rows = players.stream().map(player -> List.of(LetterText.player(game, player))).toList();
		for (LetterSpan span : joinSpans(rows)) {
			component.append(span.text());
		}
		return LetterSpan.text(component);
	}

	/** Joins the player-role pairs into one list of spans. */
	private static List<LetterSpan> playerRolePairSpans(
		BookReferenceView reference, PlayerGameView game, List<PlayerRoleValue> pairs
	) {
		// Each pair fills the received_value.player_role template, and the resulting span groups
		// are joined like any other list.
		List<List<LetterSpan>> rows = pairs.stream()
			.map(
				pair -> LetterTextTemplate.translated(
					"letter.veiled.info.received_value.player_role",
					java.util.Map.of(
						"player",
						LetterText.player(game, pair.player()),
						"role",
						LetterText.role(reference, pair.roleId())
					)
				).spans()
			)
			.toList();
		return joinSpans(rows);
	}

	private static List<LetterSpan> candidateRoleSpans(
		BookReferenceView reference, PlayerGameView game, CandidateRoleValue candidate
	) {
		// With no matching registration a fixed "none" text is used; otherwise the first two
		// candidate players and the role fill the template.
		if (candidate.noMatchingRegistration()) {
			return List.of(LetterSpan.text(Component.translatable("letter.veiled.info.received_value.candidate_none")));
		}
		return LetterTextTemplate.translated(
			"letter.veiled.info.received_value.candidate_role",
			java.util.Map.of(
				"first",
				LetterText.player(game, candidate.players().get(0)),
				"second",
				LetterText.player(game, candidate.players().get(1)),
				"role",
				LetterText.role(reference, candidate.roleId())
			)
		).spans();
	}

	/**
	 * Every sentence key here is relative; this adds the common "letter.veiled.info." prefix.
	 */
	private static LetterParagraph sentence(String key, java.util.Map<String, LetterSpan> args) {
		return LetterTextTemplate.translated("letter.veiled.info." + key, args);
	}
}
