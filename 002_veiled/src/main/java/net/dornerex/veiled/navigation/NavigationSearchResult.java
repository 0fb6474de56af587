/*
 * The four outcomes of a route search: a found plan, an unreachable destination, no starting node,
 * or an incomplete search.
 */
package net.dornerex.veiled.navigation;

import java.util.List;

public sealed interface NavigationSearchResult
        permits NavigationSearchResult.Found,
        NavigationSearchResult.Unreachable,
        NavigationSearchResult.NoStartingNode,
        NavigationSearchResult.Incomplete {
    record Found(NavigationRoutePlan plan) implements NavigationSearchResult {
        /**
         * Wraps a bare route as both the raw and the display route, with no node ids or edges.
         */
        public Found(NavigationRoute route) {
            this(new NavigationRoutePlan(List.of(), List.of(), route, route));
        }

        /**
         * The route exposed here is the display route, not the raw one.
         */
        public NavigationRoute route() {
            return plan.displayRoute();
        }
    }

    record Unreachable() implements NavigationSearchResult {
    }

    record NoStartingNode() implements NavigationSearchResult {
    }

    record Incomplete() implements NavigationSearchResult {
    }
}
