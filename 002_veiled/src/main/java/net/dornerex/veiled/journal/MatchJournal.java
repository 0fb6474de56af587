/*
 * Records one match as a Markdown-style text journal, written either to a newly created file or to
 * an in-memory buffer. A caller creates it with open or inMemory, calls writeIntroduction once,
 * then the begin methods and event methods as play advances, and finally gameEnded and close.
 * Every line passes through write, which flushes it immediately and, after the first IOException
 * or after close, drops all later lines without throwing. The night and day counters are shared
 * state: beginNight and beginMorning advance them, while beginDay and beginMeeting reuse the
 * current day number, so each morning must come before its day and meeting.
 */
package net.dornerex.veiled.journal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.GameOutcome;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.NightProtectionRecord;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.meeting.BoardEntry;
import net.dornerex.veiled.game.meeting.BoardPlacementEffect;
import net.dornerex.veiled.game.meeting.BoardUpdate;
import net.dornerex.veiled.game.meeting.NominationSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterCounts;

/**
 * Not thread-safe: the counters, the failed and closed flags, and the writer are used without
 * synchronization.
 */
public final class MatchJournal implements AutoCloseable {
    private final Path path;
    private final BufferedWriter writer;
    /**
     * Non-null only for journals built by inMemory, and text() relies on that to reject
     * file-backed journals.
     */
    private final StringWriter memory;
    private final JournalFormatter format;
    private final JournalInformationRenderer information;
    /**
     * Set by the first IOException in write and never cleared, so the rest of the journal is
     * skipped rather than half-written.
     */
    private boolean failed;
    private boolean closed;
    /**
     * Both counters start at zero, so the first beginNight and beginMorning produce "First".
     */
    private int nightNumber;
    private int dayNumber;

    /**
     * The formatter is shared with the information renderer, so observations and ordinary lines
     * render player names the same way.
     */
    private MatchJournal(
        Path path,
        BufferedWriter writer,
        StringWriter memory,
        Map<UUID, String> names
    ) {
        this.path = path;
        this.writer = writer;
        this.memory = memory;
        this.format = new JournalFormatter(names);
        this.information = new JournalInformationRenderer(this.format);
    }

    /**
     * The path comes from the match id and seed. CREATE_NEW makes the call fail if that file
     * already exists. Unlike later write errors, a failure here is rethrown as
     * IllegalStateException rather than logged.
     */
    public static MatchJournal open(GameSession session) {
        Path path = JournalPaths.newMatch(session.matchId(), session.seed());
        try {
            Files.createDirectories(path.getParent());
            BufferedWriter writer = Files.newBufferedWriter(
                path,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            );
            return new MatchJournal(path, writer, null, playerNames(session));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create Veiled journal " + path, exception);
        }
    }

    /**
     * The journal has no path, so path() returns null and any logged write error reports null.
     */
    public static MatchJournal inMemory(GameSession session) {
        StringWriter memory = new StringWriter();
        return new MatchJournal(
            null,
            new BufferedWriter(memory),
            memory,
            playerNames(session)
        );
    }

    /**
     * Because write flushes after every line, the buffer already holds the full output so far, and
     * close is not needed before reading it.
     */
    public String text() {
        if (this.memory == null) {
            throw new IllegalStateException("Journal is file-backed");
        }
        return this.memory.toString();
    }

    public Path path() {
        return this.path;
    }

    /**
     * Writes the opening sections in a fixed order: title and summary, teams, public knowledge,
     * match rules, possible roles, players with their true and shown roles, and seating.
     */
    public void writeIntroduction(GameSession session) {
        line("# Veiled Match Journal");
        blank();
        line("Veiled is: A werewolf like social-deduction game with hidden roles, unreliable information, nominations, voting, executions, night actions, and team-based victory conditions.");
        blank();
        writeTeamReference();
        writePublicKnowledge(session);
        writeMatchRules(session);

        section("Possible Roles");
        // Possible roles are listed alphabetically by their English name, so the order does not
        // depend on the set's iteration order.
        session.possibleRoleIds().stream()
            .map(session.content()::role)
            .sorted(Comparator.comparing(role -> EnglishCatalog.text(role.nameTranslationKey())))
            .forEach(role -> line(this.format.roleIdentity(role) + " - "
                + EnglishCatalog.text(role.abilityTranslationKey())));

        section("Players");
        for (GamePlayer player : session.playersBySeat()) {
            RoleDefinition actual = player.role().startingDefinition();
            RoleDefinition apparent = player.role().apparentDefinition();
            String name = this.format.player(player.id());
            line(name + " is the " + this.format.roleIdentity(actual) + ".");
            // The shown-role line is written only when the apparent role id differs from the
            // starting role id.
            if (!actual.id().equals(apparent.id())) {
                line(name + " is shown " + this.format.roleIdentity(apparent) + " as their role.");
            }
        }
        writeSeating(session);
    }

    /**
     * Map.copyOf rejects null keys and values, so a player without a name makes construction fail.
     * Because the copy is unmodifiable, later name changes in the session do not appear in the
     * journal.
     */
    private static Map<UUID, String> playerNames(GameSession session) {
        Map<UUID, String> result = new LinkedHashMap<>();
        for (GamePlayer player : session.playersBySeat()) {
            result.put(player.id(), session.playerName(player.id()));
        }
        return Map.copyOf(result);
    }

    private void writeTeamReference() {
        section("Teams and Archetypes");
        line("Good team: Villagers and Burdeners.");
        line("Villagers are ordinary Good roles. Burdeners are Good roles whose mechanics can hinder or endanger Good.");
        line("Bad team: Instigators and Accomplices.");
        line("Instigators are central to the standard Good no-Instigator win condition. Accomplices support Bad without necessarily being Instigators.");
        line("Information abilities may use Evil for a player registering as Bad.");
    }

    private void writePublicKnowledge(GameSession session) {
        section("Public Knowledge Before The Match");
        RosterCounts counts = session.publicRosterCounts();
        line("All players knew the public base roster: "
            + counts.villagers() + " Villager, "
            + counts.burdeners() + " Burdener, "
            + counts.accomplices() + " Accomplice, and "
            + counts.instigators() + " Instigator slots.");
        line("All players knew every role under Possible Roles could appear. They did not know which roles were selected.");
        line("This post-game journal may reveal the actual roster.");
    }

    private void writeMatchRules(GameSession session) {
        section("Rules Relevant To This Match");
        line("The number of YES votes required for a nomination is calculated from living players only.");
        line("A dead player can spend a remaining dead YES vote. The journal calls this a ghost vote. A ghost vote counts toward the effective YES total, but the dead player does not increase the required threshold.");
        line("Each player begins with " + session.config().deadYesVoteLimit()
            + " available ghost votes after death.");
        line("The execution board has " + session.config().configuredExecutionSlots() + " slots.");
        line("A nominee already on the execution board cannot be nominated again.");
        line("When the execution board is full, a later nominee must have a higher placement score than the weakest current board member to replace them.");
        line("Execution order uses highest placement score first. Equal scores are ordered by earlier nomination.");
        line("Execution-board placement score can differ from actual effective YES votes.");
        // The Advocate and Agitator rule lines appear only when those role ids are among the
        // possible roles for this match.
        if (session.possibleRoleIds().contains("advocate")) {
            line("Advocate protection blocks board qualification unless its Advocate casts a valid base YES in that nomination's vote.");
        }
        if (session.possibleRoleIds().contains("agitator")) {
            line("An activated Agitator effect bypasses the ordinary threshold and sets placement score to at least the ordinary required YES count plus one.");
        }
        line("Qualification blocks still prevent board entry when another effect bypasses the ordinary vote threshold.");
        line("Victory is evaluated after every execution. If the match ends, remaining scheduled executions do not happen.");
        line("Actual role, apparent role, and registration identity are different concepts.");
        line("Unreliable information is not guaranteed to be false.");
    }

    private void writeSeating(GameSession session) {
        section("Seating");
        line("Clockwise seating order: "
            + this.format.players(session.playersBySeat().stream()
                .map(player -> player.id()).toList()) + ".");
    }

    public void beginInitialInformation() {
        section("Initial Information");
    }

    /**
     * Pre-increment, so the first night prints "First Night" and each later night goes up by one.
     */
    public void beginNight() {
        section(ordinal(++this.nightNumber) + " Night");
    }

    /**
     * Morning starts a new day number, which beginDay and beginMeeting then reuse without changing
     * it.
     */
    public void beginMorning() {
        section(ordinal(++this.dayNumber) + " Morning");
    }

    public void beginDay() {
        section(ordinal(this.dayNumber) + " Day");
    }

    public void beginMeeting() {
        section(ordinal(this.dayNumber) + " Meeting");
    }

    public void abilityChoice(UUID actor, String abilityId, AbilityTarget target) {
        line(this.format.player(actor) + " chooses " + this.format.target(target)
            + " for " + EnglishCatalog.abilityName(abilityId) + ".");
    }

    public void abilityResolved(
        UUID actor,
        String abilityId,
        AbilityTarget target,
        boolean successful
    ) {
        line(this.format.player(actor) + " uses "
            + EnglishCatalog.abilityName(abilityId)
            + " on " + this.format.target(target)
            + (successful ? "." : ", but the ability does not resolve successfully."));
    }

    /**
     * The subject line is written only when the observation names players.
     */
    public void informationDelivered(Observation observation) {
        String recipient = this.format.player(observation.observer());
        if (!observation.subject().players().isEmpty()) {
            line("Information subject: " + this.format.players(observation.subject().players()) + ".");
        }
        // With no source ability the line reads "Name is told: …"; with one it reads "Name's
        // AbilityName information: …".
        String ability = observation.sourceAbilityId() == null
            ? ""
            : EnglishCatalog.abilityName(observation.sourceAbilityId()) + " information: ";
        line(recipient + (ability.isEmpty() ? " is told: " : "'s " + ability)
            + this.information.render(observation, observation.deliveredValue()) + ".");
        // Unreliable information may still be correct. The mechanical and delivered values are
        // compared with equals, and the undistorted result is printed only when they differ.
        if (observation.unreliable()) {
            if (observation.mechanicalValue().equals(observation.deliveredValue())) {
                line("This information was generated unreliably, but the delivered result happened to match the undistorted mechanical result.");
            } else {
                line("The undistorted mechanical result was: "
                    + this.information.render(observation, observation.mechanicalValue())
                    + ". The delivered information was unreliable.");
            }
        }
    }

    public void nomination(UUID nominator, UUID nominee) {
        line(this.format.player(nominator) + " nominates " + this.format.player(nominee) + ".");
    }

    /**
     * Writes the vote in this order: shown YES voters, effective voters only when they differ,
     * counted versus required, threshold bypass, placement score, each qualification block, and
     * finally the board result.
     */
    public void voteResolved(VoteOutcomeRecord vote, BoardUpdate update) {
        line(vote.shownYes().isEmpty()
            ? "Nobody votes YES."
            : this.format.players(vote.shownYes()) + " vote YES.");
        if (!vote.shownYes().equals(vote.effectiveYes())) {
            line("Effective YES votes: " + this.format.players(vote.effectiveYes()) + ".");
        }
        line(vote.yesVotes() + " YES votes are counted. " + vote.requiredVotes() + " are required.");
        if (vote.thresholdBypassed()) {
            line("The ordinary vote threshold is bypassed.");
        }
        // For example, with 3 effective YES votes, 4 required and an Agitator bypass giving a
        // score of 5, this prints "3 actual effective YES votes and a placement score of 5".
        if (vote.placementScore() != vote.yesVotes()) {
            line("The nomination has "
                + vote.yesVotes() + " actual effective YES votes and a placement score of "
                + vote.placementScore() + ".");
        }
        for (QualificationBlockRecord block : vote.qualificationBlocks()) {
            line(QualificationNarrativeFormatter.describeBlock(
                this.format,
                block,
                vote.nominee()
            ));
        }

        // This pattern switch has no default, so the compiler requires it to cover every
        // BoardUpdate case. A new update kind will not compile until it is handled here.
        switch (update) {
            case BoardUpdate.Rejected rejected -> {
                String nomineeName = this.format.player(vote.nominee());
                // The enum switch expression has no default either, so every rejection reason
                // needs its own sentence here.
                String reason =
                    switch (rejected.reason()) {
                        case NOMINEE_NOT_LIVING ->
                            "the nominee is no longer living.";
                        case PASSING_THRESHOLD_NOT_MET ->
                            "the passing threshold was not met.";
                        case QUALIFICATION_BLOCKED ->
                            "a recorded qualification rule blocked the nomination.";
                        case ALREADY_ON_BOARD ->
                            "the nominee is already on the board.";
                        case PLACEMENT_SCORE_TOO_LOW ->
                            "the placement score was not high enough.";
                    };
                line(nomineeName + " does not enter the execution board: " + reason);
            }
            case BoardUpdate.Added added -> line(this.format.player(vote.nominee())
                + " is added to the execution board with "
                + added.entry().placementScore() + " placement score.");
            // A replacement line names both the incoming and the removed nominee. It does not
            // print the new placement score the way an addition does.
            case BoardUpdate.Replaced replaced -> line(this.format.player(replaced.added().nominee())
                + " replaces " + this.format.player(replaced.removed().nominee())
                + " on the execution board.");
        }
    }

    public void nominationPlacementEffectActivated(
        NominationSession nomination,
        BoardPlacementEffect effect
    ) {
        // Only NOMINATION produces "nominates"; every other activation kind is worded as a valid
        // YES vote.
        String activation = effect.activation()
            == BoardPlacementEffect.ActivationKind.NOMINATION
            ? "nominates"
            : "casts a valid YES vote on";
        line(this.format.player(effect.source()) + "'s Agitator effect activates when they "
            + activation + " " + this.format.player(nomination.nominee()) + ".");
    }

    /**
     * Players are listed in the order given, so the caller must already have sorted the entries
     * into execution order.
     */
    public void executionOrder(List<BoardEntry> entries) {
        line(entries.isEmpty()
            ? "The meeting ends with no execution."
            : "Execution order: "
                + this.format.players(entries.stream().map(BoardEntry::nominee).toList()) + ".");
    }

    /**
     * Lists victims in the order given. Causes and roles are written separately by death.
     */
    public void morningDeaths(List<DeathRecord> deaths) {
        line(deaths.isEmpty()
            ? "No player died during the preceding night."
            : "Players dead after the night: "
                + this.format.players(deaths.stream().map(DeathRecord::victim).toList()) + ".");
    }

    /**
     * Opens its own section and lists, for the given round, status applications, then protections,
     * then lethal attempts. Each group comes from the ledger's own per-round query.
     */
    public void nightResolutionFacts(MatchLedger ledger, int round) {
        section("Night resolution facts");
        for (NightStatusApplicationRecord status : ledger.statusApplicationsTonight(round)) {
            line(this.format.player(status.actor()) + "'s "
                + EnglishCatalog.abilityName(status.abilityId())
                + " applies " + status.statusId() + " to "
                + this.format.player(status.target()) + ".");
        }
        for (NightProtectionRecord protection : ledger.protectionsTonight(round)) {
            line(this.format.player(protection.target()) + " is protected by "
                + this.format.player(protection.actor()) + "'s "
                + EnglishCatalog.abilityName(protection.abilityId()) + ".");
        }
        for (NightLethalAttemptRecord lethal : ledger.lethalAttemptsTonight(round)) {
            line(this.format.player(lethal.target()) + " is targeted by "
                + this.format.player(lethal.actor()) + "'s "
                + EnglishCatalog.abilityName(lethal.abilityId()) + ".");
        }
    }

    public void death(DeathRecord death) {
        // A death with no recorded role prints "unknown role" instead of failing.
        String role = death.victimRole() == null
            ? "unknown role"
            : this.format.role(death.victimRole().roleId());
        // Only executions and night kills get their own wording; every other cause prints the
        // plain "dies".
        String verb =
            switch (death.cause()) {
                case EXECUTION -> "is executed and dies";
                case NIGHT_KILL -> "dies from a night attack";
                default -> "dies";
            };
        line(this.format.player(death.victim()) + ", the " + role + ", " + verb + ".");
        // Writes one line per source, so a death with several killers lists each actor and
        // ability, and a death with none lists nothing.
        for (DeathSource source : death.sources()) {
            line("The death was caused by " + this.format.player(source.actor())
                + " using " + EnglishCatalog.abilityName(source.abilityId()) + ".");
        }
    }

    public void gameEnded(GameOutcome outcome) {
        section("Result");
        // The switch has no default, so a new team value has to be mapped here before the code
        // compiles.
        String team = switch (outcome.winningTeam()) {
            case GOOD -> "Good";
            case BAD -> "Bad";
            case NEUTRAL -> "Neutral";
        };
        line("The " + team + " team wins.");
        line("Winning rule: " + outcome.ruleId() + ".");
        // The reason line is optional and is written only when the outcome carries a translation
        // key.
        if (outcome.reasonTranslationKey() != null) {
            line("Reason: " + EnglishCatalog.text(outcome.reasonTranslationKey()) + ".");
        }
    }

    /**
     * Surrounds the heading with blank lines. Two sections in a row are therefore separated by two
     * blank lines.
     */
    public void section(String name) {
        blank();
        line("## " + name);
        blank();
    }

    public void line(String text) {
        write(text);
    }

    public void blank() {
        write("");
    }

    /**
     * Lines written after a failure or after close are silently discarded, so callers never need
     * to check for errors.
     */
    private void write(String text) {
        if (this.failed || this.closed) {
            return;
        }
        try {
            this.writer.write(text);
            this.writer.newLine();
            // Flushing every line means the file holds everything up to the last event even if the
            // match stops without close, at the cost of one flush per line.
            this.writer.flush();
        } catch (IOException exception) {
            this.failed = true;
            // The error is logged only once, because the failed flag makes every later write
            // return early.
            Veiled.LOGGER.error("Veiled match journal failed: {}", this.path, exception);
        }
    }

    /**
     * Values 1 to 10 become words and larger values get numeric suffixes: 11 becomes "11th"
     * through the 11 to 13 check on value % 100, 21 becomes "21st", 112 becomes "112th", and 0
     * becomes "0th".
     */
    private static String ordinal(int value) {
        return switch (value) {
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
            default -> {
                String suffix;
                if (value % 100 >= 11 && value % 100 <= 13) {
                    suffix = "th";
                } else {
                    suffix =
                        switch (value % 10) {
                            case 1 -> "st";
                            case 2 -> "nd";
                            case 3 -> "rd";
                            default -> "th";
                        };
                }
                yield value + suffix;
            }
        };
    }

    @Override
    public void close() {
        // Calling close again does nothing. The closed flag is set before the writer closes, so
        // write stops even if closing throws, and that error is only logged.
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            this.writer.close();
        } catch (IOException exception) {
            Veiled.LOGGER.error("Could not close Veiled journal {}", this.path, exception);
        }
    }
}
