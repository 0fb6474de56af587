/*
 * Builds a Lookout information domain for one observer and one target. Each capture reads the
 * match id and the candidate roles with their teams, then captures the observer's public world. If
 * the match and the role-relevant parts of the world are unchanged, it returns the previous
 * LookoutInputs. Otherwise it runs a budgeted search that asks, role by role, whether the target
 * could publicly hold that role. The finished search writes the domain instance's cache fields, so
 * later captures on the same instance can skip the search.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.publicmodel.CandidateRoles;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.session.state.GameSession;

final class LookoutDomains {
    private LookoutDomains() { }

    static InformationDomain forTarget(UUID observer, UUID target) {
        return new PublicLookoutDomain(observer, target);
    }

    private static final class PublicLookoutDomain extends InputInformationDomain {
        private final UUID observer, target;
        /**
         * These three fields form a cache of the last completed search. They are written together
         * only when a search finishes. cachedMatch stays null until then.
         */
        private UUID cachedMatch;
        private PublicWorldQuery.Inputs cachedWorld;
        private LookoutInputs cached;

        private PublicLookoutDomain(UUID observer, UUID target) {
            this.observer = Objects.requireNonNull(observer);
            this.target = Objects.requireNonNull(target);
        }

        @Override
        protected ExactWork<DomainInputs> beginCapture(GameSession session, ObservationRequest request) {
            UUID match = session.matchId().value();
            // Pairs each candidate role id with its team from content, so that LookoutTriples can
            // check the team mix without the session.
            List<LookoutInputs.RoleIdentity> roles = CandidateRoles.ids(session).stream()
                    .map(id -> new LookoutInputs.RoleIdentity(id, session.content().role(id).team())).toList();
            return PublicWorldQuery.beginCapture(session, observer, Set.of()).then(world -> {
                // While cachedMatch is null the equals check fails first, so sameRoleConstraints
                // is never handed a null previous world.
                if (match.equals(cachedMatch) && sameRoleConstraints(world, cachedWorld)) return ExactWork.completed(cached);
                return search(match, world, roles);
            });
        }

        private ExactWork<DomainInputs> search(UUID match, PublicWorldQuery.Inputs world,
                List<LookoutInputs.RoleIdentity> roles) {
            return new ExactWork<>() {
                // The fields index and query survive between advance calls. A search stopped by an
                // exhausted budget therefore resumes at the same role and keeps advancing its
                // in-flight query instead of restarting it.
                private final HashSet<String> possible = new HashSet<>();
                private int index;
                private ExactWork<Boolean> query;
                private LookoutInputs result;

                @Override
                public boolean advance(ResolutionWorkBudget budget) {
                    if (result != null) return true;
                    while (index < roles.size()) {
                        String id = roles.get(index).id();
                        if (query == null) {
                            // One budget unit is spent per role query started, before that query
                            // does its own budgeted work.
                            if (!budget.trySpend()) return false;
                            query = new PublicWorldQuery(world).role(target, role -> role.id().equals(id)).beginWork();
                        }
                        if (!query.advance(budget)) return false;
                        if (query.completedValue()) possible.add(id);
                        // Clearing query marks that the next role needs a fresh query and a fresh
                        // spend.
                        query = null;
                        index++;
                    }
                    result = new LookoutInputs(roles, possible);
                    // The cache is written only after every role has been checked, so a partial
                    // search is never cached.
                    cachedMatch = match; cachedWorld = world; cached = result;
                    return true;
                }
                @Override public DomainInputs completedValue() { return Objects.requireNonNull(result, "Lookout capture is incomplete"); }
                // Cancelling stops only the in-flight query. An already completed result and the
                // cache are left as they are.
                @Override public void cancel() { if (query != null) query.cancel(); }
            };
        }

        /**
         * A cache hit requires all of these fields to match. Content is compared by reference, so
         * an equal but distinct content object counts as a change.
         */
        private static boolean sameRoleConstraints(PublicWorldQuery.Inputs current, PublicWorldQuery.Inputs previous) {
            return current.content() == previous.content()
                    && current.configuration().equals(previous.configuration())
                    && current.seats().equals(previous.seats())
                    && current.apparentRole().equals(previous.apparentRole())
                    && current.teammates().equals(previous.teammates())
                    && current.absentClaims().equals(previous.absentClaims())
                    && current.transitions().equals(previous.transitions())
                    && current.registrationPool().equals(previous.registrationPool());
        }
    }
}
