/*
 * Runs one match by building every match service around a single session object and passing that
 * object into each of them, so the services reach one another through its accessors instead of
 * holding direct references. Player commands first check that rule resolution has settled and that
 * the caller is a participant, then hand off to the meeting, action or prompt services and push
 * refreshed views to the affected players. Events from abilities, executions and deaths go into
 * the resolution coordinator as batches, and each batch is followed by a pump that processes the
 * queue. Phase, tick and round are owned by the lifecycle controller; outcome, narrative and
 * shutdown work are handed to their own helper objects.
 */
package net.dornerex.veiled.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.AbilitySuppressionService;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.AbilityExecutor;
import net.dornerex.veiled.game.action.AbilityResolution;
import net.dornerex.veiled.game.action.ActionEngine;
import net.dornerex.veiled.game.action.ActionOutcome;
import net.dornerex.veiled.game.action.CollectiveNightActionService;
import net.dornerex.veiled.game.action.EffectApplicationResult;
import net.dornerex.veiled.game.action.EffectResolver;
import net.dornerex.veiled.game.action.ExecutionEffect;
import net.dornerex.veiled.game.action.NightResolver;
import net.dornerex.veiled.game.action.PublicNoticeEffect;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.DeathService;
import net.dornerex.veiled.game.death.ExecutionResolution;
import net.dornerex.veiled.game.death.ExecutionService;
import net.dornerex.veiled.game.death.LifeService;
import net.dornerex.veiled.game.effect.CommittedEffectService;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.event.GameEventBus;
import net.dornerex.veiled.game.event.GameEvents;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.FactContext;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.information.GrimoireService;
import net.dornerex.veiled.game.information.InformationService;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.information.registration.RegistrationService;
import net.dornerex.veiled.game.lifecycle.MatchLifecycleController;
import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.game.meeting.MeetingController;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.game.memory.RuntimeMemory;
import net.dornerex.veiled.game.participation.ParticipationService;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.player.SeatService;
import net.dornerex.veiled.game.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.presentation.PublicDeclaration;
import net.dornerex.veiled.game.prompt.PromptService;
import net.dornerex.veiled.game.resolution.ResolutionStatus;
import net.dornerex.veiled.game.resolution.RuleResolutionCoordinator;
import net.dornerex.veiled.game.role.RoleKnowledgeService;
import net.dornerex.veiled.game.role.RoleRoster;
import net.dornerex.veiled.game.role.RoleService;
import net.dornerex.veiled.game.role.RosterAnalysisService;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.game.role.RosterScenario;
import net.dornerex.veiled.game.setup.MatchSetupPlan;
import net.dornerex.veiled.game.status.StatusService;
import net.dornerex.veiled.game.win.WinConditionEvaluator;
import net.dornerex.veiled.journal.MatchJournal;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionController;
import net.dornerex.veiled.position.RuntimePositionPlan;
import net.dornerex.veiled.server.GameRuleException;
import net.dornerex.veiled.server.HandStateService;

public final class GameSession {
   private final MatchId matchId;
   private final ContentCatalog content;
   private final RosterConfiguration rosterConfiguration;
   private final MatchParameters matchParameters;
   private final CommittedEffectService committedEffects;
   /**
    * Computed once in the constructor for the current head count, and the constructor refuses an
    * empty result, so the list is never empty on a constructed session.
    */
   private final List<RosterScenario> publicRosterScenarios;
   private final GameConfig config;
   private final MapDefinition map;
   /**
    * Kept as the same map passed in; players() and playersBySeat() hand out copies, so callers
    * cannot change the session's own map through them.
    */
   private final Map<UUID, GamePlayer> players;
   private final ActionEngine actions;
   private final CollectiveNightActionService collectiveNightActions;
   private final StatusService statusService;
   private final AbilitySuppressionService suppressions;
   private final MeetingController meeting;
   private final PositionController positions;
   private final SessionOutcome outcome;
   private final AbilityExecutor abilityExecutor;
   private final EffectResolver effectResolver;
   private final InformationService information;
   private final GameEventBus events;
   private final MatchAuditLog auditLog;
   private final MatchAuditStore auditStore;
   /**
    * Not final: stays null until openJournal or one of the testing entry points sets it, and those
    * entry points close any journal already open before replacing it.
    */
   private MatchJournal journal;
   private final MatchLedger ledger = new MatchLedger();
   private final RuntimeMemory memory = new RuntimeMemory();
   private final DeathService deathService;
   private final LifeService lifeService;
   private final ExecutionService executionService;
   private final RoleService roleService;
   private final SeatService seatService;
   private final GrimoireService grimoireService;
   private final RegistrationService registrationService;
   private final PromptService promptService;
   private final RuleResolutionCoordinator resolutionCoordinator;
   private final ViewInvalidation views;
   private final MatchHost host;
   private final SessionShutdown shutdown;
   private final SessionParticipants participants;
   private final MatchLifecycleController lifecycle;
   /**
    * Holds one GameRandom per RandomDomain, each seeded from domain.seed(seed); draws in one
    * domain therefore never move another domain's sequence, and the same seed replays every domain
    * the same way.
    */
   private final EnumMap<RandomDomain, GameRandom> randomStreams = new EnumMap<>(RandomDomain.class);
   private final long seed;
   private final HandStateService hands;
   private final MatchPresentation presentation;
   private final ParticipationService participation;
   private final RoleRoster roster;
   private final MatchSetupPlan setupPlan;

   public GameSession(
      MatchId matchId,
      MatchHost host,
      GameConfig config,
      RosterConfiguration rosterConfiguration,
      MapDefinition map,
      Map<UUID, GamePlayer> players,
      RoleRoster preparedRoster,
      long seed,
      HandStateService hands,
      MatchAuditStore auditStore,
      ContentCatalog content
   ) {
      // Uses an empty setup plan. Otherwise it matches the full constructor.
      this(matchId, host, config, rosterConfiguration, map, players, preparedRoster, seed, hands, auditStore, content, MatchSetupPlan.empty());
   }

   public GameSession(
      MatchId matchId,
      MatchHost host,
      GameConfig config,
      RosterConfiguration rosterConfiguration,
      MapDefinition map,
      Map<UUID, GamePlayer> players,
      RoleRoster preparedRoster,
      long seed,
      HandStateService hands,
      MatchAuditStore auditStore,
      ContentCatalog content,
      MatchSetupPlan setupPlan
   ) {
      // Builds the default roster analysis from a RosterPlanner over the same content catalog, so
      // scenario checks use the match's own content.
      this(
         matchId,
         host,
         config,
         rosterConfiguration,
         map,
         players,
         preparedRoster,
         seed,
         hands,
         auditStore,
         content,
         setupPlan,
         new RosterAnalysisService(new RosterPlanner(content))
      );
   }

   public GameSession(
      MatchId matchId,
      MatchHost host,
      GameConfig config,
      RosterConfiguration rosterConfiguration,
      MapDefinition map,
      Map<UUID, GamePlayer> players,
      RoleRoster preparedRoster,
      long seed,
      HandStateService hands,
      MatchAuditStore auditStore,
      ContentCatalog content,
      MatchSetupPlan setupPlan,
      RosterAnalysisService rosterAnalysis
   ) {
      // Every service below receives this session before the constructor has finished. A service
      // constructor can therefore rely only on fields assigned above its own line; anything
      // assigned later still reads as null at that point.
      this.matchId = Objects.requireNonNull(matchId);
      this.content = Objects.requireNonNull(content);
      this.rosterConfiguration = Objects.requireNonNull(rosterConfiguration);
      this.matchParameters = MatchParameters.snapshot(config, rosterConfiguration);
      this.committedEffects = new CommittedEffectService(this);
      // Scenarios depend on the number of players, so a roster configuration that is legal for one
      // head count can fail here for another.
      this.publicRosterScenarios = rosterAnalysis.publicScenarios(rosterConfiguration, players.size());
      // When no public scenario fits, no session is created at all, and none of the services below
      // are built.
      if (this.publicRosterScenarios.isEmpty()) {
         throw new IllegalArgumentException("Match was created with no legal public roster scenario.");
      } else {
         this.config = config;
         this.map = map;
         this.players = players;
         this.roster = preparedRoster;
         this.setupPlan = Objects.requireNonNull(setupPlan);
         this.seed = seed;
         this.hands = hands;
         this.host = Objects.requireNonNull(host);

         // Seeds every domain up front, so random(domain) never returns null for a non-null
         // domain.
         for (RandomDomain domain : RandomDomain.values()) {
            this.randomStreams.put(domain, new GameRandom(domain.seed(seed)));
         }
         this.auditLog = new MatchAuditLog();
         this.auditStore = auditStore;
         this.views = new ViewInvalidation(host.views(this));
         this.presentation = host.presentation(this);
         this.participation = new ParticipationService(this);
         this.abilityExecutor = new AbilityExecutor(this);
         this.effectResolver = new EffectResolver(this);
         this.actions = new ActionEngine(this, this.abilityExecutor, this.effectResolver);
         this.collectiveNightActions = new CollectiveNightActionService(this);
         // The night resolver is not kept as a field; the lifecycle controller is the only holder
         // that receives it.
         NightResolver nightResolver = new NightResolver(this, this.abilityExecutor, this.effectResolver);
         this.statusService = new StatusService(this);
         this.suppressions = new AbilitySuppressionService(this);
         this.meeting = new MeetingController(this);
         // Position changes publish views through this callback. The position controller only gets
         // the publish operation, not a reference to the session.
         this.positions = new PositionController(config, host.movement(), this.views::publish);
         this.outcome = new SessionOutcome(this);
         this.information = new InformationService(this);
         this.events = new GameEventBus(this, this.abilityExecutor);
         this.deathService = new DeathService(this);
         this.lifeService = new LifeService(this);
         this.executionService = new ExecutionService(this);
         this.roleService = new RoleService(this);
         this.seatService = new SeatService(this);
         this.grimoireService = new GrimoireService(this);
         this.registrationService = new RegistrationService(this);
         this.promptService = new PromptService(this);
         this.resolutionCoordinator = new RuleResolutionCoordinator(this);
         // Lifecycle is built after every service it may reach through the session, and shutdown
         // and participants come after it because both take the lifecycle instance; changing this
         // order would hand them null.
         this.lifecycle = new MatchLifecycleController(this, nightResolver);
         this.shutdown = new SessionShutdown(this, this.lifecycle, auditStore, this.auditLog);
         this.participants = new SessionParticipants(this, this.lifecycle, this.shutdown);
      }
   }

   public GameConfig config() {
      return this.config;
   }

   public MatchId matchId() {
      return this.matchId;
   }

   public ContentCatalog content() {
      return this.content;
   }

   public Set<String> possibleRoleIds() {
      return this.rosterConfiguration.possibleRoleIds();
   }

   public RosterConfiguration rosterConfiguration() {
      return this.rosterConfiguration;
   }

   public MatchSetupPlan setupPlan() {
      return this.setupPlan;
   }

   public MatchParameters matchParameters() {
      return this.matchParameters;
   }

   public CommittedEffectService committedEffects() {
      return this.committedEffects;
   }

   public RosterCounts publicRosterCounts() {
      return this.rosterConfiguration.publicCounts();
   }

   public List<RosterScenario> publicRosterScenarios() {
      return this.publicRosterScenarios;
   }

   /**
    * Chooses the stream by phase: SETUP_INFORMATION while the phase is STARTING, and
    * NIGHT_RESOLUTION in every other phase. Because it reads the phase from lifecycle, it cannot
    * be called during construction before lifecycle is assigned.
    */
   public GameRandom random() {
      return this.random(this.phase() == MatchPhase.STARTING ? RandomDomain.SETUP_INFORMATION : RandomDomain.NIGHT_RESOLUTION);
   }

   public GameRandom random(RandomDomain domain) {
      return this.randomStreams.get(domain);
   }

   public long seed() {
      return this.seed;
   }

   public MapDefinition map() {
      return this.map;
   }

   public RuntimePositionPlan runtimePositions() {
      return this.host.runtimePositions();
   }

   /**
    * The seat index must fall in [0, slot count); with 8 slots, index 7 maps to the last slot,
    * while 8 or -1 throws instead of wrapping around.
    */
   public PlayerSlot slot(GamePlayer player) {
      int index = player.seatIndex();
      if (index >= 0 && index < this.map.playerSlots().size()) {
         return this.map.playerSlots().get(index);
      } else {
         throw new IllegalStateException("Player has invalid seat index: " + player.id() + " -> " + index);
      }
   }

   public MatchPhase phase() {
      return this.lifecycle.phase();
   }

   public long currentTick() {
      return this.lifecycle.currentTick();
   }

   /**
    * Captures round, phase and tick at the moment of the call; later phase changes do not alter a
    * context already taken.
    */
   public FactContext factContext() {
      return new FactContext(this.round(), this.phase(), this.currentTick());
   }

   /**
    * Throws IllegalArgumentException for an unknown id. It is for internal lookups where the
    * player must exist; findPlayer returns null instead, and requireParticipant raises a rule
    * error.
    */
   public GamePlayer player(UUID id) {
      GamePlayer player = this.players.get(id);
      if (player == null) {
         throw new IllegalArgumentException("No such player: " + id);
      } else {
         return player;
      }
   }

   public GamePlayer findPlayer(UUID id) {
      return this.players.get(id);
   }

   /**
    * Raises the NOT_PARTICIPANT rule code rather than a programming error, which is why every
    * player-issued command calls this check instead of player(id).
    */
   public GamePlayer requireParticipant(UUID id) {
      GamePlayer player = this.findPlayer(id);
      if (player == null) {
         throw new GameRuleException("NOT_PARTICIPANT");
      } else {
         return player;
      }
   }

   public HandState handState(UUID player) {
      return this.hands.get(player);
   }

   /**
    * Returns a new list on each call, in the order the backing map iterates, so the order is not
    * tied to seats.
    */
   public List<GamePlayer> players() {
      return List.copyOf(this.players.values());
   }

   /**
    * Sorts by seat index and breaks ties by player UUID. For example, two players both at seat 3
    * come out in UUID order, so the result is the same on every call.
    */
   public List<GamePlayer> playersBySeat() {
      return this.players()
         .stream()
         .sorted(Comparator.comparingInt(GamePlayer::seatIndex).thenComparing(GamePlayer::id))
         .toList();
   }

   public RoleRoster roster() {
      return this.roster;
   }

   /**
    * Creates a new knowledge service on every call instead of caching one.
    */
   public RoleKnowledgeService roleKnowledge() {
      return new RoleKnowledgeService(this);
   }

   public long phaseTicksRemaining() {
      return this.lifecycle.phaseTicksRemaining();
   }

   public long nightMinimumTicksRemaining() {
      return this.lifecycle.nightMinimumTicksRemaining();
   }

   public int round() {
      return this.lifecycle.round();
   }

   void advanceRound() {
      this.lifecycle.advanceRound();
   }

   public PositionController positionController() {
      return this.positions;
   }

   public StatusService statuses() {
      return this.statusService;
   }

   public ParticipationService participation() {
      return this.participation;
   }

   public AbilitySuppressionService suppressions() {
      return this.suppressions;
   }

   public InformationService information() {
      return this.information;
   }

   public MatchLedger ledger() {
      return this.ledger;
   }

   public RuntimeMemory memory() {
      return this.memory;
   }

   public MatchJournal journal() {
      return this.journal;
   }

   public DeathService deaths() {
      return this.deathService;
   }

   public LifeService life() {
      return this.lifeService;
   }

   public ExecutionService execution() {
      return this.executionService;
   }

   public RoleService roles() {
      return this.roleService;
   }

   public SeatService seats() {
      return this.seatService;
   }

   public GrimoireService grimoire() {
      return this.grimoireService;
   }

   public RegistrationService registration() {
      return this.registrationService;
   }

   public PromptService prompts() {
      return this.promptService;
   }

   public RuleResolutionCoordinator resolution() {
      return this.resolutionCoordinator;
   }

   public EffectResolver effects() {
      return this.effectResolver;
   }

   public GameEventBus events() {
      return this.events;
   }

   public ActionEngine actions() {
      return this.actions;
   }

   public CollectiveNightActionService collectiveNightActions() {
      return this.collectiveNightActions;
   }

   public MatchViews views() {
      return this.views;
   }

   public MatchHost host() {
      return this.host;
   }

   public boolean phaseDeadlineExpired() {
      return this.lifecycle.deadlineExpired();
   }

   public boolean finished() {
      return this.lifecycle.finished();
   }

   /**
    * Stamps each entry with the tick, round and phase current at the time of the call, so it has
    * to be called before any phase change the entry describes.
    */
   public void audit(String type, String data) {
      this.auditLog.record(this.currentTick(), this.round(), this.phase(), type, data);
   }

   public AbilityInstance newAbilityInstance(GamePlayer player, AbilityDefinition definition) {
      // Builds a name-based UUID from match id, player id, role generation, the player's current
      // ability count and the definition id, so the same state always yields the same id. Example:
      // a player in generation 1 who already holds 2 abilities gets ":1:2:" in the name, which
      // means the instance must be added to the player's list before the next one is made, or two
      // copies of a definition would collide.
      String id = this.matchId.value() + ":ability:" + player.id() + ":" + player.roleGeneration() + ":" + player.abilities().size() + ":" + definition.id();
      return new AbilityInstance(UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)), definition, player.roleGeneration());
   }

   public List<AuditEntry> auditEntries() {
      return this.auditLog.entries();
   }

   public void saveAudit(Path path) throws IOException {
      this.auditStore.save(path, this.auditLog);
   }

   public PositionAssignment positionFor(UUID id) {
      return this.positions.assignment(id);
   }

   public String playerName(UUID id) {
      return this.host.playerName(id);
   }

   /**
    * Searches the player's abilities in order, one by one, and throws IllegalArgumentException
    * when none has that instance id, rather than returning null.
    */
   public AbilityInstance findAbility(GamePlayer player, UUID abilityInstanceId) {
      return player.abilities()
         .stream()
         .filter(ability -> ability.instanceId().equals(abilityInstanceId))
         .findFirst()
         .orElseThrow(() -> new IllegalArgumentException("No such ability " + abilityInstanceId));
   }

   /**
    * While participants are still awaiting activation, incoming ticks are ignored entirely; after
    * that, the lifecycle step and then host navigation run together inside one views.mutate call.
    */
   public void tick(long currentTick) {
      if (!this.participants.awaitingActivation()) {
         this.views.mutate(() -> {
            this.lifecycle.tick(currentTick);
            this.host.tickNavigation(this);
         });
      }
   }

   public MeetingController meeting() {
      return this.meeting;
   }

   public MatchPresentation presentation() {
      return this.presentation;
   }

   /**
    * The discussion start is stamped with the current tick, and all views are republished so every
    * player sees the change.
    */
   public void beginMeetingDiscussion() {
      this.meeting.beginDiscussion(this.currentTick());
      this.views.publishAll();
   }

   public void onMeetingFinished() {
      this.lifecycle.onMeetingFinished();
   }

   public void beginGameEnd() {
      this.lifecycle.beginGameEnd();
   }

   public void onDeathsFinalized(List<DeathRecord> deaths) {
      this.outcome.onDeathsFinalized(deaths);
   }

   public void onPlayerRevived(UUID playerId) {
      this.outcome.onPlayerRevived(playerId);
   }

   public void queueMorningObservation(Observation observation) {
      this.lifecycle.queueMorningObservation(observation);
   }

   /**
    * The stability check runs before the participant check, so while resolution is unsettled even
    * a non-participant gets RESOLUTION_UNSETTLED.
    */
   public void nominate(UUID nominator, UUID nominee) {
      this.requireStableResolution();
      this.requireParticipant(nominator);
      this.meeting.nominate(nominator, nominee);
   }

   public void callEarlyEnd(UUID caller) {
      this.requireStableResolution();
      this.requireParticipant(caller);
      this.meeting.callEarlyEnd(caller);
   }

   /**
    * Collective night abilities are checked first and only refresh the actor's view; otherwise the
    * action engine's outcome decides the scope, and only ActionOutcome.PUBLIC republishes
    * everyone's view.
    */
   public void selectAbility(UUID actor, UUID abilityInstance, AbilityTarget target) {
      this.requireStableResolution();
      this.requireParticipant(actor);
      this.views.mutate(() -> {
         if (this.collectiveNightActions.handles(abilityInstance)) {
            this.collectiveNightActions.select(actor, abilityInstance, target);
            this.views.publish(actor);
         } else if (this.actions.select(actor, abilityInstance, target) == ActionOutcome.PUBLIC) {
            this.views.publishAll();
         } else {
            this.views.publish(actor);
         }
      });
   }

   /**
    * Sent to the collective service or the action engine using the same test as selection, but
    * this runs outside views.mutate and only the actor's view is refreshed.
    */
   public void clearNightDecision(UUID actor, UUID abilityInstance) {
      this.requireStableResolution();
      this.requireParticipant(actor);
      if (this.collectiveNightActions.handles(abilityInstance)) {
         this.collectiveNightActions.clear(actor, abilityInstance);
      } else {
         this.actions.clearNightDecision(actor, abilityInstance);
      }
      this.views.publish(actor);
   }

   /**
    * The lifecycle skip runs inside views.mutate, whereas forceCloseNightSelection below calls
    * lifecycle directly and then republishes every view itself.
    */
   public void skipPhase() {
      this.views.mutate(this.lifecycle::skipPhase);
   }

   public void forceCloseNightSelection() {
      this.lifecycle.forceCloseNightSelection();
      this.views.publishAll();
   }

   /**
    * Abilities handled collectively cannot be passed and always raise ABILITY_REQUIRES_CHOICE;
    * other abilities are passed through the action engine.
    */
   public void passAbility(UUID actor, UUID abilityInstance) {
      this.requireStableResolution();
      this.requireParticipant(actor);
      if (this.collectiveNightActions.handles(abilityInstance)) {
         throw new GameRuleException("ABILITY_REQUIRES_CHOICE");
      } else {
         this.actions.passNightAbility(actor, abilityInstance);
         this.views.publish(actor);
      }
   }

   /**
    * Prompt answers skip the stable-resolution check, so they are accepted while resolution is
    * still pending; only participation is required.
    */
   public void answerPrompt(UUID playerId, UUID promptId, AbilityTarget target) {
      this.requireParticipant(playerId);
      this.views.mutate(() -> {
         this.promptService.answer(playerId, promptId, target);
         this.views.publishAll();
      });
   }

   public void skipPrompt(UUID playerId, UUID promptId) {
      this.requireParticipant(playerId);
      this.views.mutate(() -> {
         this.promptService.skip(playerId, promptId);
         this.views.publishAll();
      });
   }

   /**
    * Opens the journal and writes its introduction right away, so the introduction reflects the
    * session state at the moment of the call.
    */
   void openJournal() {
      this.journal = MatchJournal.open(this);
      this.journal.writeIntroduction(this);
   }

   public void start() {
      this.participants.start();
   }

   public void prepareRules() {
      this.participants.prepareRules();
   }

   public void initializeParticipant(UUID id) {
      this.participants.initializeParticipant(id);
   }

   public void activate() {
      this.participants.activate();
   }

   /**
    * Sets the tick before beginning the night, and swaps in an in-memory journal, closing any
    * previous one first.
    */
   void beginInitialNightForTesting(long tick) {
      this.lifecycle.initializeTick(tick);
      if (this.journal != null) {
         this.journal.close();
      }

      this.journal = MatchJournal.inMemory(this);
      this.lifecycle.beginInitialNight();
   }

   /**
    * Advances the round before beginning the night, so the lifecycle starts its night at a round
    * past the first.
    */
   void beginLaterNightForTesting(long tick) {
      this.lifecycle.initializeTick(tick);
      this.lifecycle.advanceRound();
      if (this.journal != null) {
         this.journal.close();
      }

      this.journal = MatchJournal.inMemory(this);
      this.lifecycle.beginInitialNight();
   }

   /**
    * Unlike the night entry points, this and the meeting entry point pass the tick to lifecycle
    * instead of calling initializeTick here.
    */
   void beginFreeDayForTesting(long tick) {
      if (this.journal != null) {
         this.journal.close();
      }

      this.journal = MatchJournal.inMemory(this);
      this.lifecycle.beginFreeDayForTesting(tick);
   }

   void beginMeetingForTesting(long tick) {
      if (this.journal != null) {
         this.journal.close();
      }

      this.journal = MatchJournal.inMemory(this);
      this.lifecycle.beginMeetingForTesting(tick);
   }

   public void restoreMatchState(UUID playerId) {
      this.participants.restoreMatchState(playerId);
   }

   public void resolveEvent(GameEvent event) {
      this.resolveEvents(List.of(event));
   }

   /**
    * The list is copied before it is enqueued, so a null element fails here, and later changes to
    * the caller's list do not affect the queued batch; pump then processes what is queued.
    */
   public void resolveEvents(List<? extends GameEvent> events) {
      this.resolutionCoordinator.enqueueBatch(List.copyOf(events));
      this.resolutionCoordinator.pump();
   }

   /**
    * Runs the executor directly and returns its resolution without queueing or pumping anything;
    * applying the result is left to applyAbilityResolutions.
    */
   public AbilityResolution executeTriggered(AbilityIntent intent, GameEvent event) {
      return this.abilityExecutor.execute(intent, event);
   }

   /**
    * Deaths caused by these resolutions are recorded as DeathCause.ABILITY.
    */
   public void applyAbilityResolutions(List<AbilityResolution> results) {
      this.applyAbilityResolutions(results, DeathCause.ABILITY);
   }

   /**
    * Rejected with RESOLUTION_FAILED once the coordinator has failed. Otherwise the effects are
    * applied, the events they produce are queued, and the queue is pumped, all within one
    * views.mutate.
    */
   public void applyAbilityResolutions(List<AbilityResolution> results, DeathCause cause) {
      if ((this.resolutionCoordinator.status() == ResolutionStatus.FAILED)) {
         throw new GameRuleException("RESOLUTION_FAILED");
      }
      this.views.mutate(() -> {
         EffectApplicationResult applied = this.effectResolver.apply(results, cause);
         this.resolutionCoordinator.enqueueBatch(applied.producedEvents());
         this.resolutionCoordinator.pump();
      });
   }

   /**
    * Only living players are reset, and only abilities whose definition's reset policy equals the
    * given one; dead players keep their use counts.
    */
   public void resetAbilityUses(UseResetPolicy policy) {
      for (GamePlayer player : this.players()) {
         if (player.alive()) {
            for (AbilityInstance ability : player.abilities()) {
               if (ability.definition().resetPolicy() == policy) {
                  ability.resetUses();
               }
            }
         }
      }
   }

   public boolean checkWinConditions() {
      return this.outcome.checkWinConditions();
   }

   public WinConditionEvaluator winConditions() {
      return this.outcome.winConditions();
   }

   public GameOutcome outcome() {
      return this.outcome.outcome();
   }

   boolean narrativePending() {
      return this.outcome.narrativePending();
   }

   PendingNarrativeWrite detachNarrativeWrite() {
      return this.outcome.detachNarrativeWrite();
   }

   void saveNarrative() throws IOException {
      this.outcome.saveNarrative();
   }

   /**
    * Public deaths are announced before the phase checks, so they are announced even when the
    * phase is already GAME_END. The win check runs only in FREE_DAY, or in MEETING while the
    * meeting is neither EXECUTING nor FINISHED; because of short-circuiting, checkWinConditions is
    * not called at all otherwise. Example: MEETING with state EXECUTING skips the check.
    */
   public void onResolutionStable() {
      this.outcome.announcePublicDeaths();
      if (this.phase() != MatchPhase.GAME_END) {
         if (this.phase() == MatchPhase.NIGHT_SELECTION) {
            this.views.publishAll();
         }
         this.meeting.removeDeadExecutionBoardOccupants();
         this.meeting.onResolutionStable();
         if ((this.phase() == MatchPhase.FREE_DAY || this.phase() == MatchPhase.MEETING && this.meeting.state() != MeetingState.EXECUTING && this.meeting.state() != MeetingState.FINISHED) && this.checkWinConditions()) {
            this.beginGameEnd();
         }
      }
   }

   /**
    * Returns true exactly when the execution service produced an execution record.
    */
   public boolean executePlayer(UUID playerId) {
      return this.executePlayerRecord(playerId) != null;
   }

   public ExecutionRecord executePlayerRecord(UUID playerId) {
      return this.executePlayerRecord(playerId, null);
   }

   /**
    * The player id fills both of the first two effect arguments. Death events are queued only when
    * an execution record exists, but the pump and the audit entry happen either way, so a null
    * return still leaves an audit record.
    */
   public ExecutionRecord executePlayerRecord(UUID playerId, Long nominationId) {
      ExecutionResolution resolution = this.executionService.execute(new ExecutionEffect(playerId, playerId, true, nominationId));
      List<DeathRecord> records = resolution.deaths();
      ExecutionRecord execution = resolution.execution();
      if (execution != null) {
         this.resolutionCoordinator.enqueueBatch(GameEvents.forDeaths(records));
      }
      this.resolutionCoordinator.pump();
      this.audit("execution", playerId.toString());
      return execution;
   }

   public void announceDeaths() {
      this.outcome.announceDeaths();
   }

   public void recordPublicDeclaration(PublicNoticeEffect notice) {
      this.outcome.recordPublicDeclaration(notice);
   }

   public List<PublicDeclaration> publicDeclarations() {
      return this.outcome.publicDeclarations();
   }

   public List<PublicDeathAnnouncement> publicDeathAnnouncements() {
      return this.outcome.publicDeathAnnouncements();
   }

   /**
    * Player commands call this first, so they fail with RESOLUTION_UNSETTLED until the coordinator
    * reports stable.
    */
   private void requireStableResolution() {
      if (!this.resolutionCoordinator.stable()) {
         throw new GameRuleException("RESOLUTION_UNSETTLED");
      }
   }

   /**
    * Each shutdown query and step from here down is answered by the SessionShutdown helper, which
    * was built with the lifecycle, audit store and audit log.
    */
   public ShutdownProgress attemptShutdown() {
      return this.shutdown.attemptShutdown();
   }

   public DetachedMatchCleanup detachedShutdownCleanup() {
      return this.shutdown.detachedCleanup();
   }

   public void shutdown() {
      this.shutdown.shutdown();
   }

   public boolean readyForWorldRelease() {
      return this.shutdown.readyForWorldRelease();
   }

   public boolean ancillaryShutdownComplete() {
      return this.shutdown.ancillaryShutdownComplete();
   }

   public List<String> pendingAncillaryShutdownSteps() {
      return this.shutdown.pendingAncillaryShutdownSteps();
   }

   public boolean shutdownComplete() {
      return this.shutdown.shutdownComplete();
   }
}
