package net.dornerex.veiled.map.cartography.editing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;

/// Identifies the page and editable object named by a cartography issue path.
///
/// The resolution translates `cartography.pages[<index>].<field>` paths into
/// the page and object ids, so a validation issue can focus the matching
/// editor target.
///
/// @param pageId the id of the page named by the path
/// @param objectId the id of the drawing element, hotspot, or world region the
///                 path addresses, or empty
/// @param section the cartography section the path exercises
public record CartographyIssueTarget(String pageId, String objectId, String section) {
    /**
     * Group 1 is the page index and group 2 is the remaining suffix, which may be empty, e.g.
     * `cartography.pages[3]`.
     */
    private static final Pattern PAGE = Pattern.compile("cartography\\.pages\\[(\\d+)\\](.*)");
    /**
     * This pattern matches only when the suffix begins directly with one of the three object lists
     * and an index.
     */
    private static final Pattern OBJECT = Pattern
            .compile("\\.(drawing\\.elements|hotspots|worldRegions)\\[(\\d+)\\].*");

    /// Resolves the page and object names in an issue path.
    ///
    /// Paths that name no existing page fall back to the base page settings.
    ///
    /// @param book the definition that owns the indexed pages
    /// @param path the issue path to resolve
    /// @return the resolved target, or null when there is no book or the path
    ///         is not a cartography path
    public static CartographyIssueTarget resolve(CartographyDefinition book, String path) {
        // The path must not be null. Any cartography path without a page index, such as
        // `cartography.palette`, resolves to the base page's settings.
        if (book == null || !path.startsWith("cartography"))
            return null;
        Matcher match = PAGE.matcher(path);
        if (!match.matches())
            return new CartographyIssueTarget(book.basePageId(), "", "settings");
        // `\d+` guarantees digits, but an index beyond int range makes parseInt throw.
        int index = Integer.parseInt(match.group(1));
        // An index past the end of the page list is treated like a path without a page, so the
        // issue still focuses somewhere.
        if (index >= book.pages().size())
            return new CartographyIssueTarget(book.basePageId(), "", "settings");
        MapPage page = book.pages().get(index);
        String suffix = match.group(2), id = "";
        Matcher object = OBJECT.matcher(suffix);
        // "projection" is tested before "worldRegions", and an object match below overrides
        // either. For example, `.projection.scaleX` gives "projection", while
        // `.hotspots[4].polygon` gives "hotspots".
        String section = suffix.contains("projection") ? "projection"
                : suffix.contains("worldRegions") ? "worldRegions" : "page";
        if (object.matches()) {
            section = object.group(1);
            int item = Integer.parseInt(object.group(2));
            // An object index past the end of its list yields an empty id but keeps the section,
            // so the editor still opens the right section. The default branch cannot be reached
            // because the pattern admits only three names.
            id = switch (section) {
                case "drawing.elements" -> item < page.drawing().elements().size()
                        ? ((MapElement) page.drawing().elements().get(item)).id()
                        : "";
                case "hotspots" -> item < page.hotspots().size()
                        ? ((MapHotspot) page.hotspots().get(item)).id()
                        : "";
                case "worldRegions" -> item < page.worldRegions().size()
                        ? ((MapWorldRegion) page.worldRegions().get(item)).id()
                        : "";
                default -> "";
            };
        }
        return new CartographyIssueTarget(page.id(), id, section);
    }
}
