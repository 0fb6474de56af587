/*
 * Turns recap messages, translation templates and markup into Components, drawing each role, term,
 * team or archetype reference as an underlined coloured span. Each span's style insertion carries
 * a generated token, and resolve maps that token back to its link for RecapLinkLayout. References
 * are checked through RecapReferenceContext; those that fail fall back to plain text and record a
 * diagnostic. Tokens are kept per instance, so they resolve only on the renderer that produced
 * them.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.recap.RecapDiagnostics;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapRole;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.dornerex.veiled.presentation.text.TranslationTemplate;
import net.dornerex.veiled.presentation.text.VeiledMarkup;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RecapTextRenderer {
	private final RecapReferenceContext references;
	/**
	 * links and tokens are inverse maps. Tokens are numbered by insertion, so the first link
	 * becomes "recap:0" and the next "recap:1", and a repeated link reuses its token.
	 */
	private final Map<String, RecapLink> links = new HashMap<>();
	private final Map<RecapLink, String> tokens = new HashMap<>();
	/**
	 * Identities already reported, used to report each one at most once.
	 */
	private final Set<String> diagnostics = new HashSet<>();

	public RecapTextRenderer(MatchRecap recap) {
		this.references = new RecapReferenceContext(recap);
	}

	public RecapReferenceContext references() {
		return references;
	}

	public RecapLink resolve(String token) {
		return links.get(token);
	}

	public Component message(RecapMessage message) {
		try {
			MutableComponent result = Component.empty();
			// The template is parsed against the argument count. An IllegalArgumentException from
			// parsing or markup replaces the whole message with the unavailable text.
			for (TranslationTemplate.Part part : TranslationTemplate.parse(
				Language.getInstance().getOrDefault(message.key()),
				message.arguments().size()
			)) {
				switch (part) {
					case TranslationTemplate.Literal literal -> result.append(markup(literal.value()));
					case TranslationTemplate.Slot slot -> result.append(argument(message.arguments().get(slot.index())));
				}
			}
			return result;
		} catch (IllegalArgumentException invalid) {
			diagnostic(message.key(), RecapDiagnostics.Event.TEMPLATE_INVALID, RecapDiagnostics.Reason.TEMPLATE);
			return Component.translatable("result.veiled.reference.unavailable");
		}
	}

	private Component argument(RecapMessage.Argument value) {
		return switch (value) {
			case RecapMessage.Player player -> Component.literal(references.playerName(player.id()));
			case RecapMessage.Role role -> reference(new RecapLink.Role(role.id()), null);
			case RecapMessage.TeamRef team -> reference(new RecapLink.Team(team.value()), null);
			case RecapMessage.ArchetypeRef archetype -> reference(new RecapLink.Archetype(archetype.value()), null);
			case RecapMessage.TermRef term -> reference(new RecapLink.Term(term.id()), null);
			case RecapMessage.Text text -> Component.literal(text.value());
			case RecapMessage.Number number -> Component.literal(Long.toString(number.value()));
			case RecapMessage.Nested nested -> message(nested.value());
			case RecapMessage.Sequence sequence -> {
				MutableComponent out = Component.empty();
				List<RecapMessage> values = sequence.values();
				// A two-element list uses the pair template and yields at once; other sizes join
				// with separators, so [A, B, C] becomes A, separator, B, final separator, C. An
				// empty list yields an empty component.
				if (values.size() == 2) {
					yield message(RecapMessage.of(
						"result.veiled.list.pair",
						new RecapMessage.Nested(values.getFirst()),
						new RecapMessage.Nested(values.getLast())
					));
				}
				for (int i = 0; i < values.size(); i++) {
					if (i > 0) {
						out.append(Component.translatable(
							i == values.size() - 1
								? "result.veiled.list.final_separator"
								: "result.veiled.list.separator"
						));
					}
					out.append(message(values.get(i)));
				}
				yield out;
			}
		};
	}

	public Component translated(String key) {
		return markup(Language.getInstance().getOrDefault(key));
	}

	public Component markup(String literal) {
		MutableComponent result = Component.empty();
		for (VeiledMarkup.Token token : VeiledMarkup.parse(literal).tokens()) {
			switch (token.kind()) {
				case TEXT -> result.append(token.visible());
				case ROLE -> result.append(reference(new RecapLink.Role(token.id()), token.visible()));
				case TERM -> result.append(reference(new RecapLink.Term(token.id()), token.visible()));
				case CHANCE -> {
					// Looks up the setting "chance." plus the token id; if it is absent, the label
					// is followed by the unavailable text.
					String chance = references.capturedSettings().get("chance." + token.id());
					result.append(Component.literal(token.visible() + " ").append(
						chance == null ? Component.translatable("result.veiled.reference.unavailable") : Component.literal(chance)
					));
				}
			}
		}
		return result;
	}

	public Component reference(RecapLink link, String label) {
		// A refused link is reported under its toString, with reason ROLE for role links and TERM
		// otherwise. It is shown as its label, or as the unknown-role text, with no colour,
		// underline or token, so it never becomes clickable.
		if (!references.permits(link)) {
			diagnostic(
				link.toString(),
				RecapDiagnostics.Event.REFERENCE_MISSING,
				link instanceof RecapLink.Role ? RecapDiagnostics.Reason.ROLE : RecapDiagnostics.Reason.TERM
			);
			return label == null
				? Component.translatable("result.veiled.value.unknown_role")
				: Component.literal(label);
		}
		String key;
		ChatFormatting color;
		if (link instanceof RecapLink.Role roleLink) {
			// Cannot throw, because permits already confirmed the role is present.
			RecapRole role = references.role(roleLink.roleId()).orElseThrow();
			key = role.nameKey();
			color = VeiledRoleText.archetypeColor(role.displayArchetype());
		} else {
			GameTerm term = term(link);
			key = term.nameTranslationKey();
			color = link instanceof RecapLink.Team team
				? VeiledRoleText.teamColor(team.value().name())
				: link instanceof RecapLink.Archetype archetype
					? VeiledRoleText.archetypeColor(archetype.value().name())
					: RoleBookTermStyle.color(term);
		}
		// Dark shades are swapped for their lighter counterparts
		color = switch (color) {
			case DARK_GREEN -> ChatFormatting.GREEN;
			case DARK_RED -> ChatFormatting.RED;
			case DARK_AQUA -> ChatFormatting.AQUA;
			case DARK_PURPLE -> ChatFormatting.LIGHT_PURPLE;
			case DARK_GRAY -> ChatFormatting.GRAY;
			case DARK_BLUE -> ChatFormatting.BLUE;
			default -> color;
		};
		// The id is taken from tokens.size() before the new entry is added, which keeps the
		// numbering sequential.
		String token = tokens.computeIfAbsent(link, ignored -> {
			String id = "recap:" + tokens.size();
			links.put(id, link);
			return id;
		});
		MutableComponent visible = label == null
			? Component.translatable(key)
			: Component.literal(label);
		// Copied into an effectively final local for use inside the lambda.
		ChatFormatting shade = color;
		return visible.withStyle(style -> style.withColor(shade).withUnderlined(true).withInsertion(token));
	}

	/**
	 * Maps a non-role link to its GameTerm: Team.BAD uses the term id "evil", and other teams and
	 * archetypes use their lowercased enum name. Role links throw IllegalArgumentException, and
	 * permits depends on that.
	 */
	public static GameTerm term(RecapLink link) {
		return switch (link) {
			case RecapLink.Term term -> GameTerm.require(term.termId());
			case RecapLink.Team team -> GameTerm.require(
				team.value() == Team.BAD ? "evil" : team.value().name().toLowerCase(Locale.ROOT)
			);
			case RecapLink.Archetype archetype -> GameTerm.require(
				archetype.value().name().toLowerCase(Locale.ROOT)
			);
			case RecapLink.Role ignored -> throw new IllegalArgumentException("Role is not a term");
		};
	}

	/**
	 * A role gives its name, an archetype and team line, timing, description and, only when its
	 * key is non-empty, the after-death text. Other links give a name and a description, and a
	 * refused link gives a single unavailable line.
	 */
	public List<Component> detail(RecapLink link) {
		if (!references.permits(link)) {
			return List.of(Component.translatable("result.veiled.reference.unavailable"));
		}
		if (link instanceof RecapLink.Role roleLink) {
			RecapRole role = references.role(roleLink.roleId()).orElseThrow();
			ArrayList<Component> result = new ArrayList<>();
			result.add(reference(link, null));
			result.add(Component.empty()
				.append(reference(new RecapLink.Archetype(RoleArchetype.valueOf(role.displayArchetype())), null))
				.append(" · ")
				.append(reference(new RecapLink.Team(role.defaultTeam()), null)));
			result.add(translated(role.timingKey()));
			result.add(translated(role.descriptionKey()));
			if (!role.afterDeathKey().isEmpty()) {
				result.add(translated(role.afterDeathKey()));
			}
			return List.copyOf(result);
		}
		return List.of(reference(link, null), translated(term(link).descriptionTranslationKey()));
	}

	private void diagnostic(
		String localIdentity,
		RecapDiagnostics.Event event,
		RecapDiagnostics.Reason reason
	) {
		// At most 32 distinct identities are reported for each renderer, each recorded once with a
		// count of 1; after that, further failures are not recorded.
		if (diagnostics.size() < 32 && diagnostics.add(localIdentity)) {
			RecapDiagnostics.record(event, reason, 1L);
		}
	}
}
