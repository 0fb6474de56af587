/*
 * Immutable choice of a title template id with the contribution ids in order, the chosen ending
 * rule ids and the supporting fact ids; each list is copied and rejects null.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;

public record VictoryTitlePlan(
        String templateId,
        List<Long> orderedContributionIds,
        List<String> selectedEndingRuleIds,
        List<Long> supportingFactIds
) {
    public VictoryTitlePlan {
        orderedContributionIds = List.copyOf(orderedContributionIds);
        selectedEndingRuleIds = List.copyOf(selectedEndingRuleIds);
        supportingFactIds = List.copyOf(supportingFactIds);
    }
}
