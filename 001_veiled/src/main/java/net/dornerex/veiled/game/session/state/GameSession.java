/*
 * Builds and owns every subsystem of one match, handing itself to most of them so they can reach
 * one another through its accessors. Host server ticks enter through tick(). That method anchors a
 * MatchClock, stops early while participants await activation or the match is paused, settles
 * photography exposures, and then advances the lifecycle inside views.mutate. Player commands go
 * through SessionPlayerActions. Rule events and ability resolutions are queued on the
 * RuleResolutionCoordinator and pumped, after which onResolutionStable announces deaths, updates
 * the meeting and may begin game end. Pausing, outcome, history output and shutdown are handed to
 * helper objects built in the constructor.
 */
package net.dornerex.veiled.game.session.state;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleService;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.transition.AbsentGoodRoleReservations;
import net.dornerex.veiled.game.content.role.transition.RoleAcquisitionService;
import net.dornerex.veiled.game.content.role.transition.RoleKnowledgeService;
import net.dornerex.veiled.game.content.role.transition.RoleService;
import net.dornerex.veiled.game.content.role.transition.RoleTransitionService;
import net.dornerex.veiled.game.content.setup.MatchSetupPlan;
import net.dornerex.veiled.game.history.FactContext;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.history.output.MatchHistoryOutput;
import net.dornerex.veiled.game.history.query.HouseEntryService;
import net.dornerex.veiled.game.items.document.ContractService;
import net.dornerex.veiled.game.items.document.DocumentStore;
import net.dornerex.veiled.game.items.document.MailService;
import net.dornerex.veiled.game.items.document.NotebookService;
import net.dornerex.veiled.game.items.document.SealService;
import net.dornerex.veiled.game.items.economy.IncomeService;
import net.dornerex.veiled.game.items.economy.ShopService;
import net.dornerex.veiled.game.items.item.FingerprintService;
import net.dornerex.veiled.game.items.item.ItemApplicationService;
import net.dornerex.veiled.game.items.item.MatchItemSystems;
import net.dornerex.veiled.game.items.item.model.MorningItemResult;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.photography.PhotographyService;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationService;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireService;
import net.dornerex.veiled.game.knowledge.information.lunatic.LunaticObservationService;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationService;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilitySuppressionService;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.ActionEngine;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionEffect;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.mechanics.action.night.NightContinuationService;
import net.dornerex.veiled.game.mechanics.action.night.NightDeferralService;
import net.dornerex.veiled.game.mechanics.action.night.NightPreparation;
import net.dornerex.veiled.game.mechanics.action.night.NightResponseService;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectResolver;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.mechanics.choice.DeferredChoiceService;
import net.dornerex.veiled.game.mechanics.death.life.DeathService;
import net.dornerex.veiled.game.mechanics.death.life.ExecutionService;
import net.dornerex.veiled.game.mechanics.death.life.LifeService;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionResolution;
import net.dornerex.veiled.game.mechanics.effect.CommittedEffectService;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.event.GameEventBus;
import net.dornerex.veiled.game.mechanics.event.GameEvents;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.HandStateService;
import net.dornerex.veiled.game.mechanics.meeting.MeetingController;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingVoteEffects;
import net.dornerex.veiled.game.mechanics.prompt.PromptService;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.mechanics.resolution.RuleResolutionCoordinator;
import net.dornerex.veiled.game.mechanics.schedule.MatchSchedule;
import net.dornerex.veiled.game.mechanics.status.StatusService;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.game.mechanics.win.rules.WinConditionEvaluator;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminDecisionProvenance;
import net.dornerex.veiled.game.participant.admin.AdminDecisionService;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.admin.AdminRoleService;
import net.dornerex.veiled.game.participant.admin.MatchClock;
import net.dornerex.veiled.game.participant.participation.ParticipationService;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.participant.player.SeatService;
import net.dornerex.veiled.game.session.contract.MatchAuditOutput;
import net.dornerex.veiled.game.session.contract.MatchHost;
import net.dornerex.veiled.game.session.contract.MatchMap;
import net.dornerex.veiled.game.session.contract.MatchPresentation;
import net.dornerex.veiled.game.session.contract.MatchViews;
import net.dornerex.veiled.game.session.contract.ViewInvalidation;
import net.dornerex.veiled.game.session.ending.MatchEndState;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.lifecycle.MatchLifecycleController;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.random.MatchRandomStreams;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionConstraint;
import net.dornerex.veiled.position.PositionController;
import net.dornerex.veiled.position.RuntimePositionPlan;

/** Composition root for one match instance. */
public final class GameSession {
    /**
     * Part of every ability instance id built in prepareAbilityInstance, so those ids differ
     * between matches. It is required to be non-null.
     */
    private final MatchId matchId;
    /**
     * Converts host server ticks into match ticks and holds the pause state. It is anchored only
     * on the first initializeClock call.
     */
    private final MatchClock clock = new MatchClock();
    /**
     * Last server tick passed to initializeClock or setPaused. leavePauseForGameEnd has no tick
     * argument, so it resumes the clock from this value.
     */
    private long sampledServerTick;
    private final RosterConfiguration rosterConfiguration;
    private final MatchParameters matchParameters;
    private final GameConfig config;
    private final MatchMap map;
    /**
     * An unmodifiable copy of the constructor's map that keeps its insertion order. Later changes
     * to the caller's map are not seen here, and players() lists entries in this order.
     */
    private final Map<UUID, GamePlayer> players;
    private final ActionEngine actions;
    private final CollectiveNightActionService collectiveNightActions;
    private final StatusService statusService;
    private final AbilitySuppressionService suppressions;
    private final MeetingController meeting;
    private final PositionController positions;
    private final SessionOutcome outcome;
    private final SessionOutputs outputs;
    private final InformationService information;
    private final GameEventBus events;
    private final MatchAuditLog auditLog;
    private final MatchAuditOutput auditStore;
    /**
     * Null until openJournal or a test helper assigns it, so journal() can return null before the
     * match opens its history.
     */
    private MatchHistoryOutput journal;

    public boolean paused() {
        return clock.paused();
    }

    /** Anchors or reapplies the scheduler clock. */
    public void initializeClock(long tick) {
        if (!clock.initialized()) {
            clock.initialize(tick);
        }
        lifecycle.initializeTick(clock.sample(tick));
        sampledServerTick = tick;
    }

    /**
     * && binds tighter than ||, so the middle clause means NIGHT_SELECTION with inputs not yet
     * frozen. Pausing also needs an unfinished match and a resolution that is both stable() and
     * reports STABLE.
     */
    public boolean canPause() {
        return !finished() && resolution().stable() && resolution().status() == ResolutionStatus.STABLE && (
                phase() == MatchPhase.FREE_DAY
                        || phase() == MatchPhase.NIGHT_SELECTION && !actions.inputsFrozen() || phase()
                        == MatchPhase.MEETING && meeting.state() == MeetingState.DISCUSSION);
    }

    /**
     * Only pausing is gated by canPause. Resuming is always allowed once the requested state
     * differs. A request for the current state still refreshes the lifecycle tick through
     * initializeClock and reports unchanged.
     */
    public AdminResult setPaused(boolean paused, long tick, AdminActor actor) {
        if (paused == paused()) {
            initializeClock(tick);
            return AdminResult.unchanged("pause_unchanged");
        }
        if (paused && !canPause()) {
            return AdminResult.rejected(AdminResult.Code.LOCKED, "pause_boundary_required");
        }
        if (paused) {
            clock.pause(tick);
        } else {
            clock.resume(tick);
        }
        // After a toggle the lifecycle receives clock.now() rather than clock.sample(tick), and
        // the stored server tick is updated so a later leavePauseForGameEnd resumes from here.
        sampledServerTick = tick;
        lifecycle.initializeTick(clock.now());
        // The actor's toString form is the audit payload, and the entry type distinguishes pause
        // from resume.
        audit(paused ? "admin_pause" : "admin_resume", actor.toString());
        views.publishAll();
        return AdminResult.applied(paused ? "match_paused" : "match_resumed");
    }

    /**
     * Does nothing on an unanchored or running clock. Otherwise it resumes at the last sampled
     * server tick and resyncs the lifecycle tick, so game end is not left frozen.
     */
    public void leavePauseForGameEnd() {
        if (clock.initialized() && paused()) {
            clock.resume(sampledServerTick);
            lifecycle.initializeTick(clock.now());
        }
    }

    /**
     * Checks run in this order: a match that is both paused and in failed resolution reports
     * MATCH_PAUSED, and one still evaluating reports RESOLUTION_PENDING before FAILED is
     * considered.
     */
    public void requirePlayerInputs() {
        if (paused()) throw new GameRuleException("MATCH_PAUSED");
        if (resolution().evaluating()) throw new GameRuleException("RESOLUTION_PENDING");
        if (resolution().status() == ResolutionStatus.FAILED) {
            throw new GameRuleException("RESOLUTION_FAILED");
        }
    }

    /**
     * Holds public declarations keyed by the round passed to recordPublicDeclaration.
     */
    private final MatchLedger ledger = new MatchLedger();
    private final AdminDecisionProvenance adminDecisionProvenance;
    private final AdminDecisionService adminDecisions;

    public AdminDecisionProvenance adminDecisionProvenance() {
        return adminDecisionProvenance;
    }

    public AdminDecisionService adminDecisions() {
        return adminDecisions;
    }

    public AdminRoleService adminRoles() {
        return roleSystems.adminRoles;
    }

    /**
     * Answered by the acquisition service held in roleSystems, the same instance
     * roleAcquisitions() returns.
     */
    public boolean supportsRoleAcquisition(String roleId) {
        return roleSystems.acquisitions.supports(roleId);
    }

    public RoleAcquisitionService roleAcquisitions() {
        return roleSystems.acquisitions;
    }

    private final HouseEntryService houseEntries;

    public HouseEntryService houseEntries() {
        return houseEntries;
    }

    /**
     * Groups the role-related services. Several accessors below read its fields directly instead
     * of keeping their own copies.
     */
    private final SessionRoleSystems roleSystems;
    private final CommittedEffectService committedEffects;
    /**
     * Computed once by SessionAssembly.prepare in the constructor and returned as is on every
     * call.
     */
    private final List<RosterScenario> publicRosterScenarios;

    public SelectedRoleState selectedRoles() {
        return roleSystems.selectedRoles;
    }

    public LunaticObservationService lunaticObservations() {
        return roleSystems.lunaticObservations;
    }

    private final NightResponseService nightResponses;

    public NightResponseService nightResponses() {
        return nightResponses;
    }

    public RoleTransitionService roleTransitions() {
        return roleSystems.roleTransitions;
    }

    public ApparentRoleService apparentRoles() {
        return roleSystems.apparentRoles;
    }

    private final NightContinuationService nightContinuations;

    public NightContinuationService nightContinuations() {
        return nightContinuations;
    }

    private final RuntimeMemory memory = new RuntimeMemory();
    private final DeathService deathService;
    private final LifeService lifeService;
    private final ExecutionService executionService;
    private final RoleService roleService;
    private final SeatService seatService;
    private final GrimoireService grimoireService;
    private final RegistrationService registrationService;
    private final PromptService promptService;
    private final DeferredChoiceService choices;

    public DeferredChoiceService choices() {
        return choices;
    }

    private final RuleResolutionCoordinator resolutionCoordinator;
    private final ViewInvalidation views;
    private final MatchHost host;
    private final SessionShutdown shutdown;
    private final SessionParticipants participants;
    private final SessionPlayerActions playerActions;

    private final ContentCatalog content;
    private final MatchLifecycleController lifecycle;
    private final MatchRandomStreams randomStreams;
    private final long seed;
    private final HandStateService hands;
    private final MatchPresentation presentation;
    private final ParticipationService participation;
    private final MatchItemSystems itemSystems;
    private final RoleRoster roster;
    private final MatchSetupPlan setupPlan;

    /**
     * Uses MatchSetupPlan.empty() as the setup plan.
     */
    public GameSession(MatchId id, MatchHost host, GameConfig config, RosterConfiguration rosterConfiguration,
            MatchMap map, Map<UUID, GamePlayer> players, RoleRoster preparedRoster, long seed, HandStateService hands,
            MatchAuditOutput auditStore, ContentCatalog content) {
        this(
                id, host, config, rosterConfiguration, map, players, preparedRoster, seed, hands, auditStore, content,
                MatchSetupPlan.empty());
    }

    /**
     * Builds a default RosterAnalysisService whose RosterPlanner works over the same content
     * catalog.
     */
    public GameSession(MatchId id, MatchHost host, GameConfig config, RosterConfiguration rosterConfiguration,
            MatchMap map, Map<UUID, GamePlayer> players, RoleRoster preparedRoster, long seed, HandStateService hands,
            MatchAuditOutput auditStore, ContentCatalog content,
            MatchSetupPlan setupPlan) {
        this(
                id, host, config, rosterConfiguration, map, players, preparedRoster, seed, hands, auditStore, content,
                setupPlan, new RosterAnalysisService(new RosterPlanner(content)));
    }

    /**
     * Subsystems receive this while the session is still being built, so any that read session
     * accessors in their own constructors see only the fields assigned above them. Construction
     * order therefore matters when adding or moving services.
     */
    public GameSession(MatchId id, MatchHost host, GameConfig config, RosterConfiguration rosterConfiguration,
            MatchMap map, Map<UUID, GamePlayer> players, RoleRoster preparedRoster, long seed, HandStateService hands,
            MatchAuditOutput auditStore, ContentCatalog content,
            MatchSetupPlan setupPlan, RosterAnalysisService rosterAnalysis) {
        this.matchId = Objects.requireNonNull(id);
        this.content = Objects.requireNonNull(content);
        this.rosterConfiguration = Objects.requireNonNull(rosterConfiguration);
        this.config = config;
        this.map = map;
        // The map is copied before wrapping, so callers cannot add or remove players after
        // construction.
        this.players = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(players)));
        this.roster = preparedRoster;
        this.setupPlan = Objects.requireNonNull(setupPlan);
        this.seed = seed;
        this.hands = hands;
        this.host = Objects.requireNonNull(host);
        // Receives the defensive copy of the players, not the caller's map. From it come match
        // parameters, public roster scenarios, seeded random streams and item systems.
        SessionAssembly assembly = SessionAssembly.prepare(
                id, config, rosterConfiguration, this.players, seed, host, rosterAnalysis);
        this.matchParameters = assembly.parameters();
        this.publicRosterScenarios = assembly.scenarios();
        this.randomStreams = assembly.random();
        this.itemSystems = assembly.items();
        this.committedEffects = new CommittedEffectService(this);
        this.auditLog = new MatchAuditLog();
        this.auditStore = auditStore;
        this.roleSystems = new SessionRoleSystems(this);
        this.adminDecisionProvenance = new AdminDecisionProvenance(this);
        this.adminDecisions = new AdminDecisionService(this);
        this.houseEntries = new HouseEntryService(this);
        // The publish callback calls views() only when invoked. The views field is assigned near
        // the end of this constructor, so reading it here would yield null.
        this.nightResponses = new NightResponseService(this::phase, player -> views().publish(player));
        this.nightDeferrals = new NightDeferralService(this);
        schedule = new MatchSchedule(this);
        voteEffects = new MeetingVoteEffects(this);
        choices = new DeferredChoiceService(this);
        playerActions = new SessionPlayerActions(this);
        participation = new ParticipationService(this);
        abilityExecutor = new AbilityExecutor(this);
        effectResolver = new EffectResolver(this);
        // The action engine, the night resolver and the event bus share a single AbilityExecutor.
        // The engine and the night resolver also share a single EffectResolver.
        this.actions = new ActionEngine(this, abilityExecutor, effectResolver);
        this.collectiveNightActions = new CollectiveNightActionService(this);
        // This resolver is passed to both the continuation service and the lifecycle controller,
        // so both resolve nights with the same instance.
        NightResolver nightResolver = new NightResolver(this, abilityExecutor, effectResolver);
        this.nightContinuations = new NightContinuationService(this, nightResolver);
        this.statusService = new StatusService(this);
        this.suppressions = new AbilitySuppressionService(this);
        this.meeting = new MeetingController(this);
        // Uses the host's movement contract and the same deferred views() lookup as the night
        // response callback.
        this.positions = new PositionController(host.movement(), player -> views().publish(player));
        this.outcome = new SessionOutcome(this);
        this.outputs = new SessionOutputs(this);
        information = new InformationService(this);
        events = new GameEventBus(this, abilityExecutor);
        deathService = new DeathService(this);
        lifeService = new LifeService(this);
        executionService = new ExecutionService(this);
        roleService = new RoleService(this);
        seatService = new SeatService(this);
        grimoireService = new GrimoireService(this);
        registrationService = new RegistrationService(this);
        promptService = new PromptService(this, abilityExecutor);
        resolutionCoordinator = new RuleResolutionCoordinator(this);
        // Built after the coordinator and services above it. SessionShutdown and
        // SessionParticipants take it directly, so it must come before them.
        this.lifecycle = new MatchLifecycleController(this, nightResolver);
        // Daily income routing asks selectedRoles for each destination and reports transfers back
        // to it.
        income().routeDailyIncome(
                roleSystems.selectedRoles::incomeDestination, roleSystems.selectedRoles::incomeTransferred);
        this.shutdown = new SessionShutdown(this, lifecycle, auditStore, auditLog);
        this.participants = new SessionParticipants(this, lifecycle, shutdown);
        // Assigned near the end, so any call to views() that runs during construction before this
        // line returns null.
        this.views = new ViewInvalidation(host.views(this));
        this.presentation = host.presentation(this);
    }

    public GameConfig config() {
        return config;
    }

    public MatchId matchId() {
        return matchId;
    }

    public ContentCatalog content() {
        return content;
    }

    public Set<String> possibleRoleIds() {
        return rosterConfiguration.possibleRoleIds();
    }

    public RosterConfiguration rosterConfiguration() {
        return rosterConfiguration;
    }

    public MatchSetupPlan setupPlan() {
        return setupPlan;
    }

    public MatchParameters matchParameters() {
        return matchParameters;
    }

    public CommittedEffectService committedEffects() {
        return committedEffects;
    }

    public RosterCounts publicRosterCounts() {
        return rosterConfiguration.publicCounts();
    }

    public List<RosterScenario> publicRosterScenarios() {
        return publicRosterScenarios;
    }

    /** Returns the appropriate stream for the phase currently being resolved. */
    public GameRandom random() {
        return random(phase() == MatchPhase.STARTING
                ? RandomDomain.SETUP_INFORMATION : RandomDomain.NIGHT_RESOLUTION);
    }

    /**
     * Each domain has its own stream from randomStreams, which was prepared with the match seed,
     * so draws in one domain do not shift another.
     */
    public GameRandom random(RandomDomain domain) {
        return randomStreams.stream(domain);
    }

    public long seed() {
        return seed;
    }

    public MatchMap map() {
        return map;
    }

    public RuntimePositionPlan runtimePositions() {
        return host.runtimePositions();
    }

    public PlayerSlot slot(GamePlayer player) {
        return SessionParticipants.slot(map, player);
    }

    public MatchPhase phase() {
        return lifecycle.phase();
    }

    public long currentTick() {
        return lifecycle.currentTick();
    }

    /**
     * A new snapshot of round, phase and tick at the moment of the call. It does not follow later
     * changes.
     */
    public FactContext factContext() {
        return new FactContext(round(), phase(), currentTick());
    }

    /**
     * Unknown ids throw IllegalArgumentException here. findPlayer returns null instead, and
     * requireParticipant throws GameRuleException NOT_PARTICIPANT.
     */
    public GamePlayer player(UUID id) {
        GamePlayer player = players.get(id);
        if (player == null) throw new IllegalArgumentException("No such player: " + id);
        return player;
    }

    public GamePlayer findPlayer(UUID id) {
        return players.get(id);
    }

    public GamePlayer requireParticipant(UUID id) {
        GamePlayer player = findPlayer(id);
        if (player == null) {
            throw new GameRuleException("NOT_PARTICIPANT");
        }
        return player;
    }

    public HandState handState(UUID player) {
        return hands.get(player);
    }

    /**
     * True only during RETURN_HOME, for a HOUSE assignment constrained to a Room with containment
     * active. A player with that same assignment during FREE_DAY gets false.
     */
    public boolean home(UUID player) {
        PositionAssignment assignment = positionController().assignment(player);
        return phase() == MatchPhase.RETURN_HOME && assignment != null
                && assignment.kind() == PositionKind.HOUSE
                && assignment.constraint() instanceof PositionConstraint.Room && positions.containmentActive(player);
    }

    /**
     * Returns a new immutable list on each call, in the order of the players map.
     */
    public List<GamePlayer> players() {
        return List.copyOf(players.values());
    }

    public List<GamePlayer> playersBySeat() {
        return SessionParticipants.playersBySeat(players());
    }

    public RoleRoster roster() {
        return roster;
    }

    /**
     * Builds a new service on every call, so the session keeps none of its state between calls.
     */
    public RoleKnowledgeService roleKnowledge() {
        return new RoleKnowledgeService(this);
    }

    public long phaseTicksRemaining() {
        return lifecycle.phaseTicksRemaining();
    }

    public AdminResult extendDiscussion(long ticks, AdminActor actor) {
        return lifecycle.extendDiscussion(ticks, actor);
    }

    public long nightMinimumTicksRemaining() {
        return lifecycle.nightMinimumTicksRemaining();
    }

    public NightPreparation nightPreparation() {
        return lifecycle.nightPreparation();
    }

    public int round() {
        return lifecycle.round();
    }

    /**
     * Package-private, so only code in this package can move the round forward through the
     * session.
     */
    void advanceRound() {
        lifecycle.advanceRound();
    }

    public PositionController positionController() {
        return positions;
    }

    public StatusService statuses() {
        return statusService;
    }

    public ParticipationService participation() {
        return participation;
    }

    public AbilitySuppressionService suppressions() {
        return suppressions;
    }

    public InformationService information() {
        return information;
    }

    public MatchLedger ledger() {
        return ledger;
    }

    /**
     * Declared here but assigned early in the constructor, before the schedule and meeting
     * services.
     */
    private final NightDeferralService nightDeferrals;

    public NightDeferralService nightDeferrals() {
        return nightDeferrals;
    }

    public AbsentGoodRoleReservations absentGoodRoles() {
        return roleSystems.absentGoodRoles;
    }

    private final MatchSchedule schedule;
    private final MeetingVoteEffects voteEffects;

    public MatchSchedule schedule() {
        return schedule;
    }

    public MeetingVoteEffects voteEffects() {
        return voteEffects;
    }

    public RuntimeMemory memory() {
        return memory;
    }

    public MatchHistoryOutput journal() {
        return journal;
    }

    public DeathService deaths() {
        return deathService;
    }

    public LifeService life() {
        return lifeService;
    }

    public ExecutionService execution() {
        return executionService;
    }

    public RoleService roles() {
        return roleService;
    }

    public SeatService seats() {
        return seatService;
    }

    public GrimoireService grimoire() {
        return grimoireService;
    }

    public RegistrationService registration() {
        return registrationService;
    }

    public PromptService prompts() {
        return promptService;
    }

    public RuleResolutionCoordinator resolution() {
        return resolutionCoordinator;
    }

    public EffectResolver effects() {
        return effectResolver;
    }

    public GameEventBus events() {
        return events;
    }

    public ActionEngine actions() {
        return actions;
    }

    public CollectiveNightActionService collectiveNightActions() {
        return collectiveNightActions;
    }

    public MatchViews views() {
        return views;
    }

    public MatchHost host() {
        return host;
    }

    public MatchItemSystems itemSystems() {
        return itemSystems;
    }

    public ItemService items() {
        return itemSystems.items();
    }

    public ItemApplicationService itemOperations() {
        return itemSystems.operations();
    }

    public ShopService shop() {
        return itemSystems.shop();
    }

    public IncomeService income() {
        return itemSystems.income();
    }

    public FingerprintService fingerprints() {
        return itemSystems.fingerprints();
    }

    public DocumentStore documents() {
        return itemSystems.documents();
    }

    public NotebookService notebooks() {
        return itemSystems.notebooks();
    }

    public SealService seals() {
        return itemSystems.seals();
    }

    public ContractService contracts() {
        return itemSystems.contracts();
    }

    public MailService mail() {
        return itemSystems.mail();
    }

    public PhotographyService photography() {
        return itemSystems.photography();
    }

    /** Runs the morning item subsystem for the given day. */
    public MorningItemResult beginMorningItems(int day) {
        return SessionSystems.beginMorningItems(this, itemSystems, day);
    }

    public boolean phaseDeadlineExpired() {
        return lifecycle.deadlineExpired();
    }

    public boolean finished() {
        return lifecycle.finished();
    }

    /**
     * Stamps each entry with the lifecycle's current tick, round and phase at the time of the
     * call.
     */
    public void audit(String type, String data) {
        auditLog.record(currentTick(), round(), phase(), type, data);
    }

    /**
     * Uses the player's current ability count as the index, so the new instance takes the next
     * slot. Example: a player holding 3 abilities gives index 3.
     */
    public AbilityInstance newAbilityInstance(GamePlayer player, AbilityDefinition def) {
        return prepareAbilityInstance(player.id(), player.roleGeneration(), player.abilities().size(), def);
    }

    /** Creates an ability instance with a stable, name-based id. */
    public AbilityInstance prepareAbilityInstance(UUID player, int generation, int index, AbilityDefinition def) {
        String id = matchId.value() + ":ability:" + player + ":" + generation + ":" + index + ":" + def.id();
        return new AbilityInstance(UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)), def, generation);
    }

    public List<AuditEntry> auditEntries() {
        return auditLog.entries();
    }

    public MatchAuditOutput auditStore() {
        return auditStore;
    }

    public PositionAssignment positionFor(UUID id) {
        return positions.assignment(id);
    }

    public String playerName(UUID id) {
        return host.playerName(id);
    }

    /**
     * Scans the player's abilities in order, returns the first with a matching instance id, and
     * throws IllegalArgumentException when none matches.
     */
    public AbilityInstance findAbility(GamePlayer p, UUID abilityInstanceId) {
        return p.abilities().stream()
                .filter(ability -> ability.instanceId().equals(abilityInstanceId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such ability " + abilityInstanceId));
    }

    /** Advances the scheduler from the host's server tick. */
    public void tick(long currentTick) {
        // Returns before the clock is touched, so nothing advances until participants are
        // activated.
        if (participants.awaitingActivation()) return;
        // Game end runs on its own clock path and skips the pause check and photography below.
        if (phase() == MatchPhase.GAME_END) {
            advanceGameEndClock(currentTick);
            return;
        }
        // The clock is anchored and sampled before the pause check, so a paused match still keeps
        // the lifecycle tick current.
        initializeClock(currentTick);
        long matchTick = clock.now();
        if (paused()) return;
        // Photography settles with the same match tick before the lifecycle advances. Exposures
        // are committed, then expired, then completions are delivered, and only those the host
        // reports back are acknowledged.
        photography().commitStoredExposures(matchTick);
        photography().expireExposures(matchTick);
        photography().acknowledgeExposureCompletions(
                host.deliverExposureCompletions(this, photography().pendingExposureCompletions()));
        // The lifecycle step, host navigation and resolution progress run inside one views.mutate
        // call.
        views.mutate(() -> {
            lifecycle.tick(matchTick);
            host.tickNavigation(this);
            resolution().publishProgress();
        });
        // Runs after the lifecycle step, so items changed during this tick are synchronized to the
        // host in the same tick.
        photography().acknowledgeChangedPhotographItems(
                host.synchronizeTransformedItems(this, photography().changedPhotographItems()));
    }

    public void advanceGameEndClock(long currentTick) {
        // Passes the clock and the activation state, so the lifecycle decides how game end time
        // moves.
        lifecycle.advanceGameEndClock(clock, currentTick, participants.awaitingActivation());
    }

    public MeetingController meeting() {
        return meeting;
    }

    public MatchPresentation presentation() {
        return presentation;
    }

    public void beginMeetingDiscussion() {
        // Starts the discussion at the current lifecycle tick and then publishes every view.
        meeting.beginDiscussion(currentTick());
        views.publishAll();
    }

    public void onMeetingFinished() {
        lifecycle.onMeetingFinished();
    }

    public void beginGameEnd() {
        lifecycle.beginGameEnd();
    }

    /**
     * Mail receives round()+1, so deaths finalized in round 3 are passed 4. With an empty list the
     * mail loop is skipped, but outcome and apparent roles are still notified.
     */
    public void onDeathsFinalized(List<DeathRecord> deaths) {
        for (DeathRecord death : deaths) {
            itemSystems.mail().onCommittedDeath(death.eventId(), death.victim(), round() + 1);
        }
        outcome.onDeathsFinalized(deaths);
        roleSystems.apparentRoles.onDeathsFinalized(deaths);
    }

    public void onPlayerRevived(UUID playerId) { outcome.onPlayerRevived(playerId); }

    public void queueMorningObservation(Observation observation) {
        lifecycle.queueMorningObservation(observation);
    }

    // Player actions

    public void nominate(UUID nominator, UUID nominee) {
        playerActions.nominate(nominator, nominee);
    }

    public void callEarlyEnd(UUID caller) {
        playerActions.callEarlyEnd(caller);
    }

    public void selectAbility(UUID player, UUID abilityId, AbilityTarget target) {
        playerActions.selectAbility(player, abilityId, target);
    }

    public void clearNightDecision(UUID player, UUID abilityId) {
        playerActions.clearNightDecision(player, abilityId);
    }

    public void skipPhase() {
        // The phase skip runs inside views.mutate, while forceCloseNightSelection instead
        // publishes all views after it returns.
        views.mutate(lifecycle::skipPhase);
    }

    public void forceCloseNightSelection() {
        lifecycle.forceCloseNightSelection();
        views.publishAll();
    }

    public void passAbility(UUID player, UUID abilityId) {
        playerActions.passAbility(player, abilityId);
    }

    public SessionPlayerActions playerActions() {
        return playerActions;
    }

    public void answerPrompt(UUID player, UUID promptId, AbilityTarget target) {
        playerActions.answerPrompt(player, promptId, target);
    }

    public void skipPrompt(UUID player, UUID promptId) {
        playerActions.skipPrompt(player, promptId);
    }

    // Engine hooks

    void openJournal() {
        // The host creates the journal first and then opens it, and the result becomes journal().
        journal = host().createJournal(this);
        host().openJournal(this, journal);
    }

    public void start() {
        participants.start();
    }

    public void prepareRules() {
        participants.prepareRules();
    }

    public void initializeParticipant(UUID playerId) {
        participants.initializeParticipant(playerId);
    }

    public void activate() {
        participants.activate();
    }

    private void resetTestJournal() {
        // Closes any open journal before replacing it with MatchHistoryOutput.NONE, so the test
        // phase helpers below start without a live history output.
        if (journal != null) journal.close();
        journal = MatchHistoryOutput.NONE;
    }

    /**
     * Starts the initial night for tests.
     */
    void beginInitialNightForTesting(long startTick) {
        // The clock is initialized first so the lifecycle has a tick before the night begins.
        initializeClock(startTick);
        resetTestJournal();
        lifecycle.beginInitialNight();
    }

    /**
     * Advances the round and then starts a night for tests.
     */
    void beginLaterNightForTesting(long startTick) {
        initializeClock(startTick);
        // The round is advanced before beginInitialNight, so the same night entry point produces a
        // later-round night.
        lifecycle.advanceRound();
        resetTestJournal();
        lifecycle.beginInitialNight();
    }

    void beginFreeDayForTesting(long startTick) {
        initializeClock(startTick);
        resetTestJournal();
        lifecycle.beginFreeDayForTesting(startTick);
    }

    void beginMeetingForTesting(long startTick) {
        initializeClock(startTick);
        resetTestJournal();
        lifecycle.beginMeetingForTesting(startTick);
    }

    public void restoreMatchState(UUID playerId) {
        participants.restoreMatchState(playerId);
    }

    public void resolveEvent(GameEvent event) {
        resolveEvents(List.of(event));
    }

    /**
     * The events are copied before queueing and pumped at once. Unlike applyAbilityResolutions,
     * this neither checks for FAILED status nor runs inside views.mutate.
     */
    public void resolveEvents(List<? extends GameEvent> events) {
        resolutionCoordinator.enqueueBatch(List.copyOf(events));
        resolutionCoordinator.pump();
    }

    public AbilityResolution executeTriggered(AbilityIntent intent, GameEvent event) {
        return abilityExecutor.execute(intent, event);
    }

    private final AbilityExecutor abilityExecutor;
    private final EffectResolver effectResolver;

    public void applyAbilityResolutions(List<AbilityResolution> results) {
        applyAbilityResolutions(results, DeathCause.ABILITY);
    }

    /**
     * Refuses with RESOLUTION_FAILED once the coordinator has failed. Otherwise it queues the
     * resolutions with the given default death cause and pumps them inside one views.mutate. The
     * one-argument form uses DeathCause.ABILITY.
     */
    public void applyAbilityResolutions(List<AbilityResolution> results, DeathCause defaultDeathCause) {
        if (resolutionCoordinator.status() == ResolutionStatus.FAILED) {
            throw new GameRuleException("RESOLUTION_FAILED");
        }
        views.mutate(() -> {
            resolutionCoordinator.enqueueResolutions(results, defaultDeathCause);
            resolutionCoordinator.pump();
        });
    }

    public void resetAbilityUses(UseResetPolicy policy) {
        // Applies the policy to a snapshot of the players taken now.
        SessionSystems.resetAbilityUses(players(), policy);
    }

    public boolean checkWinConditions() {
        return outcome.checkWinConditions();
    }

    public WinConditionEvaluator winConditions() {
        return outcome.winConditions();
    }

    public GameOutcome outcome() {
        return outcome.outcome();
    }

    public WinDecision committedWinDecision() {
        return outcome.committedDecision();
    }

    public boolean historySealed() { return outputs.historySealed(); }

    public FinalHistorySnapshot historySnapshot() { return outputs.historySnapshot(); }

    public MatchEndState matchEnd() { return outputs.matchEnd(); }

    public void sealRecapHistory() { outputs.sealRecapHistory(); }

    boolean narrativePending() { return outputs.narrativePending(); }

    DetachedHistoryWork detachNarrativeWrite() { return outputs.detachNarrativeWrite(); }

    public void onResolutionStable() {
        // Public deaths are announced on every call, even at GAME_END, before the early return
        // below.
        outcome.announcePublicDeaths();
        if (phase() == MatchPhase.GAME_END) return;
        // During NIGHT_SELECTION every view is republished, because stable resolution can change
        // what players see.
        if (phase() == MatchPhase.NIGHT_SELECTION) views.publishAll();
        meeting.removeDeadExecutionBoardOccupants();
        meeting.onResolutionStable();
        // Win conditions are checked only in FREE_DAY, or in a MEETING that is neither EXECUTING
        // nor FINISHED. Short-circuiting means other phases never call checkWinConditions here. A
        // win starts game end.
        if ((phase() == MatchPhase.FREE_DAY
                || phase() == MatchPhase.MEETING && meeting.state() != MeetingState.EXECUTING
                && meeting.state() != MeetingState.FINISHED) && checkWinConditions()) beginGameEnd();
    }

    public boolean executePlayer(UUID playerId) {
        // True only when the execution service returned an execution record.
        return executePlayerRecord(playerId) != null;
    }

    public ExecutionRecord executePlayerRecord(UUID playerId) {
        return executePlayerRecord(playerId, null);
    }

    public ExecutionRecord executePlayerRecord(UUID playerId, Long nominationEventId) {
        // A direct call passes a null nomination event id. The same player id fills both player
        // slots of the effect.
        ExecutionResolution resolution = executionService.execute(
                new ExecutionEffect(playerId, playerId, true, nominationEventId));
        List<DeathRecord> records = resolution.deaths();
        ExecutionRecord execution = resolution.execution();
        // Death events are only queued when an execution actually took place.
        if (execution != null) resolutionCoordinator.enqueueBatch(GameEvents.forDeaths(records));
        resolutionCoordinator.pump();
        audit("execution", playerId.toString());
        return execution;
    }

    public void announceDeaths() {
        outcome.announceDeaths();
    }

    public void recordPublicDeclaration(PublicNoticeEffect effect) {
        // The ledger stores the declaration under the current lifecycle round.
        ledger.publicDeclaration(round(), effect);
    }

    public List<PublicDeclaration> publicDeclarations() {
        return ledger.publicDeclarations();
    }

    public List<PublicDeathAnnouncement> publicDeathAnnouncements() {
        return outcome.publicDeathAnnouncements();
    }

    public ShutdownProgress attemptShutdown() {
        // Shutdown progress, detached cleanup and world release readiness all come from the
        // SessionShutdown built in the constructor with the lifecycle and audit outputs.
        return shutdown.attemptShutdown();
    }

    public DetachedMatchCleanup detachedShutdownCleanup() {
        return shutdown.detachedCleanup();
    }

    public void shutdown() {
        shutdown.shutdown();
    }

    public boolean readyForWorldRelease() {
        return shutdown.readyForWorldRelease();
    }

    public List<String> pendingAncillaryShutdownSteps() {
        return shutdown.pendingAncillaryShutdownSteps();
    }

}
