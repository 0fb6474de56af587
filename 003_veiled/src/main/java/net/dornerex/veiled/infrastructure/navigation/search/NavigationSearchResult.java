package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.List;

/**
 * Completed result of an asynchronous route search attempt.
 */
public sealed interface NavigationSearchResult permits NavigationSearchResult.Found,
        NavigationSearchResult.Unreachable, NavigationSearchResult.NoStartingNode,
        NavigationSearchResult.Incomplete {
    /** Completed search with an executable route. */
    record Found(NavigationRoutePlan plan) implements NavigationSearchResult {
        /** Creates a result whose plan uses the same route for every role. */
        public Found(NavigationRoute route) {
            // Both list arguments are empty and the same route fills both route arguments.
            this(new NavigationRoutePlan(List.of(), List.of(), route, route));
        }

        /** Returns the display route of the plan. */
        public NavigationRoute route() {
            // A Found built from a full plan may carry other routes; only the display route is
            // returned here.
            return plan.displayRoute();
        }
    }

    /** Completed search in a component unreachable from the start node. */
    record Unreachable() implements NavigationSearchResult {
    }

    /** Completed search without a current start containment node. */
    record NoStartingNode() implements NavigationSearchResult {
    }

    /** Completed search that could not be finished. */
    record Incomplete() implements NavigationSearchResult {
    }
}
