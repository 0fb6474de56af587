/*
 * Decides whether some assignment of roles to seats fits what one observer can see in public.
 * beginCapture turns a GameSession into an immutable Inputs snapshot in budgeted steps. The
 * snapshot holds seats, life states, visible teammates, role ids ruled out by safe-claim
 * knowledge, the phases of requested facts, and role-change chains resolved at each captured
 * boundary. A query built on those Inputs gathers per-seat role and registration constraints, plus
 * witnesses of the form "some listed player satisfies this". A Cursor narrows each seat to its
 * allowed role ids, branches depth first over witness and observer choices, and checks each
 * narrowed seat list as a roster, stopping at the first match.
 */
package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.RoleModifierLifePolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeDeliveryHistory;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class PublicWorldQuery {
	/**
	 * A point in the ledger at which a player's role is read: Current counts every role change,
	 * and the other two count only the changes before a fact or before a round's night resolution.
	 */
	public sealed interface RoleBoundary permits RoleBoundary.Current, RoleBoundary.BeforeFact,
			RoleBoundary.BeforeNightResolution {
		record Current() implements RoleBoundary {
		}

		record BeforeFact(long exclusiveFactId) implements RoleBoundary {
		}

		/**
		 * Counts changes from earlier rounds, plus changes in the selected round whose phase is
		 * not NIGHT_RESOLUTION.
		 */
		record BeforeNightResolution(int selectedRound) implements RoleBoundary {
		}
	}

	/**
	 * transitions maps each captured boundary to, per player, starting role id to the role id
	 * reached; roleAt throws for a boundary that beginCapture did not include.
	 */
	public record Inputs(ContentCatalog content, RosterConfiguration configuration, List<UUID> seats, UUID observer,
			String apparentRole, boolean villagerAppearance, List<VisibleTeammate> teammates,
			Set<String> absentClaims, Map<RoleBoundary, Map<UUID, Map<String, String>>> transitions,
			Map<UUID, Boolean> life, Map<Long, MatchPhase> phases, long firstDeath, int round, MatchPhase phase,
			List<RoleDefinition> registrationPool) {
		/**
		 * Every collection is copied into an unmodifiable form, so the snapshot cannot change
		 * after capture.
		 */
		public Inputs {
			seats = List.copyOf(seats);
			teammates = List.copyOf(teammates);
			absentClaims = Set.copyOf(absentClaims);
			// The two outer map levels are rebuilt and each innermost map is copied, so all three
			// levels are unmodifiable.
			transitions = transitions.entrySet().stream().collect(java.util.stream.Collectors.toUnmodifiableMap(
					Map.Entry::getKey, boundary -> boundary.getValue().entrySet().stream()
							.collect(java.util.stream.Collectors.toUnmodifiableMap(
									Map.Entry::getKey,
									subject -> Map.copyOf(subject.getValue())))));
			life = Map.copyOf(life);
			phases = Map.copyOf(phases);
			registrationPool = List.copyOf(registrationPool);
		}

		public RoleDefinition roleAt(UUID player, RoleDefinition starting, RoleBoundary boundary) {
			Map<UUID, Map<String, String>> table = transitions.get(boundary);
			if (table == null) {
				throw new IllegalStateException("Role boundary was not captured: " + boundary);
			}
			// A player or starting role with no entry had no change inside the boundary, so the
			// starting role is returned as it is.
			String result = table.getOrDefault(player, Map.of()).get(starting.id());
			return result == null ? starting : content.role(result);
		}
	}

	public record VisibleTeammate(UUID player, RoleArchetype archetype, boolean possibleGoon, boolean recruited) {
	}

	/**
	 * Captures immutable world facts incrementally and normalizes every transition reachable from any
	 * supported historical role boundary.
	 */
	public static ExactWork<Inputs> beginCapture(GameSession session, UUID observer,
			Set<Long> historicalRegistrationFacts) {
		// With no selected rounds, only the current round's BeforeNightResolution boundary is
		// captured, besides Current and the requested facts.
		return beginCapture(session, observer, historicalRegistrationFacts, Set.of());
	}

	public static ExactWork<Inputs> beginCapture(GameSession session, UUID observer,
			Set<Long> historicalRegistrationFacts, Set<Integer> selectedRounds) {
		// Seats, life states, teammates and the candidate pool are read at once; only knowledge,
		// fact phases, the ledger scan and normalization are deferred to advance.
		HistoryPrefix history = new HistoryPrefix(session.ledger());
		int round = session.round();
		MatchPhase phase = session.phase();
		ContentCatalog content = session.content();
		RosterConfiguration configuration = session.rosterConfiguration();
		GamePlayer viewer = session.player(observer);
		RoleDefinition apparent = viewer.role().apparentDefinition();
		Team viewerTeam = viewer.effectiveTeam();
		ArrayList<UUID> seats = new ArrayList<>();
		ArrayList<VisibleTeammate> teammates = new ArrayList<>();
		LinkedHashMap<UUID, Boolean> life = new LinkedHashMap<>();
		for (GamePlayer player : session.playersBySeat()) {
			seats.add(player.id());
			life.put(player.id(), player.alive());
			// Teammates are listed only for a BAD viewer and include every effectively BAD player,
			// the viewer among them; recruited marks an effective team that differs from the
			// role's own team.
			if (viewerTeam == Team.BAD && player.effectiveTeam() == Team.BAD) {
				RoleDefinition role = player.role().definition();
				teammates.add(new VisibleTeammate(
						player.id(),
						role.archetype(),
						RoleFamilies.GOON.contains(role.id()),
						player.effectiveTeam() != role.team()));
			}
		}
		// Long.MAX_VALUE stands for the live boundary, which needs no captured phase, so it is
		// dropped; the rest are sorted so phases are looked up in fact order.
		List<Long> requestedFacts = historicalRegistrationFacts.stream()
				.filter(id -> id != Long.MAX_VALUE).sorted().toList();
		// Records compare by value, so a selected round equal to the current round, or a repeated
		// fact, adds no second boundary.
		LinkedHashSet<RoleBoundary> boundaries = new LinkedHashSet<>();
		boundaries.add(new RoleBoundary.Current());
		boundaries.add(new RoleBoundary.BeforeNightResolution(round));
		selectedRounds.stream().sorted().forEach(
				selected -> boundaries.add(new RoleBoundary.BeforeNightResolution(selected)));
		requestedFacts.forEach(id -> boundaries.add(new RoleBoundary.BeforeFact(id)));
		List<RoleDefinition> registrationPool =
				CandidateRoles.ids(session).stream().sorted().map(content::role).toList();
		// The lease must be closed both when the knowledge scan ends and on cancel.
		KnowledgeDeliveryHistory.ReadLease delivered = viewer.knowledge().history().retainBaseline();
		return new ExactWork<>() {
			private record Normalization(RoleBoundary boundary, UUID player, String starting) {
			}

			private final Set<String> absentClaims = new LinkedHashSet<>();
			private final Map<UUID, List<RecordedFact<RoleChangeRecord>>> changes = new LinkedHashMap<>();
			private final Map<RoleBoundary, Map<UUID, Map<String, String>>> transitions = new LinkedHashMap<>();
			private final Map<Long, MatchPhase> phases = new LinkedHashMap<>();
			// Consumed across advance calls so that a budget stop resumes at the next fact.
			private final Iterator<Long> phaseFacts = requestedFacts.iterator();
			private Iterator<Normalization> normalization;
			private long knowledgeCursor;
			private boolean knowledgeComplete;
			// Long.MAX_VALUE means no death was recorded; identities depends on this when it
			// compares against factId.
			private long firstDeath = Long.MAX_VALUE;
			private Inputs result;
			private boolean cancelled;

			// Runs its stages in a fixed order, each resuming where it stopped: knowledge rows,
			// fact phases, ledger scan, then normalization. A false result means the budget ran
			// out. Each row, fact and normalization task costs one trySpend.
			@Override
			public boolean advance(ResolutionWorkBudget budget) {
				if (cancelled) {
					throw new IllegalStateException("Cancelled world capture");
				}
				if (result != null) {
					return true;
				}
				// knowledgeCursor holds the last row id read, so the scan resumes after it in the
				// next call.
				while (!knowledgeComplete) {
					if (!budget.trySpend()) {
						return false;
					}
					KnowledgeDeliveryHistory.Row row = delivered.nextRowAfter(knowledgeCursor);
					if (row == null) {
						delivered.close();
						knowledgeComplete = true;
						break;
					}
					knowledgeCursor = row.id();
					// Rows not visible at the lease's revision are skipped, but the cursor still
					// moves past them.
					if (!row.visibleAt(delivered.revision())) {
						continue;
					}
					KnowledgeEntry entry = row.value();
					// Every role id named by either safe-claims source becomes an absent claim,
					// which seatPredicate then excludes for every seat.
					if (entry.source().equals("instigator_safe_claims")
							|| entry.source().equals("snitch_safe_claims")) {
						absentClaims.addAll(entry.value().roleIds());
					}
				}
				while (phaseFacts.hasNext()) {
					if (!budget.trySpend()) {
						return false;
					}
					long id = phaseFacts.next();
					// Fact ids must lie between 1 and the last fact of the captured history
					// prefix.
					if (id < 1L || id > history.throughFact()) {
						throw new IllegalArgumentException("Fact is outside captured history");
					}
					phases.put(id, session.ledger().fact(id).orElseThrow().context().phase());
				}
				// Groups role changes by player in the order visit reports them, which transform
				// follows, and keeps the lowest id among death records.
				boolean scanned = history.visit(budget, fact -> {
					if (fact.value() instanceof RoleChangeRecord) {
						changes.computeIfAbsent(((RoleChangeRecord) fact.value()).player(),
								ignored -> new ArrayList<>()).add(new RecordedFact<>(
								fact.id(), fact.context(), (RoleChangeRecord) fact.value()));
					}
					if (fact.value() instanceof net.dornerex.veiled.game.mechanics.death.model.DeathRecord) {
						firstDeath = Math.min(firstDeath, fact.id());
					}
				});
				// When the ledger scan is not finished, normalization waits for a later call.
				if (!scanned) {
					return false;
				}
				if (normalization == null) {
					// Built only once. Every boundary gets an empty table, so roleAt never throws
					// for it. One task is queued per player and distinct previousRole. Any other
					// starting role can never match a change and falls back to itself.
					normalization = boundaries.stream().flatMap(boundary -> {
						transitions.put(boundary, new LinkedHashMap<>());
						return changes.entrySet().stream().flatMap(subject -> subject.getValue()
								.stream().map(change -> change.value().previousRole()).distinct().map(
										starting -> new Normalization(boundary, subject.getKey(), starting)));
					}).toList().iterator();
				}
				while (normalization.hasNext()) {
					if (!budget.trySpend()) {
						return false;
					}
					Normalization next = normalization.next();
					String reached = transform(changes.get(next.player()), next.starting(),
							next.boundary());
					// Only changed roles are stored, so roleAt's missing-entry case means
					// unchanged.
					if (!reached.equals(next.starting())) {
						transitions.get(next.boundary()).computeIfAbsent(next.player(),
								ignored -> new LinkedHashMap<>()).put(next.starting(), reached);
					}
				}
				// The per-player change lists are only needed for normalization and are released
				// before the snapshot is built.
				changes.clear();
				result = new Inputs(content, configuration, seats, observer, apparent.id(),
						apparent.team() == Team.GOOD && apparent.archetype() == RoleArchetype.VILLAGER,
						teammates, absentClaims, transitions, life, phases, firstDeath, round, phase,
						registrationPool);
				return true;
			}

			@Override
			public Inputs completedValue() {
				if (result == null || cancelled) {
					throw new IllegalStateException("World capture is incomplete");
				}
				return result;
			}

			@Override
			public void cancel() {
				// Marks the work cancelled so that advance and completedValue throw from then on,
				// then releases the lease and the partial state.
				cancelled = true;
				delivered.close();
				absentClaims.clear();
				changes.clear();
				transitions.clear();
				phases.clear();
				result = null;
			}
		};
	}

	/** Follows the chain of role changes from a starting role, counting only changes inside the boundary. */
	static String transform(List<RecordedFact<RoleChangeRecord>> changes, String starting,
			RoleBoundary boundary) {
		String role = starting;
		for (RecordedFact<RoleChangeRecord> fact : changes) {
			// Example: A to B at fact 5 in round 1 outside NIGHT_RESOLUTION, then B to C at fact 9
			// in round 2 during NIGHT_RESOLUTION, starting from A. Current gives C,
			// BeforeNightResolution(2) gives B, and BeforeFact(5) gives A.
			boolean included = switch (boundary) {
				case RoleBoundary.Current ignored -> true;
				case RoleBoundary.BeforeFact before -> fact.id() < before.exclusiveFactId();
				case RoleBoundary.BeforeNightResolution night -> fact.context().round()
						< night.selectedRound() || fact.context().round() == night.selectedRound()
						&& fact.context().phase() != MatchPhase.NIGHT_RESOLUTION;
			};
			// Changes apply in list order, so a change listed before the change that produces its
			// previousRole is not followed.
			if (included && fact.value().previousRole().equals(role)) {
				role = fact.value().newRole();
			}
		}
		return role;
	}

	private final Inputs inputs;
	/**
	 * When set, possible() sends each roster candidate to this session's cached check instead of
	 * stepping a RosterPlanner.
	 */
	private final GameSession legacySession;

	/**
	 * Per seat, the AND of every role constraint, tested against the seat's starting role.
	 */
	private final Map<UUID, Predicate<RoleDefinition>> roles = new LinkedHashMap<>();

	private record RegistrationSubject(UUID player, boolean alive, long factId) {
	}

	/**
	 * Keyed by player, life state and fact, so the same seat can be constrained at several points
	 * in history.
	 */
	private final Map<RegistrationSubject, Predicate<RegistrationIdentity>> registrations =
			new LinkedHashMap<>();

	private record RoleWitness(List<UUID> players,
			BiPredicate<UUID, RoleDefinition> predicate) {
	}

	private final List<RoleWitness> witnesses = new ArrayList<>();

	public PublicWorldQuery(GameSession session, UUID observer) {
		// Selects every round from 0 through the current one and no historical facts.
		// roleBeforeNight works for any of those rounds, but registrationAt with any fact other
		// than Long.MAX_VALUE throws during the search.
		this((Inputs) beginCapture(session, observer, Set.of(),
				IntStream.rangeClosed(0, session.round()).boxed()
						.collect(java.util.stream.Collectors.toSet())).finish(), session);
	}

	public PublicWorldQuery(Inputs inputs) {
		this(inputs, null);
	}

	private PublicWorldQuery(Inputs inputs, GameSession legacySession) {
		this.inputs = inputs;
		this.legacySession = legacySession;
		// The observer's current role must be the one they see, or the mummer when what they see
		// is a GOOD VILLAGER.
		role(inputs.observer(), candidate -> candidate.id()
				.equals(inputs.apparentRole()) || inputs.villagerAppearance()
				&& candidate.id().equals("mummer"));
		for (VisibleTeammate teammate : inputs.teammates()) {
			// A possible goon may be any GOON-family role or a BAD ACCOMPLICE; any other teammate
			// must keep the visible archetype and be BAD, unless recruited.
			role(teammate.player(), candidate -> teammate.possibleGoon()
					? RoleFamilies.GOON.contains(candidate.id()) || candidate.team() == Team.BAD
							&& candidate.archetype() == RoleArchetype.ACCOMPLICE
					: (teammate.recruited() || candidate.team() == Team.BAD)
							&& candidate.archetype() == teammate.archetype());
		}
	}

	public PublicWorldQuery role(UUID player, Predicate<RoleDefinition> predicate) {
		// Integer.MAX_VALUE is the sentinel that roleAt maps to the Current boundary.
		return roleBeforeNight(player, Integer.MAX_VALUE, predicate);
	}

	private RoleDefinition roleAt(UUID player, RoleDefinition starting, int selectedRound) {
		return inputs.roleAt(player, starting, selectedRound == Integer.MAX_VALUE
				? new RoleBoundary.Current() : new RoleBoundary.BeforeNightResolution(selectedRound));
	}

	public PublicWorldQuery roleBeforeNight(UUID player, Predicate<RoleDefinition> predicate) {
		// The BeforeNightResolution boundary for this round is always captured, because
		// beginCapture adds the current round.
		return roleBeforeNight(player, inputs.round(), predicate);
	}

	public PublicWorldQuery roleBeforeNight(UUID player, int selectedRound,
			Predicate<RoleDefinition> predicate) {
		// Constraints on one seat are ANDed. Each receives the starting role and tests the role
		// reached at the boundary, which must have been captured.
		roles.merge(player,
				starting -> predicate.test(roleAt(player, starting, selectedRound)),
				Predicate::and);
		return this;
	}

	public PublicWorldQuery somePlayer(List<UUID> players, Predicate<RoleDefinition> predicate) {
		return somePlayerBeforeNight(players, Integer.MAX_VALUE, predicate);
	}

	public PublicWorldQuery somePlayerBeforeNight(List<UUID> players,
			Predicate<RoleDefinition> predicate) {
		return somePlayerBeforeNight(players, inputs.round(), predicate);
	}

	public PublicWorldQuery somePlayerBeforeNight(List<UUID> players, int selectedRound,
			Predicate<RoleDefinition> predicate) {
		// A witness over a single player is a plain role constraint on that seat.
		if (players.size() == 1) {
			return roleBeforeNight(players.getFirst(), selectedRound, predicate);
		}
		// Every listed player must be seated or the search throws; an empty list leaves no choice,
		// so the search reports the world impossible.
		witnesses.add(new RoleWitness(List.copyOf(players), (player, role) ->
				predicate.test(roleAt(player, role, selectedRound))));
		return this;
	}

	public PublicWorldQuery someRegistration(List<UUID> players,
			Predicate<RegistrationIdentity> predicate) {
		// Tests the current role and the current life state against the live phase; the witness
		// holds for a player when any possible registration matches.
		witnesses.add(new RoleWitness(List.copyOf(players), (player, role) ->
				identities(roleAt(player, role, Integer.MAX_VALUE),
						inputs.life().get(player), Long.MAX_VALUE).stream().anyMatch(predicate)));
		return this;
	}

	/** Constrains one seat's current-state registration possibilities. */
	public PublicWorldQuery registration(UUID player, Predicate<RegistrationIdentity> predicate) {
		return registration(player, inputs.life().get(player), predicate);
	}

	public PublicWorldQuery registration(UUID player, boolean alive,
			Predicate<RegistrationIdentity> predicate) {
		return registrationAt(player, alive, Long.MAX_VALUE, predicate);
	}

	/**
	 * Constrains a seat's registration. `Long.MAX_VALUE` is the live query boundary; an older fact uses
	 * the phase recorded with that fact.
	 */
	public PublicWorldQuery registrationAt(UUID player, boolean alive, long factId,
			Predicate<RegistrationIdentity> predicate) {
		// A repeated key ANDs the new predicate in. A fact other than Long.MAX_VALUE must have
		// been passed to beginCapture, or the search throws when it reaches this seat.
		registrations.merge(new RegistrationSubject(player, alive, factId), predicate,
				Predicate::and);
		return this;
	}

	/** Runs the exact public-world search to completion. */
	public boolean possible() {
		// Passes the session this query was built from, which is null for a query built from
		// Inputs alone.
		Cursor cursor = new Cursor(legacySession);
		while (!cursor.step()) {
			// Steps synchronously; beginWork offers the budgeted form.
		}
		return cursor.possible();
	}

	public Cursor begin() {
		return new Cursor(null);
	}

	public ExactWork<Boolean> beginWork() {
		Cursor cursor = begin();
		return new ExactWork<>() {
			private boolean complete;

			@Override
			public boolean advance(ResolutionWorkBudget budget) {
				// Each budget unit pays for exactly one cursor step, so a long roster match is
				// spread over many advance calls.
				while (!complete && budget.trySpend()) {
					complete = cursor.step();
				}
				return complete;
			}

			@Override
			public Boolean completedValue() {
				if (!complete) {
					throw new IllegalStateException("Public world search is incomplete");
				}
				return cursor.possible();
			}
		};
	}

	private Predicate<RoleDefinition> seatPredicate(UUID player) {
		// A role id from a safe-claims entry is excluded for every seat, before any other
		// constraint applies.
		Predicate<RoleDefinition> predicate = role -> !inputs.absentClaims().contains(role.id());
		predicate = predicate.and(roles.getOrDefault(player, role -> true));
		for (Map.Entry<RegistrationSubject, Predicate<RegistrationIdentity>> entry :
				registrations.entrySet()) {
			if (!entry.getKey().player().equals(player)) {
				continue;
			}
			// Each registration key for this seat must hold. The starting role is mapped to its
			// role just before the key's fact, or to the current role for Long.MAX_VALUE, and then
			// at least one possible registration must match.
			predicate = predicate.and(role -> identities(
					roleAtFact(player, role, entry.getKey().factId()), entry.getKey().alive(),
					entry.getKey().factId()).stream().anyMatch(entry.getValue()));
		}
		return predicate;
	}

	/**
	 * A single search run. It first fills each seat's allowed set one role per step, then pops
	 * witness and identity choices from a depth-first stack. Roster checks run before the stack,
	 * so each candidate is settled before another is made.
	 */
	public final class Cursor {
		/**
		 * constraints holds an allowed role-id set per seat. witness is the index of the next
		 * witness to meet, where required.size() means the observer stage. player is the next
		 * choice to try.
		 */
		private record WitnessStep(List<Set<String>> constraints, int witness, int player) {
		}

		private final Deque<WitnessStep> pending = new ArrayDeque<>();
		/**
		 * Witnesses are copied when the cursor is made, but roles and registrations are read only
		 * as each seat is initialized.
		 */
		private final List<RoleWitness> required = List.copyOf(witnesses);
		private final RosterPlanner planner = new RosterPlanner(inputs.content());
		private final GameSession synchronousCacheOwner;
		private final Deque<List<Set<String>>> rosterCandidates = new ArrayDeque<>();
		private final List<Set<String>> seatConstraints = new ArrayList<>();
		private List<RoleDefinition> pool;
		private Predicate<RoleDefinition> seatPredicate;
		private Set<String> seatAllowed;
		private int roleIndex;
		private RosterPlanner.MatchingCursor roster;
		private boolean found;
		private boolean complete;

		private Cursor(GameSession synchronousCacheOwner) {
			this.synchronousCacheOwner = synchronousCacheOwner;
		}

		public boolean step() {
			if (complete) {
				return true;
			}
			// Seat setup costs one step per pool role per seat and reports not done.
			if (seatConstraints.size() < inputs.seats().size()) {
				initializeSeat();
				return false;
			}
			// A running roster match takes priority, and its answer is read only once it has
			// finished.
			if (roster != null) {
				if (!roster.step()) {
					return false;
				}
				found = roster.possible();
				roster = null;
			} else if (!rosterCandidates.isEmpty()) {
				List<Set<String>> candidates = rosterCandidates.removeFirst();
				if (synchronousCacheOwner != null) {
					found = synchronousCacheOwner.information().publicWorldPossible(
							inputs.configuration(), candidates);
				} else {
					// Each seat becomes a predicate over its allowed ids, in seat order.
					roster = planner.beginMatching(inputs.configuration(), candidates.stream()
							.map(ids -> (Predicate<RoleDefinition>) role ->
									ids.contains(role.id())).toList());
				}
			} else if (!pending.isEmpty()) {
				WitnessStep next = pending.removeFirst();
				if (next.witness() == required.size()) {
					addObserverIdentity(next);
				} else {
					addWitness(next);
				}
			}
			// Stops at the first match. Otherwise it ends only when no roster, candidate or
			// pending step is left. With zero seats, no root step is ever queued, so the answer is
			// false.
			complete = found || roster == null && rosterCandidates.isEmpty() && pending.isEmpty();
			return complete;
		}

		public boolean possible() {
			if (!complete) {
				throw new IllegalStateException("Public world search is incomplete");
			}
			return found;
		}

		private void initializeSeat() {
			if (pool == null) {
				// The pool is sorted by id, so seat sets and later choices are built in a stable
				// order.
				pool = inputs.configuration().possibleRoleIds().stream().sorted()
						.map(inputs.content()::role).toList();
			}
			if (seatPredicate == null) {
				seatPredicate = PublicWorldQuery.this.seatPredicate(
						inputs.seats().get(seatConstraints.size()));
				seatAllowed = new LinkedHashSet<>();
				roleIndex = 0;
			}
			// Tests one pool role per call; the call after the last role stores the seat's set and
			// moves to the next seat.
			if (roleIndex < pool.size()) {
				RoleDefinition role = pool.get(roleIndex++);
				if (seatPredicate.test(role)) {
					seatAllowed.add(role.id());
				}
				return;
			}
			seatConstraints.add(Set.copyOf(seatAllowed));
			seatPredicate = null;
			seatAllowed = null;
			// The root step is queued only after the last seat, so witnesses start from the
			// complete per-seat constraints.
			if (seatConstraints.size() == inputs.seats().size()) {
				pending.add(new WitnessStep(List.copyOf(seatConstraints), 0, 0));
			}
		}

		/**
		 * Runs once every witness holds. Each role id still allowed for the observer's seat
		 * becomes a candidate of its own, in sorted order, pinned to that single role.
		 */
		private void addObserverIdentity(WitnessStep next) {
			int observerSeat = inputs.seats().indexOf(inputs.observer());
			List<String> identities = next.constraints().get(observerSeat).stream().sorted().toList();
			if (next.player() == identities.size()) {
				return;
			}
			// The step for the next choice goes on the front before this choice is handled, so
			// choices are tried one at a time in order.
			pending.addFirst(new WitnessStep(next.constraints(), next.witness(),
					next.player() + 1));
			String identity = identities.get(next.player());
			java.util.ArrayList<Set<String>> narrowed = new java.util.ArrayList<>(next.constraints());
			narrowed.set(observerSeat, Set.of(identity));
			String current = roleAt(inputs.observer(), inputs.content().role(identity),
					Integer.MAX_VALUE).id();
			// When the chosen starting role ends as the mummer and differs from what the observer
			// sees, the seen role is removed from every seat's set, the observer's included.
			if (!current.equals(inputs.apparentRole()) && current.equals("mummer")) {
				for (int subject = 0; subject < narrowed.size(); subject++) {
					HashSet<String> allowed = new HashSet<>(narrowed.get(subject));
					allowed.remove(inputs.apparentRole());
					narrowed.set(subject, Set.copyOf(allowed));
				}
			}
			rosterCandidates.add(narrowed);
		}

		/**
		 * Tries the listed players in order. For the chosen player it keeps only the seat's roles
		 * that satisfy the witness, then moves on to the next witness.
		 */
		private void addWitness(WitnessStep next) {
			RoleWitness witness = required.get(next.witness());
			if (next.player() == witness.players().size()) {
				return;
			}
			UUID player = witness.players().get(next.player());
			// The alternative of the next listed player is queued first, so it is tried only after
			// this branch has run out.
			pending.addFirst(new WitnessStep(next.constraints(), next.witness(),
					next.player() + 1));
			int seat = inputs.seats().indexOf(player);
			if (seat < 0) {
				throw new IllegalArgumentException("Unknown public witness " + player);
			}
			// Example: a seat allowed {a, b} whose predicate accepts only a is narrowed to {a}; if
			// nothing is accepted, this player is dropped and the queued alternative runs next.
			Set<String> allowed = next.constraints().get(seat).stream()
					.filter(id -> witness.predicate().test(player, inputs.content().role(id)))
					.collect(java.util.stream.Collectors.toUnmodifiableSet());
			if (allowed.isEmpty()) {
				return;
			}
			java.util.ArrayList<Set<String>> narrowed = new java.util.ArrayList<>(next.constraints());
			narrowed.set(seat, allowed);
			pending.addFirst(new WitnessStep(narrowed, next.witness() + 1, 0));
		}
	}

	/**
	 * Builds every identity the role could show at the given life state and fact. It starts from
	 * the role itself, expands through its registration modifiers, then applies the special roles
	 * and phases below.
	 */
	private List<RegistrationIdentity> identities(RoleDefinition role, boolean alive, long factId) {
		List<RoleDefinition> pool = inputs.registrationPool();
		List<RegistrationIdentity> values = List.of(new RegistrationIdentity(
				role.id(), role.team(), role.archetype()));
		for (RoleModifierBinding<RegistrationModifier> binding : role.registrationModifiers()) {
			// A dead player keeps only the modifiers whose life policy is ALIVE_OR_DEAD.
			if (!alive && binding.lifePolicy() != RoleModifierLifePolicy.ALIVE_OR_DEAD) {
				continue;
			}
			// Each modifier maps every identity found so far to its public possibilities, so
			// modifiers compound in binding order.
			values = values.stream().flatMap(identity ->
					binding.modifier().publicPossibilities(pool, identity).stream()).distinct().toList();
		}
		LinkedHashSet<RegistrationIdentity> expanded = new LinkedHashSet<>(values);
		if (role.id().equals("apprentice") || role.id().equals("heir")) {
			for (Team team : Team.values()) {
				expanded.add(new RegistrationIdentity(role.id(), team, role.archetype()));
			}
		}
		if (RoleFamilies.GOON.contains(role.id())) {
			for (Team team : Team.values()) {
				expanded.add(new RegistrationIdentity("goon", team, RoleArchetype.NEUTRAL));
			}
			// Any goon_burdener identity, including one a modifier produced, is removed here.
			expanded.removeIf(identity -> identity.roleId().equals("goon_burdener"));
		}
		// The mummer's identities are replaced by every GOOD VILLAGER in the pool; the phase and
		// mimic additions below can still add to them.
		if (role.id().equals("mummer")) {
			expanded.clear();
			pool.stream().filter(candidate -> candidate.team() == Team.GOOD
							&& candidate.archetype() == RoleArchetype.VILLAGER)
					.forEach(candidate -> expanded.add(new RegistrationIdentity(
							candidate.id(), candidate.team(), candidate.archetype())));
		}
		// The live boundary uses the snapshot's phase; a historical fact must have its phase
		// captured, or this throws.
		MatchPhase phase = factId == Long.MAX_VALUE ? inputs.phase()
				: java.util.Objects.requireNonNull(inputs.phases().get(factId),
						"Historical registration fact was not captured");
		// During NIGHT_RESOLUTION, when forger is a possible role, every GOOD pool role becomes a
		// possible identity for any role.
		if (phase == MatchPhase.NIGHT_RESOLUTION
				&& inputs.configuration().possibleRoleIds().contains("forger")) {
			pool.stream().filter(candidate -> candidate.team() == Team.GOOD)
					.forEach(candidate -> expanded.add(new RegistrationIdentity(
							candidate.id(), candidate.team(), candidate.archetype())));
		}
		// Example: with the first death at fact 12, the live boundary Long.MAX_VALUE lets a mimic
		// show any pool role, but fact 10 does not. With no death, firstDeath is Long.MAX_VALUE,
		// which never compares lower.
		if (role.id().equals("mimic") && inputs.firstDeath() < factId) {
			pool.forEach(candidate -> expanded.add(new RegistrationIdentity(
					candidate.id(), candidate.team(), candidate.archetype())));
		}
		return List.copyOf(expanded);
	}

	/**
	 * Maps Long.MAX_VALUE to Current and any other id to BeforeFact, which only exists for facts
	 * passed to beginCapture.
	 */
	private RoleDefinition roleAtFact(UUID player, RoleDefinition starting, long factId) {
		return inputs.roleAt(player, starting, factId == Long.MAX_VALUE
				? new RoleBoundary.Current() : new RoleBoundary.BeforeFact(factId));
	}

}
