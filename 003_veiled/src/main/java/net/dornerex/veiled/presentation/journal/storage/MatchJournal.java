/*
 * Turns committed match history into a journal of Markdown headings and lines, written either to
 * an asynchronous file sink or to an in-memory StringWriter. committed dispatches each entry of a
 * history batch to a narration method, and the narration methods funnel through line, blank or
 * section into write. batch groups lines so that, in file mode, one whole operation reaches the
 * sink in one append, and nested batch calls join the outermost one. failed and closed are shared
 * stop flags: once either is set, write drops every further line. For file output, startOpening
 * starts the sink, and finishAsync or close seals the journal and returns a drain to await.
 */
package net.dornerex.veiled.presentation.journal.storage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.output.HistoryDrain;
import net.dornerex.veiled.game.history.output.MatchHistoryOutput;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementEffect;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameOutcome;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.JournalInformationRenderer;
import net.dornerex.veiled.presentation.journal.render.QualificationNarrativeFormatter;

/**
 * Instances come only from open or inMemory because the constructor is private; the two factories
 * decide whether sink or writer carries the output.
 */
public final class MatchJournal implements MatchHistoryOutput {

    /**
     * Journal file location from JournalPaths; null for inMemory journals.
     */
    private final Path path;
    /**
     * Direct writer used only when sink is null; open passes null here, so file-backed journals
     * never write through it.
     */
    private final BufferedWriter writer;
    /**
     * Attached by open right after construction; whether it is null is what selects the
     * asynchronous path in write, section, ready, startOpening and finishAsync.
     */
    private AsyncJournalSink sink;
    /**
     * Cached by the first finishAsync call that completes, so later calls return the same drain.
     */
    private HistoryDrain drain;
    /**
     * Non-null only while the outermost batch call runs; when a sink exists, write appends into
     * this list instead of submitting each line.
     */
    private ArrayList<String> batch;
    /**
     * Backing buffer that text reads; null for file-backed journals.
     */
    private final StringWriter memory;

    private final JournalFormatter format;

    private final JournalInformationRenderer information;
    /**
     * Delivery ids already written, so informationDeliveredOnce skips repeats; the set only grows
     * over the journal's life.
     */
    private final Set<UUID> deliveredObservationIds = new HashSet<>();
    /**
     * Rounds whose morning deaths were already written, using the same dedupe idea keyed by round
     * number.
     */
    private final Set<Integer> morningDeathRounds = new HashSet<>();

    /**
     * Latched true on the first failed write or failed sink append; write then drops all later
     * lines and nothing retries them.
     */
    private boolean failed;
    /**
     * Set by finishAsync; after that, committed throws and write silently drops lines.
     */
    private boolean closed;
    /**
     * Heading counters: beginNight and beginMorning increment them, while beginDay and
     * beginMeeting reuse dayNumber.
     */
    private int nightNumber;
    private int dayNumber;

    /**
     * Builds one formatter from the name map and hands that same instance to the information
     * renderer, so both resolve player ids alike.
     */
    private MatchJournal(
        final Path path,
        final BufferedWriter writer,
        final StringWriter memory,
        final Map<UUID, String> names
    ) {
        this.path = path;
        this.writer = writer;
        this.memory = memory;

        this.format = new JournalFormatter(names);
        this.information = new JournalInformationRenderer(this.format);
    }

    /**
     * The path is derived from the session's match id and seed; writer and memory stay null, and
     * the sink is attached after construction.
     */
    public static MatchJournal open(final GameSession session) {
        final Path path = JournalPaths.newMatch(session.matchId(), session.seed());
        final MatchJournal journal = new MatchJournal(path, null, null, playerNames(session));
        journal.sink = new AsyncJournalSink(path);
        return journal;
    }

    public void committed(final CommittedHistoryBatch committed) {
        // Once finishAsync has run, new history is rejected with an exception rather than silently
        // dropped as write would do.
        if (this.closed) throw new IllegalStateException("History output is sealed");
        // One outer batch wraps every entry, so the whole committed batch reaches the sink as a
        // single append; the narration methods' own batch calls nest into it.
        this.batch(() -> {
            // The pattern switch has no default, so it compiles only while every entry type is
            // covered; a new entry kind needs a case here.
            for (final var entry : committed.entries()) switch (entry) {
                case CommittedHistoryBatch.PhaseStarted phase -> {
                    // Phases without a heading fall to the empty default and produce no output.
                    switch (phase.phase()) {
                        case INITIAL_INFORMATION -> this.beginInitialInformation();
                        case NIGHT -> this.beginNight();
                        case MORNING -> this.beginMorning();
                        case DAY -> this.beginDay();
                        case MEETING -> this.beginMeeting();
                        default -> { }
                    }
                }
                case CommittedHistoryBatch.AbilityChoice value ->
                    this.abilityChoice(value.actor(), value.abilityId(), value.target());
                case CommittedHistoryBatch.AbilityResolved value ->
                    this.abilityResolved(value.actor(), value.abilityId(), value.target(), value.successful());
                case CommittedHistoryBatch.InformationDelivered value -> {
                    // A null delivery id means no deduplication; otherwise the id guards against
                    // writing the same observation twice.
                    if (value.deliveryId() == null) this.informationDelivered(value.observation());
                    else this.informationDeliveredOnce(value.deliveryId(), value.observation());
                }
                case CommittedHistoryBatch.Nomination value ->
                    this.nomination(value.nominator(), value.nominee());
                case CommittedHistoryBatch.VoteResolved value ->
                    this.voteResolved(value.vote(), value.update());
                case CommittedHistoryBatch.PlacementActivated value ->
                    this.nominationPlacementEffectActivated(value.nominee(), value.effect());
                case CommittedHistoryBatch.ExecutionOrder value ->
                    this.executionOrder(value.entries());
                // Routed through the round-keyed overload, so deaths for a repeated round are
                // written only once.
                case CommittedHistoryBatch.MorningDeaths value ->
                    this.morningDeaths(value.round(), value.deaths());
                case CommittedHistoryBatch.NightFacts value ->
                    this.nightResolutionFacts(value.statuses(), value.protections(), value.lethals());
                case CommittedHistoryBatch.Death value ->
                    this.death(value.death());
                case CommittedHistoryBatch.GameEnded value ->
                    this.gameEnded(value.outcome());
                case CommittedHistoryBatch.UnresolvedEnd ignored ->
                    this.unresolvedEnd();
            }
        });
    }

    public void startOpening() {
        // Does nothing for inMemory journals, which have no sink to start.
        if (this.sink != null) this.sink.start();
    }

    /**
     * In-memory journals report ready at once with an already completed future.
     */
    @Override public CompletableFuture<Void> ready() {
        return this.sink == null ? CompletableFuture.completedFuture(null) : this.sink.ready();
    }

    /**
     * Seals the journal and returns a drain. With a sink, the sink's completion and
     * worker-finished futures are wrapped and a failed completion is logged. Without one, the
     * writer is closed and both futures are already complete.
     */
    public HistoryDrain finishAsync() {
        if (this.drain != null) return this.drain;
        // Closed is set before finishing, so any line produced from here on is dropped by write.
        this.closed = true;
        if (this.sink != null) {
            final AsyncJournalSink.Drain sinkDrain = this.sink.finish();
            this.drain = new HistoryDrain(sinkDrain.completion(), sinkDrain.workerFinished());
            final Path outputPath = this.path;
            // The failure is only logged when the output future completes exceptionally; the
            // returned drain still carries that failure for whoever waits on it.
            this.drain.outputCompletion().whenComplete((ignored, failure) -> {
                if (failure != null) Veiled.LOGGER.error("Live journal output incomplete: {}", outputPath, failure);
            });
            return this.drain;
        }
        try {
            // Closing the BufferedWriter flushes it into the StringWriter; an IOException is
            // rethrown unchecked as IllegalStateException.
            this.writer.close();
        } catch (final IOException failure) {
            throw new IllegalStateException(failure);
        }
        // One completed future serves as both output and worker completion because nothing runs in
        // the background in memory mode.
        final CompletableFuture<Void> done = CompletableFuture.completedFuture(null);
        this.drain = new HistoryDrain(done, done);
        return this.drain;
    }

    /**
     * Only the first FAILED append sets failed and logs the sink's last flushed sequence and
     * failure; later failures are not logged again.
     */
    private void submit(final List<String> lines) {
        if (this.sink.append(lines) == AsyncJournalSink.AppendResult.FAILED && !this.failed) {
            this.failed = true;
            Veiled.LOGGER.error(
                    "Veiled match journal incomplete: {} after sequence {}",
                    this.path, this.sink.status().flushed(), this.sink.status().failure());
        }
    }

    /**
     * Reentrant grouping: the outermost call owns a fresh list, runs the operation, and submits
     * everything collected in one append, while inner calls just run. The finally block resets the
     * list, so an exception leaves no stale batch, and lines gathered before the exception are
     * discarded because submit runs only after the operation returns. In memory mode the list
     * stays empty because write goes straight to the writer.
     */
    private void batch(final Runnable operation) {
        if (this.batch != null) { operation.run(); return; }
        this.batch = new ArrayList<>();
        try {
            operation.run();
            // An empty batch, for example when every line was dropped after a failure or after
            // closing, sends nothing to the sink.
            if (this.sink != null && !this.batch.isEmpty()) this.submit(this.batch);
        } finally {
            this.batch = null;
        }
    }

    /**
     * Lines go through a BufferedWriter into a StringWriter and are flushed after each line, so
     * text reflects everything written so far.
     */
    public static MatchJournal inMemory(final GameSession session) {
        final StringWriter memory = new StringWriter();
        return new MatchJournal(null, new BufferedWriter(memory), memory, playerNames(session));
    }
    public String text() {
        // Only inMemory journals hold a buffer to read back.
        if (this.memory == null) throw new IllegalStateException("Journal is file-backed");
        return this.memory.toString();
    }
    public Path path() {
        return this.path;
    }
    /**
     * Writes the pre-match header in one batch: the title, teams, public knowledge and rules, then
     * the possible roles sorted by English name, each player's actual role plus a shown role when
     * it differs, and finally the seating.
     */
    public void writeIntroduction(final GameSession session) {
        this.batch(() -> {
        line("# Veiled Match Journal");
        blank();
        line("Veiled is: A werewolf like social-deduction game with hidden roles, unreliable information, nominations, voting, executions, night actions, and team-based victory conditions.");

        blank();

        this.writeTeamReference();
        this.writePublicKnowledge(session);
        this.writeMatchRules(session);

        this.section("Possible Roles");
        // Role ids are looked up in the session content and sorted by translated name, so the
        // printed order does not depend on the order of possibleRoleIds.
        session.possibleRoleIds().stream()
                .map(session.content()::role)
                .sorted(Comparator.comparing(role -> EnglishCatalog.text(role.nameTranslationKey()))).forEach(
                        role -> this.line(this.format.roleIdentity(role) + " - "
                                + EnglishCatalog.text(role.abilityTranslationKey())));
        this.section("Players");
        for (final GamePlayer player : session.playersBySeat()) {
            final RoleDefinition actual = player.role().startingDefinition();
            final RoleDefinition apparent = player.role().apparentDefinition();
            final String name = this.format.player(player.id());
            this.line(name + " is the " + this.format.roleIdentity(actual) + ".");
            // Compared by id, so an apparent definition with the same id as the actual role adds
            // no line.
            if (!actual.id().equals(apparent.id()))
                this.line(name + " is shown " + this.format.roleIdentity(apparent) + " as their role.");
        }
        this.writeSeating(session);
        });
    }

    /**
     * Maps each seated player's id to their session name. Map.copyOf returns an unmodifiable map
     * with unspecified iteration order, so seat order is not kept, and it throws
     * NullPointerException on a null name.
     */
    private static Map<UUID, String> playerNames(final GameSession session) {
        final LinkedHashMap<UUID, String> result = new LinkedHashMap<>();
        for (final GamePlayer player : session.playersBySeat()) result.put(player.id(), session.playerName(player.id()));
        return Map.copyOf(result);
    }

    private void writeTeamReference() {
        this.section("Teams and Archetypes");
        this.line("Good team: Villagers and Burdeners.");
        this.line(
                "Villagers are ordinary Good roles. Burdeners are Good roles whose mechanics can hinder or endanger Good.");
        this.line("Bad team: Instigators and Accomplices.");
        this.line(
                "Instigators are central to the standard Good no-Instigator win condition. Accomplices support Bad without necessarily being Instigators.");
        this.line(
                "Information abilities may use Evil for a player registering as Bad.");
    }

    private void writePublicKnowledge(final GameSession session) {
        this.section("Public Knowledge Before The Match");
        // Counts come from publicRosterCounts, the roster every player knew before the match.
        final RosterCounts counts = session.publicRosterCounts();
        this.line("All players knew the public base roster: " + counts.villagers() + " Villager, "
                + counts.burdeners() + " Burdener, " + counts.accomplices() + " Accomplice, "
                + counts.instigators() + " Instigator, and " + counts.neutrals() + " Neutral slots.");
        this.line(
                "All players knew every role under Possible Roles could appear. They did not know which roles were selected.");
        this.line("This post-game journal may reveal the actual roster.");
    }

    private void writeMatchRules(final GameSession session) {
        this.section("Rules Relevant To This Match");
        this.line(
                "The number of YES votes required for a nomination is calculated from living players only.");
        this.line(
                "A dead player can spend a remaining dead YES vote. The journal calls this a ghost vote. A ghost vote counts toward the effective YES total, but the dead player does not increase the required threshold.");
        this.line("Each player begins with " + session.config().deadYesVoteLimit()
                + " available ghost votes after death.");
        this.line("The execution board has " + session.config().configuredExecutionSlots() + " slots.");
        this.line("A nominee already on the execution board cannot be nominated again.");
        this.line(
                "When the execution board is full, a later nominee must have a higher placement score than the weakest current board member to replace them.");
        this.line(
                "Execution order uses highest placement score first. Equal scores are ordered by earlier nomination.");
        this.line("Execution-board placement score can differ from actual effective YES votes.");
        // The Advocate and Agitator rule lines appear only when those literal role ids are among
        // the possible roles.
        if (session.possibleRoleIds().contains("advocate"))
            this.line(
                    "Advocate protection blocks board qualification unless its Advocate casts a valid base YES in that nomination's vote.");
        if (session.possibleRoleIds().contains("agitator"))
            this.line(
                    "An activated Agitator effect bypasses the ordinary threshold and sets placement score to at least the ordinary required YES count plus one.");
        this.line(
                "Qualification blocks still prevent board entry when another effect bypasses the ordinary vote threshold.");
        this.line(
                "Victory is evaluated after every execution. If the match ends, remaining scheduled executions do not happen.");
        this.line("Actual role, apparent role, and registration identity are different concepts.");
        this.line("Unreliable information is not guaranteed to be false.");
    }

    private void writeSeating(final GameSession session) {
        this.section("Seating");
        // Seat order is kept here because the id list is built straight from playersBySeat.
        this.line("Clockwise seating order: " + this.format
                .players(session.playersBySeat().stream().map(player -> player.id()).toList()) + ".");
    }

    public void beginInitialInformation() {
        this.section("Initial Information");
    }

    public void beginNight() {
        // The pre-increment makes the first call print 'First Night'; with phases in night,
        // morning, day, meeting order the headings run First Night, First Morning, First Day,
        // First Meeting, then Second Night.
        this.section(ordinal(++this.nightNumber) + " Night");
    }

    public void beginMorning() {
        this.section(ordinal(++this.dayNumber) + " Morning");
    }

    public void beginDay() {
        // No increment: the day and meeting headings take the number set by the preceding
        // beginMorning, so before any morning they read '0th'.
        this.section(ordinal(this.dayNumber) + " Day");
    }

    public void beginMeeting() {
        this.section(ordinal(this.dayNumber) + " Meeting");
    }

    public void abilityChoice(final UUID actor, final String abilityId, final AbilityTarget target) {
        this.line(this.format.player(actor) + " chooses " + this.format.target(target) + " for "
                + EnglishCatalog.abilityName(abilityId) + ".");
    }

    public void abilityResolved(final UUID actor, final String abilityId, final AbilityTarget target,
                                final boolean successful) {
        this.line(
                this.format.player(actor) + " uses " + EnglishCatalog.abilityName(abilityId) + " on " + this.format.target(target)
                        + (successful ? "." : ", but the ability does not resolve successfully."));
    }

    /**
     * Writes an optional subject line, then the delivered value with a prefix; unreliable
     * observations get one more line comparing the mechanical value with what was delivered.
     */
    public void informationDelivered(final Observation observation) {
        this.batch(() -> {
            final String recipient = this.format.player(observation.observer());
            if (!observation.subject().players().isEmpty())
                this.line("Information subject: " + this.format.players(observation.subject().players()) + ".");
            final String ability = observation.sourceAbilityId() == null
                    ? ""
                    : EnglishCatalog.abilityName(observation.sourceAbilityId()) + " information: ";
            // With no source ability this reads 'Name is told: ...', and with one it reads 'Name's
            // Ability information: ...'.
            this.line(recipient + (ability.isEmpty() ? " is told: " : "'s " + ability)
                    + this.information.render(observation, observation.deliveredValue()) + ".");
            if (observation.unreliable()) {
                // Whether the mechanical and delivered values are equal decides the wording, since
                // unreliable information can still turn out accurate.
                if (observation.mechanicalValue().equals(observation.deliveredValue())) this.line(
                        "This information was generated unreliably, but the delivered result happened to match the undistorted mechanical result.");
                else this.line("The undistorted mechanical result was: "
                        + this.information.render(observation, observation.mechanicalValue())
                        + ". The delivered information was unreliable.");
            }
        });
    }

    public void informationDeliveredOnce(final UUID deliveryId, final Observation observation) {
        // Set.add returns false for an id already seen, which is the skip test; the id is recorded
        // before writing, so a dropped write is never retried.
        if (!this.deliveredObservationIds.add(deliveryId)) return;
        this.informationDelivered(observation);
    }

    public void nomination(final UUID nominator, final UUID nominee) {
        this.line(this.format.player(nominator) + " nominates " + this.format.player(nominee) + ".");
    }

    /**
     * Narrates one vote in a single batch: who showed YES, the effective YES voters when
     * different, counted versus required votes, bypass and placement notes, any qualification
     * blocks, and then the board outcome.
     */
    public void voteResolved(final VoteOutcomeRecord vote, final BoardUpdate update) {
        this.batch(() -> {
            this.line(vote.shownYes().isEmpty()
                    ? "Nobody votes YES."
                    : this.format.players(vote.shownYes()) + " vote YES.");
            if (!vote.shownYes().equals(vote.effectiveYes()))
                this.line("Effective YES votes: " + this.format.players(vote.effectiveYes()) + ".");
            this.line(vote.yesVotes() + " YES votes are counted. " + vote.requiredVotes() + " are required.");
            if (vote.thresholdBypassed()) this.line("The ordinary vote threshold is bypassed.");
            // The extra line appears only on a mismatch: 3 counted YES with a placement score of 5
            // prints it, while 4 and 4 prints nothing.
            if (vote.placementScore() != vote.yesVotes())
                this.line("The nomination has " + vote.yesVotes() + " actual effective YES votes and a placement score of "
                        + vote.placementScore() + ".");
            for (final QualificationBlockRecord block : vote.qualificationBlocks())
                this.line(QualificationNarrativeFormatter.describeBlock(this.format, block, vote.nominee()));
            switch (update) {
                case BoardUpdate.Rejected rejected -> {
                    final String nominee = this.format.player(vote.nominee());
                    // The switch expression has no default, so every rejection reason needs its
                    // own wording here.
                    final String reason = switch (rejected.reason()) {
                        case NOMINEE_NOT_LIVING -> "the nominee is no longer living.";
                        case PASSING_THRESHOLD_NOT_MET -> "the passing threshold was not met.";
                        case QUALIFICATION_BLOCKED -> "a recorded qualification rule blocked the nomination.";
                        case ALREADY_ON_BOARD -> "the nominee is already on the board.";
                        case PLACEMENT_SCORE_TOO_LOW -> "the placement score was not high enough.";
                    };
                    this.line(nominee + " does not enter the execution board: " + reason);
                }
                case BoardUpdate.Added added -> this.line(
                        this.format.player(vote.nominee()) + " is added to the execution board with "
                                + added.entry().placementScore() + " placement score.");
                case BoardUpdate.Replaced replaced -> this.line(
                        this.format.player(replaced.added().nominee()) + " replaces "
                                + this.format.player(replaced.removed().nominee()) + " on the execution board.");
            }
        });
    }

    public void nominationPlacementEffectActivated(
            final UUID nominee,
            final BoardPlacementEffect effect
    ) {
        // Only the NOMINATION kind reads 'nominates'; every other activation kind is worded as a
        // valid YES vote.
        final String activation = effect.activation()
                == BoardPlacementEffect.ActivationKind.NOMINATION
                ? "nominates"
                : "casts a valid YES vote on";
        this.line(this.format.player(effect.source()) + "'s Agitator effect activates when they "
                + activation + " " + this.format.player(nominee) + ".");
    }

    /**
     * Nominees are listed in the order the entries are given; an empty list means the meeting ends
     * without an execution.
     */
    public void executionOrder(final List<BoardEntry> entries) {
        this.line(entries.isEmpty()
                ? "The meeting ends with no execution."
                : "Execution order: " + this.format.players(entries.stream().map(BoardEntry::nominee).toList()) + ".");
    }

    public void morningDeaths(final List<DeathRecord> deaths) {
        this.line(deaths.isEmpty()
                ? "No player died during the preceding night."
                : "Players dead after the night: " + this.format.players(deaths.stream().map(DeathRecord::victim).toList()) + ".");
    }

    /**
     * The first call for a round wins; a later list for the same round is ignored even if it
     * differs.
     */
    public void morningDeaths(final int round, final List<DeathRecord> deaths) {
        if (!this.morningDeathRounds.add(round)) return;
        this.morningDeaths(deaths);
    }

    public void nightResolutionFacts(
            final List<NightStatusApplicationRecord> statuses,
            final List<NightProtectionRecord> protections,
            final List<NightLethalAttemptRecord> lethals
    ) {
        this.batch(() -> {
            // Opening a section here also triggers a sink checkpoint.
            this.section("Night resolution facts");
            for (final NightStatusApplicationRecord status : statuses)
                this.line(this.format.player(status.actor()) + "'s "
                        + EnglishCatalog.abilityName(status.abilityId()) + " applies " + status.statusId()
                        + " to " + this.format.player(status.target()) + ".");
            for (final NightProtectionRecord protection : protections)
                this.line(this.format.player(protection.target()) + " is protected by "
                        + this.format.player(protection.actor()) + "'s "
                        + EnglishCatalog.abilityName(protection.abilityId()) + ".");
            for (final NightLethalAttemptRecord lethal : lethals)
                this.line(this.format.player(lethal.target()) + " is targeted by "
                        + this.format.player(lethal.actor()) + "'s "
                        + EnglishCatalog.abilityName(lethal.abilityId()) + ".");
        });
    }

    /**
     * A null victim role prints as 'unknown role', causes other than execution and night kill use
     * the plain verb, and each death source adds its own line.
     */
    public void death(final DeathRecord death) {
        this.batch(() -> {
            final String role = death.victimRole() == null
                    ? "unknown role"
                    : this.format.role(death.victimRole().roleId());
            final String verb = switch (death.cause()) {
                case EXECUTION -> "is executed and dies";
                case NIGHT_KILL -> "dies from a night attack";
                default -> "dies";
            };
            this.line(this.format.player(death.victim()) + ", the " + role + ", " + verb + ".");
            for (final DeathSource source : death.sources())
                this.line("The death was caused by " + this.format.player(source.actor()) + " using "
                        + EnglishCatalog.abilityName(source.abilityId()) + ".");
        });
    }

    public void gameEnded(final GameOutcome outcome) {
        this.batch(() -> {
            // The Result heading and its lines share one batch, so the team, rule and optional
            // reason reach the sink together.
            this.section("Result");
            final String team = this.format.team(outcome.winningTeam());
        this.line("The " + team + " team wins.");
        this.line("Winning rule: " + outcome.ruleId() + ".");
        if (outcome.reasonTranslationKey() != null)
            this.line("Reason: " + EnglishCatalog.text(outcome.reasonTranslationKey()) + ".");
        });
    }

    /**
     * Not batched itself; when reached through committed it joins that call's batch.
     */
    public void unresolvedEnd() {
        this.section("Match End");
        this.line("The match ended without a resolved winner.");
    }

    /**
     * Writes a blank, a level-two heading and a blank as one batch, then requests a sink
     * checkpoint. When section runs inside an outer batch, the checkpoint is requested before that
     * outer batch is submitted, so these three lines are still pending at that moment.
     */
    public void section(final String name) {
        this.batch(() -> {
            blank();
            line("## " + name);
            blank();
        });
        if (this.sink != null) this.sink.checkpoint();
    }

    public void line(final String text) {
        write(text);
    }

    public void blank() {
        write("");
    }

    /**
     * All text passes through here. With a sink, a line joins the open batch or is sent alone.
     * Otherwise each line is written, ended with the platform line separator and flushed, and an
     * IOException sets failed and is logged instead of thrown.
     */
    private void write(final String text) {
        if (this.failed || this.closed) return;
        if (this.sink != null) {
            if (this.batch != null) this.batch.add(text);
            else this.submit(List.of(text));
            return;
        }
        try {
            this.writer.write(text);
            this.writer.newLine();
            this.writer.flush();
        } catch (final IOException exception) {
            this.failed = true;
            Veiled.LOGGER.error("Veiled match journal failed: {}", this.path, exception);
        }
    }

    /**
     * Words for 1 through 10, digits with an English suffix after that: 11 gives 11th, 21 gives
     * 21st, 112 gives 112th through the mod-100 check, and 0 gives 0th.
     */
    private static String ordinal(final int value) {
        final String word = switch (value) {
            case 1 -> "First";
            case 2 -> "Second";
            case 3 -> "Third";
            case 4 -> "Fourth";
            case 5 -> "Fifth";
            case 6 -> "Sixth";
            case 7 -> "Seventh";
            case 8 -> "Eighth";
            case 9 -> "Ninth";
            case 10 -> "Tenth";
            default -> value + switch (value % 100) {
                case 11, 12, 13 -> "th";
                default -> switch (value % 10) {
                    case 1 -> "st";
                    case 2 -> "nd";
                    case 3 -> "rd";
                    default -> "th";
                };
            };
        };
        return word;
    }

    public void close() {
        // Returns early when finishAsync already ran; otherwise the drain is discarded, so close
        // does not wait for the sink to finish.
        if (this.closed) return;
        this.finishAsync();
    }
}
