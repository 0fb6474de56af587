/*
 * Bundles everything an ability rule reads while resolving: the session, the acting ability, the
 * triggering event, a registration query scope, the unreliability flag, the chosen round, the
 * original target, the execution id and the owner's life. Every public constructor except the
 * acquisition one funnels through the private constructor. That constructor fills absent arguments
 * with null, false, the session's current round or an empty owner life. The acquisition
 * constructor instead supplies a replacement player and its own random source, and player() and
 * random() then prefer these over the session's. After setStageMemory, roleMemory hands out
 * per-player copies instead of live role memory.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationPurpose;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationQueryScope;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.state.GameSession;

/** Read access plus randomness for ability rules. */
public final class ResolutionContext {
    private final GameSession session;
    private final AbilityInstance ability;
    private final GameEvent event;
    private final RegistrationQueryScope registration;
    /**
     * Stored exactly as given. The ability's dysfunction policy only selects the registration
     * purpose and never sets this flag.
     */
    private final boolean unreliableInformation;
    /**
     * Defaults to session.round() at construction time, so a context built in round 3 keeps 3 even
     * if the session later moves on.
     */
    private final int selectedRound;
    private final AbilityTarget originalTarget;
    private final ActionExecutionId executionId;
    /**
     * Empty unless a constructor taking a LifeBoundary was used; ownerLife() throws when it is
     * empty.
     */
    private final Optional<LifeBoundary> ownerLife;
    /**
     * Set only by the acquisition constructor and null everywhere else, so for other contexts
     * player() always reads the session.
     */
    private GamePlayer replacement;
    private GameRandom random;
    /**
     * Null until setStageMemory is called; while it is null, roleMemory returns the live role
     * memory.
     */
    private Map<UUID, RuntimeMemory> stageMemory;

    /**
     * Passing null switches roleMemory back to live memory. The map is kept by reference, so
     * copies created by roleMemory land in the caller's map.
     */
    void setStageMemory(Map<UUID, RuntimeMemory> memory) {
        this.stageMemory = memory;
    }

    /**
     * The first call for a player copies that player's role memory into the staging map. Later
     * calls return the same copy, so writes accumulate there without touching the role. The player
     * is looked up through session.player rather than player(), so a replacement is not consulted.
     */
    public RuntimeMemory roleMemory(UUID player) {
        if (stageMemory == null) return session.player(player).role().memory();
        return stageMemory.computeIfAbsent(player, id -> {
            RuntimeMemory memory = new RuntimeMemory();
            memory.copyFrom(session.player(id).role().memory());
            return memory;
        });
    }

    /**
     * Builds a context with no ability, event or observer. Because the ability is null, the
     * registration query uses the INFORMATION purpose.
     */
    public ResolutionContext(GameSession session) {
        this(session, null, (GameEvent) null, null, false);
    }

    public ResolutionContext(GameSession session, AbilityInstance ability, GameEvent event) {
        this(session, ability, event, null, false);
    }

    /**
     * Passes a null observer, target and execution id. It wraps ownerLife with Optional.of, which
     * throws NullPointerException when ownerLife is null.
     */
    public ResolutionContext(
            GameSession session, AbilityInstance ability, GameEvent event, LifeBoundary ownerLife) {
        this(session, ability, event, null, false, session.round(), null, null, ownerLife);
    }

    public ResolutionContext(
            GameSession session, AbilityInstance ability, GameEvent event, UUID observer) {
        this(session, ability, event, observer, false);
    }

    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation) {
        this(session, ability, event, observer, unreliableInformation, session.round());
    }

    /**
     * selectedRound lets a rule resolve against a round other than the current one; the shorter
     * constructors pass session.round().
     */
    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation,
            int selectedRound) {
        this(session, ability, event, observer, unreliableInformation, selectedRound, null);
    }

    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation,
            int selectedRound,
            AbilityTarget originalTarget) {
        this(
                session,
                ability,
                event,
                observer,
                unreliableInformation,
                selectedRound,
                originalTarget,
                null);
    }

    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation,
            int selectedRound,
            AbilityTarget originalTarget,
            ActionExecutionId executionId) {
        this(
                session,
                ability,
                event,
                observer,
                unreliableInformation,
                selectedRound,
                originalTarget,
                executionId,
                Optional.empty());
    }

    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation,
            int selectedRound,
            AbilityTarget originalTarget,
            ActionExecutionId executionId,
            LifeBoundary ownerLife) {
        this(
                session,
                ability,
                event,
                observer,
                unreliableInformation,
                selectedRound,
                originalTarget,
                executionId,
                Optional.of(ownerLife));
    }

    /**
     * The session must be non-null because session.registration() is called immediately. The
     * replacement and random fields stay null.
     */
    private ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GameEvent event,
            UUID observer,
            boolean unreliableInformation,
            int selectedRound,
            AbilityTarget originalTarget,
            ActionExecutionId executionId,
            Optional<LifeBoundary> ownerLife) {
        this.ownerLife = ownerLife;
        this.session = session;
        this.ability = ability;
        this.event = event;
        // The purpose is INFORMATION when there is no ability or its dysfunction policy is
        // UNRELIABLE_INFORMATION, and ABILITY_RULE for any other policy.
        this.registration =
                session.registration()
                        .beginQuery(
                                observer,
                                ability == null
                                                || ability.definition().dysfunctionPolicy()
                                                        == DysfunctionPolicy.UNRELIABLE_INFORMATION
                                        ? RegistrationPurpose.INFORMATION
                                        : RegistrationPurpose.ABILITY_RULE);
        this.unreliableInformation = unreliableInformation;
        this.selectedRound = selectedRound;
        this.originalTarget = originalTarget;
        this.executionId = executionId;
    }

    /**
     * Acquisition context. The replacement must be non-null because its id keys the registration
     * query, and ownerLife must be non-null because of Optional.of.
     */
    public ResolutionContext(
            GameSession session,
            AbilityInstance ability,
            GamePlayer replacement,
            GameRandom random,
            boolean unreliableInformation,
            LifeBoundary ownerLife) {
        this.ownerLife = Optional.of(ownerLife);
        this.session = session;
        this.ability = ability;
        // There is no triggering event here, so a fresh GameStarted event fills the slot.
        this.event = new GameEvent.GameStarted();
        this.registration =
                session.registration()
                        .beginAcquisitionQuery(replacement.id(), replacement, random);
        this.unreliableInformation = unreliableInformation;
        this.selectedRound = session.round();
        this.originalTarget = null;
        this.executionId = null;
        this.replacement = replacement;
        this.random = random;
    }

    /**
     * Prefers the random source given to the acquisition constructor and falls back to the
     * session's.
     */
    public GameRandom random() {
        return random == null ? session.random() : random;
    }

    /**
     * Fails fast with IllegalStateException rather than returning null when no owner life was
     * supplied.
     */
    public LifeBoundary ownerLife() {
        return ownerLife.orElseThrow(
                () -> new IllegalStateException("Resolution context has no owner life"));
    }

    public GameSession session() {
        return session;
    }

    public AbilityInstance ability() {
        return ability;
    }

    public GameEvent event() {
        return event;
    }

    public RegistrationQueryScope registration() {
        return registration;
    }

    public boolean unreliableInformation() {
        return unreliableInformation;
    }

    public int selectedRound() {
        return selectedRound;
    }

    public ActionExecutionId executionId() {
        return executionId;
    }

    public AbilityTarget originalTarget() {
        return originalTarget;
    }

    /**
     * When the id matches, returns the replacement player in place of the session's record, so
     * rules see the replacement during acquisition. Any other id reads the session.
     */
    public GamePlayer player(UUID id) {
        return replacement != null && replacement.id().equals(id) ? replacement : session.player(id);
    }
}
