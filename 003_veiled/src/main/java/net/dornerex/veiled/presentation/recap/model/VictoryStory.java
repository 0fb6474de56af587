/*
 * Immutable account of how a match ended: a required title, subtitles and ending rule ids, plus
 * optional contributions, edges and a title plan.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Objects;

public record VictoryStory(
RecapMessage title,
List<RecapSubtitle> subtitles,
List<String> endingRuleIds,
List<ResultContribution> contributions,
List<ResultEdge> edges,
VictoryTitlePlan titlePlan
) {
    /**
     * Builds a story with no contributions or edges and a null title plan.
     */
    public VictoryStory(RecapMessage title, List<RecapSubtitle> subtitles, List<String> endingRuleIds) {
        this(title, subtitles, endingRuleIds, List.of(), List.of(), null);
    }

    /**
     * Only title is null-checked, so titlePlan may stay null; the four lists are copied and reject
     * null.
     */
    public VictoryStory {
        Objects.requireNonNull(title);
        subtitles = List.copyOf(subtitles);
        endingRuleIds = List.copyOf(endingRuleIds);
        contributions = List.copyOf(contributions);
        edges = List.copyOf(edges);
    }
}
