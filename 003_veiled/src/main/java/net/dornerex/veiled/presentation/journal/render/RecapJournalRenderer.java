/*
 * Renders a MatchRecap as plain text with Markdown headings: title, subtitles, sorted settings,
 * then rows grouped under section headings. Every recap message is filled in the same way. Its
 * English catalog template is parsed, literal parts lose their markup, and slots take typed
 * arguments. Player, role, team, archetype and term references are resolved through lookup maps or
 * catalog keys built once per render.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.presentation.recap.BallotMessages;
import net.dornerex.veiled.presentation.recap.RecapPresentationRegistry;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;
import net.dornerex.veiled.presentation.recap.model.RecapRole;
import net.dornerex.veiled.presentation.recap.model.RecapSectionId;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.dornerex.veiled.presentation.text.TranslationTemplate;
import net.dornerex.veiled.presentation.text.VeiledMarkup;

public final class RecapJournalRenderer
{
    /**
     * Id-to-name maps shared by all message expansions in one render call.
     */
    private record TextContext(Map<UUID, String> players, Map<String, String> roles) {}

    public String render(MatchRecap recap)
    {
        // Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate key, so
        // duplicate player or role ids stop the render.
        var names = new TextContext(
                recap.players().stream().collect(Collectors.toUnmodifiableMap(RecapPlayer::id, RecapPlayer::name)),
                recap.roles().stream().collect(Collectors.toUnmodifiableMap(
                        RecapRole::id,
                        role -> EnglishCatalog.plainText(RecapPresentationRegistry.roleNameKey(role))
                ))
        );
        var result = new StringBuilder();

        result.append(message(recap.story().title(), names)).append('\n');
        recap.story().subtitles().forEach(subtitle -> result.append(message(subtitle.message(), names)).append('\n'));
        if (!recap.settings().isEmpty()) {
            result.append("\n## Match settings\n\n");
            // Copying into a TreeMap sorts settings by key, so their order does not depend on the
            // recap's map.
            new TreeMap<>(recap.settings()).forEach((key, value) -> result.append(key).append(": ").append(value).append('\n'));
        }

        // Starting from null forces a heading before the first row. After that a heading is
        // written whenever the section differs from the row before, so rows of one section must be
        // adjacent to avoid repeated headings.
        RecapSectionId previous = null;
        for (var row: recap.rows()) {
            if (!row.section().equals(previous)) {
                // The section kind's enum name is lowercased to build the catalog key, and that
                // template is formatted with the round number.
                var key = "result.veiled.section." + row.section().kind().name().toLowerCase(Locale.ROOT);

                result.append('\n')
                        .append(String.format(Locale.ROOT, EnglishCatalog.text(key), row.section().round()))
                        .append('\n');
                previous = row.section();
            }
            result.append(message(row.sentence(), names)).append('\n');
            // Details and ballot voters are indented two spaces under their row.
            row.details().forEach(detail -> result.append("  ").append(message(detail, names)).append('\n'));
            row.ballot().ifPresent(ballot -> ballot.voters()
                    .forEach(vote -> result.append("  ").append(message(BallotMessages.voter(vote), names)).append('\n')));
        }
        return result.toString();
    }

    private String message(RecapMessage message, TextContext names)
    {
        var result = new StringBuilder();

        // The template is split into literals and slots by argument count. Literals keep only
        // their plain text and slots are replaced by the argument at their index.
        for (var part: TranslationTemplate.parse(EnglishCatalog.text(message.key()), message.arguments().size())) {
            switch (part) {
                case TranslationTemplate.Literal literal ->
                        result.append(VeiledMarkup.parse(literal.value()).plainText());
                case TranslationTemplate.Slot slot -> result.append(argument(message.arguments().get(slot.index()), names));
            }
        }
        return result.toString();
    }

    private Object argument(RecapMessage.Argument argument, TextContext names)
    {
        return switch (argument) {
            // An unknown player id falls back to the UUID string. Both names and fallbacks are
            // escaped so Markdown characters show as typed.
            case RecapMessage.Player player -> markdownLiteral(names.players().getOrDefault(player.id(), player.id().toString()));
            // An unknown role id is still looked up in the catalog by its own name key.
            case RecapMessage.Role role -> names.roles().getOrDefault(
                    role.id(),
                    EnglishCatalog.plainText(RecapPresentationRegistry.roleNameKey(role.id()))
            );
            case RecapMessage.Text text -> markdownLiteral(text.value());
            // Numbers are returned as objects and appended through StringBuilder's Object
            // overload.
            case RecapMessage.Number number -> number.value();
            case RecapMessage.TeamRef team ->
                    EnglishCatalog.plainText("team.veiled." + team.value().name().toLowerCase(Locale.ROOT));
            case RecapMessage.ArchetypeRef archetype ->
                    EnglishCatalog.plainText("archetype.veiled." + archetype.value().name().toLowerCase(Locale.ROOT));
            case RecapMessage.TermRef term ->
                    EnglishCatalog.plainText(GameTerm.require(term.id()).nameTranslationKey());
            case RecapMessage.Nested nested -> message(nested.value(), names);
            case RecapMessage.Sequence sequence -> {
                var values = sequence.values().stream().map(value -> message(value, names)).toList();

                // Lists of three or more join all but the last with the separator text, then add
                // the final separator and the last item. A, B, C becomes A, separator, B, final
                // separator, C. Two items use the pair template and none gives an empty string.
                yield switch (values.size()) {
                    case 0 -> "";
                    case 1 -> values.getFirst();
                    case 2 -> String.format(Locale.ROOT, EnglishCatalog.text("result.veiled.list.pair"), values.get(0), values.get(1));
                    default ->
                            String.join(
                                    EnglishCatalog.text("result.veiled.list.separator"),
                                    values.subList(0, values.size() - 1)
                            ) + EnglishCatalog.text("result.veiled.list.final_separator") + values.getLast();
                };
            }
        };
    }

    /**
     * Backslashes are doubled first so the escapes added next are not escaped again. For example,
     * "a_b.c" becomes "a\_b\.c".
     */
    private String markdownLiteral(String value)
    {
        return value
                .replace("\\", "\\\\")
                .replaceAll("([`*_{}\\[\\]()#+.!<>~|])", "\\\\$1");
    }
}
