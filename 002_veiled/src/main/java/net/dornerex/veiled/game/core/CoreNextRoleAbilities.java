/*
 * Registers night actions, day actions and event triggers for a group of roles through
 * AbilityBuilders. Each one pairs a target check with a resolver lambda, and the resolver queues
 * effects on the effects object (lethal attempts, statuses, role or match memory, observations,
 * notices, win commitments). Several abilities share state through memory keys: the Scythe anchor
 * stores a route that its nightly step advances; the Turncoat arm trigger records a round that
 * gates its choice action, and the stored choice then gates its execution qualifier; the Hitman
 * progress trigger rewrites a match-wide contract. The private helpers below build target
 * exclusions, plague neighbours, Provocateur vote reports and the candidate domains used for
 * alterable information.
 */
package net.dornerex.veiled.game.core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRules;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.SeatDirection;
import net.dornerex.veiled.game.ability.TargetExclusion;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetSpecContext;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.ExecutionRegistrationWinCommitment;
import net.dornerex.veiled.game.action.ExecutionWinCommitment;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.action.LethalPolicy;
import net.dornerex.veiled.game.action.MatchMemoryEffect;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.action.PlayerNoticeEffect;
import net.dornerex.veiled.game.action.PublicNoticeEffect;
import net.dornerex.veiled.game.action.ResolutionContext;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.StatusApplication;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.ObserverRegistrationSnapshot;
import net.dornerex.veiled.game.history.RegistrationSnapshot;
import net.dornerex.veiled.game.history.VoteRecord;
import net.dornerex.veiled.game.information.InformationDomain;
import net.dornerex.veiled.game.information.InformationDomains;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.InformationValueType;
import net.dornerex.veiled.game.information.KnowledgeEntry;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.ReceivedInformationValue;
import net.dornerex.veiled.game.meeting.VoteIntent;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.status.StatusFlag;
import net.dornerex.veiled.game.status.StatusLifetime;
import net.dornerex.veiled.game.win.WinPriority;

/**
 * Static-only registry; the private constructor keeps it from being instantiated.
 */
public final class CoreNextRoleAbilities {
    private CoreNextRoleAbilities() {
    }

    /**
     * Performs every registration in a fixed order. registerProsecutor also registers the
     * Prosecutor start info, so that ability has no separate call here.
     */
    public static void initialize() {
        registerHitman();
        registerHunter();
        registerDevourer();
        registerScythe();
        registerPlaguebearer();
        registerHeretic();
        registerProvocateur();
        registerTurncoat();
        registerProsecutor();
        registerHitmanProgress();
        registerPlagueSpread();
        registerMartyr();
        registerDemagogue();
    }

    private static void registerHitman() {
        // Hitman kill: a required night action, unavailable on the first night, with one use that
        // resets each night, resolved at PROTECTION_AND_LETHAL.
        AbilityBuilders.requiredNightAction("hitman_kill", TargetRules.LIVING_PLAYER,
                TargetSpec.player(true, false), AbilityAvailability.NOT_FIRST_NIGHT,
                1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL,
                (context, intent, effects) -> {
                    // The cast relies on the target being a PlayerTarget. The kill is only queued
                    // as a LethalAttempt with DEMON_NIGHT_KILL and NORMAL policy; it is not
                    // applied to the player here.
                    effects.lethal(new LethalAttempt(
                            intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(),
                            "hitman_kill",
                            AttackKind.DEMON_NIGHT_KILL,
                            LethalPolicy.NORMAL));
                    return true;
                });
    }

    private static void registerHunter() {
        // Hunter guess: the target is a player plus a role guess. hunterTargetSpec replaces the
        // static spec with one that also carries per-actor exclusions of the Hunter's allies.
        AbilityBuilders.requiredNightAction("hunter_guess", TargetRules.hunterRoleGuess(),
                new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false),
                CoreNextRoleAbilities::hunterTargetSpec,
                AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
                ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
                    AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) intent.target();
                    // Truth is judged by the role the context's registration resolves for the
                    // guessed player, not by the player's actual role. A player registering as
                    // another role can therefore make a true guess fail or a false one succeed.
                    boolean correct = context.registration().resolve(guess.player()).roleId().equals(guess.roleId());
                    // A poisoned Hunter ignores the truth entirely and gets a coin flip from the
                    // session random. For example, a correct guess still fails half the time, and
                    // a wrong one succeeds half the time.
                    if (context.session().statuses().hasFlag(context.player(intent.actorId()), StatusFlag.POISONED)) {
                        correct = context.session().random().chance(0.5);
                    }
                    // A wrong guess still uses up the night's single use, but it queues no
                    // effects.
                    if (!correct) {
                        return true;
                    }
                    // Trophies are a match-wide counter read from current session memory and
                    // written back plus one. For example, a stored 2 becomes 3. The increment is
                    // queued whether or not the later lethal attempt lands.
                    int count = context.session().memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0);
                    effects.matchMemory(new MatchMemoryEffect<>(CoreMemoryKeys.HUNTER_TROPHIES, count + 1));
                    effects.lethal(new LethalAttempt(
                            intent.actorId(),
                            guess.player(),
                            "hunter_guess",
                            AttackKind.DEMON_NIGHT_KILL,
                            LethalPolicy.NORMAL));
                    return true;
                });
    }

    private static void registerDevourer() {
        // Targets must be living players without this Devourer's DEVOURED status (checked by
        // sessionCanDevour). devourerTargetSpec marks those same players as exclusions in the
        // prompt.
        AbilityBuilders.requiredNightAction("devourer_devour",
                (context, target) -> TargetRules.LIVING_PLAYER.valid(context, target)
                        && sessionCanDevour(context.session(), context.actor().id(), target),
                TargetSpec.player(true, false), CoreNextRoleAbilities::devourerTargetSpec,
                AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
                ResolutionStep.INFORMATION_MODIFIERS, (context, intent, effects) -> {
                    // Resolves at INFORMATION_MODIFIERS rather than the lethal step. It applies
                    // DEVOURED with the actor as source, so both sessionCanDevour and the
                    // exclusion list can find it by owner. The lifetime is
                    // StatusLifetime.SourceDeath.
                    effects.status(new StatusApplication(
                            intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(),
                            CoreStatuses.DEVOURED,
                            0,
                            new StatusLifetime.SourceDeath()));
                    return true;
                });
    }

    private static void registerScythe() {
        // Scythe anchor: the target must be a PlayerDirectionTarget whose player passes the
        // living-player rule. The availability lambda allows it only while no SCYTHE_ROUTE is
        // stored, so the anchor is picked once and scythe_step takes over afterwards.
        AbilityBuilders.requiredNightAction("scythe_anchor",
                (context, target) -> target instanceof AbilityTarget.PlayerDirectionTarget selected
                        && TargetRules.LIVING_PLAYER.valid(context, new AbilityTarget.PlayerTarget(selected.playerId())),
                new TargetSpec(TargetInputKind.PLAYER_DIRECTION, 1, 1, true, false),
                context -> context.actor().role().memory().get(CoreMemoryKeys.SCYTHE_ROUTE).isEmpty(),
                1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL,
                (context, intent, effects) -> {
                    AbilityTarget.PlayerDirectionTarget selection = (AbilityTarget.PlayerDirectionTarget) intent.target();
                    // The route records the anchored player as its cursor together with the chosen
                    // direction, and that same player is attacked tonight.
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SCYTHE_ROUTE,
                            new ScytheRoute(selection.playerId(), selection.direction())));
                    effects.lethal(new LethalAttempt(
                            intent.actorId(), selection.playerId(), "scythe_attack",
                            AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    return true;
                });
        // Nightly step for a living Scythe, with no player input. It runs only once a route exists
        // and the round is above zero.
        AbilityBuilders.nightlyEvent("scythe_step", EventRules.ANY,
                ResolutionStep.PROTECTION_AND_LETHAL,
                OwnerLifePolicy.ALIVE_ONLY,
                context -> context.actor().role().memory().get(CoreMemoryKeys.SCYTHE_ROUTE).isPresent()
                        && context.session().round() > 0,
                (context, intent, effects) -> {
                    ScytheRoute route = context.player(intent.actorId()).role().memory()
                            .get(CoreMemoryKeys.SCYTHE_ROUTE).orElseThrow();
                    // The cursor is the last player the route reached. The next target is
                    // whichever neighbour nextAlive or previousAlive returns for the stored
                    // direction.
                    GamePlayer cursor = context.session().player(route.cursor());
                    GamePlayer target = route.direction() == SeatDirection.CLOCKWISE
                            ? context.session().seats().nextAlive(cursor)
                            : context.session().seats().previousAlive(cursor);
                    // When the walk comes back to the Scythe itself, nothing is queued and the
                    // cursor stays put. Each later night then recomputes from the same cursor.
                    if (target.id().equals(intent.actorId())) {
                        return true;
                    }
                    // The cursor is advanced to the new target before the attack is queued. It
                    // moves on even if the lethal attempt is later blocked.
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SCYTHE_ROUTE,
                            new ScytheRoute(target.id(), route.direction())));
                    effects.lethal(new LethalAttempt(
                            intent.actorId(), target.id(), "scythe_attack",
                            AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    return true;
                });
    }

    private static void registerPlaguebearer() {
        // Valid only for a living PlayerTarget not already infected by this actor. Any other
        // target kind is rejected even if the living-player rule passed.
        AbilityBuilders.requiredNightAction("plaguebearer_infect",
                (context, target) -> {
                    if (!TargetRules.LIVING_PLAYER.valid(context, target)) {
                        return false;
                    }
                    if (target instanceof AbilityTarget.PlayerTarget selected) {
                        GamePlayer player = context.session().player(selected.playerId());
                        return !PlagueInfection.infectedBy(context.session(), player, context.actor().id());
                    }
                    return false;
                },
                TargetSpec.player(true, false), CoreNextRoleAbilities::plaguebearerTargetSpec,
                CoreNextRoleParameters::infectionNight, 1, UseResetPolicy.EACH_NIGHT,
                ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
                    GamePlayer target = context.session().player(((AbilityTarget.PlayerTarget) intent.target()).playerId());
                    // The infection itself is delegated to PlagueInfection.apply, the same call
                    // the evening spread uses.
                    PlagueInfection.apply(effects, intent.actorId(), target);
                    return true;
                });
    }

    private static void registerHeretic() {
        // Heretic: a public day action with one use that is never reset. The target is a role id
        // that appears in the session's possible roles and whose team is not BAD.
        AbilityBuilders.dayAction("heretic_name_role",
                (context, target) -> target instanceof AbilityTarget.RoleTarget role
                        && context.session().possibleRoleIds().contains(role.roleId())
                        && context.session().content().role(role.roleId()).team() != Team.BAD,
                new TargetSpec(TargetInputKind.ROLE, 0, 0, false, false),
                AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER,
                ActionVisibility.PUBLIC, (context, intent, effects) -> {
                    // Commits a BAD win with ROLE_OVERRIDE priority, keyed on the named role id.
                    // The commitment uses CommittedEffectExpiry.OWNER_DEATH.
                    effects.executionRegistrationWin(new ExecutionRegistrationWinCommitment(
                            ((AbilityTarget.RoleTarget) intent.target()).roleId(),
                            Team.BAD,
                            WinPriority.ROLE_OVERRIDE,
                            "heretic_execution",
                            "win.veiled.heretic_execution",
                            CommittedEffectExpiry.OWNER_DEATH));
                    // The third argument is a translation key built from the role id. For example,
                    // role id "monk" gives "role.veiled.monk.name".
                    effects.publicNotice(new PublicNoticeEffect(
                            "splash.veiled.heretic.title",
                            "splash.veiled.heretic.subtitle",
                            "role.veiled." + ((AbilityTarget.RoleTarget) intent.target()).roleId() + ".name"));
                    return true;
                });
    }

    private static void registerProsecutorInfo() {
        // Start info for the Prosecutor. It requires PROSECUTOR_TARGET to already be in match
        // memory; orElseThrow fails the resolution otherwise. The stored value is cast to UUID.
        AbilityBuilders.startInfo("prosecutor_target",
                (context, intent, effects) -> {
                    UUID target = (UUID) context.session().memory().get(CoreMemoryKeys.PROSECUTOR_TARGET)
                            .orElseThrow();
                    // Uses a fixed observation rather than a modifiable one, so no alternative
                    // domain is supplied for this value.
                    effects.observe(ObservationRequest.fixed(
                            intent.actorId(), InformationSubject.none(), ObservationType.CUSTOM,
                            InformationValue.player(target), InformationRecipientPolicy.ALIVE_ONLY));
                    return true;
                });
    }

    private static void registerProvocateur() {
        // Fires on each morning while the owner is alive, but only if the previous round holds at
        // least one qualifying nomination of the owner. For example, the morning of round 4 looks
        // at round 3.
        AbilityBuilders.eventTrigger("provocateur_registration_report", AbilityTrigger.ON_MORNING,
                (session, owner, ability, event) -> event instanceof GameEvent.MorningStarted morning
                        && owner.alive()
                        && !qualifyingProvocateurNominations(
                                session, owner.id(), morning.round() - 1).isEmpty(),
                TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    // The resolver recomputes the report round and the nominations from session
                    // state instead of reusing the values from the trigger condition.
                    int reportRound = context.session().round() - 1;
                    for (ProvocateurYesVoter report : provocateurYesVoters(
                            context.session(), intent.actorId(), reportRound,
                            qualifyingProvocateurNominations(context.session(), intent.actorId(), reportRound))) {
                        // Reports each yes-voter's role as the Provocateur saw it registered when
                        // the vote was cast. The observation is modifiable within
                        // roleInformationDomain, under UNRELIABLE_INFORMATION dysfunction.
                        effects.observe(ObservationRequest.modifiable(intent.actorId(),
                                InformationSubject.of(report.voterId()), ObservationType.PLAYER_ROLE,
                                InformationValue.role(report.registration().roleId()),
                                InformationRecipientPolicy.ALIVE_ONLY,
                                roleInformationDomain()));
                    }
                    return true;
                });
        // Same trigger shape as the registration report, additionally gated by the
        // PROVOCATEUR_COPIES_NIGHT_INFORMATION role rule. Instead of roles, it copies what each
        // yes-voter learned during that round's night resolution.
        AbilityBuilders.eventTrigger("provocateur_copy_report", AbilityTrigger.ON_MORNING,
                (session, owner, ability, event) -> event instanceof GameEvent.MorningStarted morning
                        && owner.alive()
                        && session.matchParameters().roleRules()
                                .get(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION)
                        && !qualifyingProvocateurNominations(
                                session, owner.id(), morning.round() - 1).isEmpty(),
                TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    int reportRound = context.session().round() - 1;
                    for (ProvocateurYesVoter report : provocateurYesVoters(
                            context.session(), intent.actorId(), reportRound,
                            qualifyingProvocateurNominations(context.session(), intent.actorId(), reportRound))) {
                        GamePlayer voter = context.session().player(report.voterId());
                        // Only entries that pass copyableProvocateurInformation are copied.
                        // Entries that were themselves received information are dropped, so copies
                        // are never copied again.
                        List<KnowledgeEntry> copiedInformation = voter.knowledge().entries().stream()
                                .filter(entry -> copyableProvocateurInformation(entry, reportRound))
                                .toList();
                        for (KnowledgeEntry delivered : copiedInformation) {
                            // Each copied entry is wrapped with the original recipient's id, type,
                            // subject, value and source. The Provocateur therefore learns who
                            // received what, not just the bare value.
                            ReceivedInformationValue packet = new ReceivedInformationValue(
                                    report.voterId(), delivered.type(), delivered.subject(),
                                    delivered.value(), delivered.source());
                            InformationValue truth = InformationValue.receivedInformation(packet);
                            // Each packet is a separate modifiable observation. Its alternatives
                            // come from the original entry's plausible values via
                            // receivedInformationDomain.
                            effects.observe(ObservationRequest.modifiable(
                                    intent.actorId(), InformationSubject.of(report.voterId()),
                                    ObservationType.CUSTOM, truth, InformationRecipientPolicy.ALIVE_ONLY,
                                    receivedInformationDomain(report.voterId(), delivered)));
                        }
                    }
                    return true;
                });
    }

    private static void registerTurncoat() {
        // Turncoat choice: the target must be another living player, shown as a public player
        // prompt. It is available only during the round stored in TURNCOAT_TRIGGER_ROUND, has one
        // use that is never reset, and resolves at CONTROL.
        AbilityBuilders.requiredNightAction("turncoat_choose",
                TargetRules.OTHER_LIVING_PLAYER, TargetSpec.publicPlayer(true, false),
                context -> context.actor().role().memory().get(CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND)
                        .filter(triggerRound -> context.session().round() == triggerRound)
                        .isPresent(),
                1, UseResetPolicy.NEVER, ResolutionStep.CONTROL,
                (context, intent, effects) -> {
                    UUID chosen = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // Qualification is decided by the chosen player's role definition team at
                    // choice time, not by registration. It is stored so later checks do not
                    // recompute it.
                    boolean qualified = context.session().player(chosen).role().definition().team() == Team.GOOD;
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
                            CoreMemoryKeys.TURNCOAT_TARGET_QUALIFIED, qualified));
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
                            CoreMemoryKeys.TURNCOAT_TARGET, chosen));
                    // The selection tick is stored so turncoat_execution_qualify can require that
                    // the execution happened strictly after this choice.
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
                            CoreMemoryKeys.TURNCOAT_SELECTED_TICK, context.session().currentTick()));
                    return true;
                });
        // Arms the Turncoat the first time a BAD-team player other than the owner is executed,
        // recording the current round. For example, an execution in round 3 makes turncoat_choose
        // available only in round 3.
        AbilityBuilders.eventTrigger("turncoat_arm", AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
                        && !executed.player().equals(owner.id())
                        && executed.executedRole().team() == Team.BAD
                        && owner.role().memory().get(CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND).isEmpty(),
                TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
                            CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND, context.session().round()));
                    return true;
                });
        // Marks the Turncoat qualified when the stored target is executed. Several conditions must
        // all hold: the target was GOOD when chosen, the execution tick is strictly later than the
        // selection tick, and the owner has not died since selecting.
        AbilityBuilders.eventTrigger("turncoat_execution_qualify", AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> {
                    if (!(event instanceof GameEvent.PlayerExecuted executed)) {
                        return false;
                    }
                    // A missing target or tick becomes null and makes the condition false, so
                    // executions before any choice are ignored.
                    UUID target = owner.role().memory().get(CoreMemoryKeys.TURNCOAT_TARGET).orElse(null);
                    Long selectedAt = owner.role().memory()
                            .get(CoreMemoryKeys.TURNCOAT_SELECTED_TICK).orElse(null);
                    return target != null && selectedAt != null
                            && target.equals(executed.player())
                            && owner.role().memory()
                                    .get(CoreMemoryKeys.TURNCOAT_TARGET_QUALIFIED).orElse(false)
                            && executed.execution().tick() > selectedAt
                            && !session.ledger().diedAfter(owner.id(), selectedAt);
                }, OwnerLifePolicy.ALIVE_ONLY, 1, UseResetPolicy.NEVER,
                DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
                    effects.roleMemory(new RoleMemoryEffect.Set<>(
                            intent.actorId(), CoreMemoryKeys.TURNCOAT_EXECUTION_QUALIFIED, true));
                    return true;
                });
    }

    private static void registerMartyr() {
        // Martyr: qualifies when the owner is the executed player and the execution round is at
        // least the MARTYR_START_DAY rule. For example, with the rule at 2, a round-1 execution
        // does not count.
        AbilityBuilders.eventTrigger("martyr_execution_qualify", AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed
                        && executed.player().equals(owner.id())
                        && executed.execution().round() >= session.matchParameters()
                                .roleRules().get(CoreRoleRuleSettings.MARTYR_START_DAY),
                OwnerLifePolicy.ALIVE_OR_DEAD, 1, UseResetPolicy.NEVER, DysfunctionPolicy.NO_EFFECT,
                (context, intent, effects) -> {
                    effects.roleMemory(new RoleMemoryEffect.Set<>(
                            intent.actorId(), CoreMemoryKeys.MARTYR_EXECUTION_QUALIFIED, true));
                    return true;
                });
    }

    private static void registerDemagogue() {
        // Demagogue: counts each execution whose nomination was made by the owner. An execution
        // with no nomination id, or one whose nomination is not found in the ledger, does not
        // count.
        AbilityBuilders.eventTrigger("demagogue_execution_qualify", AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, event) -> {
                    if (!(event instanceof GameEvent.PlayerExecuted executed)
                            || executed.execution().nominationId() == null) {
                        return false;
                    }
                    return session.ledger().nomination(executed.execution().nominationId())
                            .map(nomination -> nomination.nominator().equals(owner.id()))
                            .orElse(false);
                }, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER,
                DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
                    // The cast holds because the condition only passes for PlayerExecuted events.
                    GameEvent.PlayerExecuted executed = (GameEvent.PlayerExecuted) context.event();
                    GamePlayer owner = context.session().player(intent.actorId());
                    // Progress starts from DemagogueProgress.empty() when nothing is stored. The
                    // executed player is added through with, and the result is written back as a
                    // new value.
                    DemagogueProgress progress = owner.role().memory().getOrDefault(
                            CoreMemoryKeys.DEMAGOGUE_PROGRESS, DemagogueProgress.empty());
                    effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
                            CoreMemoryKeys.DEMAGOGUE_PROGRESS, progress.with(executed.player())));
                    return true;
                });
    }

    private static void registerProsecutor() {
        // Registers the start info first, so Prosecutor registration covers both the info and the
        // nomination binding.
        registerProsecutorInfo();
        // Fires when the owner nominates exactly the player stored in match-wide
        // PROSECUTOR_TARGET. Nominating anyone else, or having no stored target, does nothing.
        AbilityBuilders.eventTrigger("prosecutor_bind_nomination", AbilityTrigger.ON_NOMINATION,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination
                        && nomination.nominator().equals(owner.id())
                        && session.memory().get(CoreMemoryKeys.PROSECUTOR_TARGET)
                                .filter(nomination.nominee()::equals).isPresent(),
                TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                (context, intent, effects) -> {
                    GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
                    // The commitment names both the nominee and this nomination's id, so it is
                    // tied to this particular nomination. It carries Integer.MAX_VALUE, Team.BAD
                    // and ROLE_OVERRIDE priority.
                    effects.executionWin(new ExecutionWinCommitment(
                            nomination.nominee(),
                            nomination.nominationId(),
                            Integer.MAX_VALUE,
                            Team.BAD,
                            WinPriority.ROLE_OVERRIDE,
                            "prosecutor_execution",
                            "win.veiled.prosecutor_execution"));
                    return true;
                });
    }

    private static void registerHitmanProgress() {
        // Runs on every death while the owner is alive or dead. It marks a contracted role as
        // completed the first time a player of that role dies.
        AbilityBuilders.eventTrigger("hitman_progress", AbilityTrigger.ON_DEATH,
                (session, owner, ability, event) -> event instanceof GameEvent.PlayerDied,
                TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_OR_DEAD,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, (context, intent, effects) -> {
                    DeathRecord death = ((GameEvent.PlayerDied) context.event()).death();
                    // A death with no recorded victim role cannot match a contract and is skipped.
                    if (death.victimRole() == null) {
                        return true;
                    }
                    // The contract lives in match memory and is cast on read. The update is
                    // skipped when there is no contract, when the role is not a target, or when
                    // the role is already completed, so duplicate deaths of one role count once.
                    HitmanContract contract = (HitmanContract) context.session().memory()
                            .get(CoreMemoryKeys.HITMAN_CONTRACT).orElse(null);
                    if (contract == null || !contract.targetRoleIds().contains(death.victimRole().roleId())
                            || contract.completedRoleIds().contains(death.victimRole().roleId())) {
                        return true;
                    }
                    // A new ordered set is built and a new HitmanContract is written. The
                    // previously stored contract's set is never modified here, and the completion
                    // order is preserved.
                    Set<String> completed = new LinkedHashSet<>(contract.completedRoleIds());
                    completed.add(death.victimRole().roleId());
                    effects.matchMemory(new MatchMemoryEffect<>(CoreMemoryKeys.HITMAN_CONTRACT,
                            new HitmanContract(contract.targetRoleIds(), completed)));
                    if (context.session().matchParameters().roleRules()
                            .get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS)) {
                        // The notice goes to the first living player whose role definition id is
                        // "hitman", falling back to the trigger's owner. Because the owner may be
                        // dead, the alive check below can still suppress the notice.
                        GamePlayer recipient = context.session().players().stream()
                                .filter(GamePlayer::alive)
                                .filter(player -> player.role().definition().id().equals("hitman"))
                                .findFirst().orElse(context.player(intent.actorId()));
                        if (recipient.alive()) {
                            effects.notice(new PlayerNoticeEffect(recipient.id(),
                                    "feedback.veiled.hitman.progress"));
                        }
                    }
                    return true;
                });
    }

    private static void registerPlagueSpread() {
        AbilityBuilders.eventTrigger("plaguebearer_spread", AbilityTrigger.ON_EVENING,
                EventRules.ANY, TargetRules.NONE, TargetSpec.none(),
                OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                (context, intent, effects) -> {
                    // Evening spread for a living Plaguebearer. The list of spreaders is fixed
                    // before any infection is queued, so players infected this evening do not
                    // spread in the same pass.
                    GamePlayer owner = context.session().player(intent.actorId());
                    List<GamePlayer> spreaders = context.session().players().stream()
                            .filter(GamePlayer::alive)
                            .filter(player -> PlagueInfection.infectedBy(context.session(), player, owner.id()))
                            .toList();
                    // The ordered set keeps each target once. For example, if B's neighbours are A
                    // and C and D's are C and E, the targets are A, C and E, with C infected once.
                    Set<UUID> spreadTargets = new LinkedHashSet<>();
                    for (GamePlayer spreader : spreaders) {
                        spreadNeighbors(context, spreader).stream()
                                .filter(GamePlayer::alive)
                                .filter(target -> !PlagueInfection.infectedBy(context.session(), target, owner.id()))
                                .map(GamePlayer::id)
                                .forEach(spreadTargets::add);
                    }
                    for (UUID targetId : spreadTargets) {
                        PlagueInfection.apply(effects, owner.id(), context.session().player(targetId));
                    }
                    return true;
                });
    }

    /**
     * Excludes every other player whose actual role team is BAD, tagged with the ally tooltip. The
     * Hunter is filtered out first and is never excluded from its own spec.
     */
    private static TargetSpec hunterTargetSpec(TargetSpecContext context) {
        List<TargetExclusion> exclusions = context.session().players().stream()
                .filter(player -> !player.id().equals(context.actor().id()))
                .filter(player -> player.role().definition().team() == Team.BAD)
                .map(player -> new TargetExclusion(player.id(), "tooltip.veiled.target.hunter_ally"))
                .toList();
        return new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false)
                .withExclusions(exclusions);
    }

    /**
     * Excludes players already carrying DEVOURED from this actor, mirroring the sessionCanDevour
     * validation so the prompt and the check agree.
     */
    private static TargetSpec devourerTargetSpec(TargetSpecContext context) {
        List<TargetExclusion> exclusions = context.session().players().stream()
                .filter(player -> context.session().statuses()
                        .find(player, CoreStatuses.DEVOURED, context.actor().id()).isPresent())
                .map(player -> new TargetExclusion(player.id(), "tooltip.veiled.target.already_devoured"))
                .toList();
        return TargetSpec.player(true, false).withExclusions(exclusions);
    }

    /**
     * Excludes players already infected by this actor, matching the plaguebearer_infect
     * validation.
     */
    private static TargetSpec plaguebearerTargetSpec(TargetSpecContext context) {
        List<TargetExclusion> exclusions = context.session().players().stream()
                .filter(player -> PlagueInfection.infectedBy(context.session(), player, context.actor().id()))
                .map(player -> new TargetExclusion(player.id(), "tooltip.veiled.target.already_plague_infected"))
                .toList();
        return TargetSpec.player(true, false).withExclusions(exclusions);
    }

    /**
     * Only a PlayerTarget without this owner's DEVOURED status passes; any other target kind
     * returns false.
     */
    private static boolean sessionCanDevour(GameSession session, UUID owner, AbilityTarget target) {
        if (target instanceof AbilityTarget.PlayerTarget selected) {
            return session.statuses().find(session.player(selected.playerId()), CoreStatuses.DEVOURED, owner)
                    .isEmpty();
        }
        return false;
    }

    /**
     * With PLAGUE_SPREAD_BOTH_DIRECTIONS on, both seat neighbours are returned, and distinct
     * collapses them when they are the same player. With it off, a NIGHT_RESOLUTION coin flip
     * picks one direction separately for each spreader.
     */
    private static List<GamePlayer> spreadNeighbors(ResolutionContext context, GamePlayer spreader) {
        boolean both = context.session().matchParameters().roleRules()
                .get(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS);
        if (both) {
            return List.of(
                            context.session().seats().nextAlive(spreader),
                            context.session().seats().previousAlive(spreader))
                    .stream().distinct().toList();
        }
        boolean clockwise = context.session().random(RandomDomain.NIGHT_RESOLUTION).chance(0.5);
        return List.of(clockwise
                ? context.session().seats().nextAlive(spreader)
                : context.session().seats().previousAlive(spreader));
    }

    /**
     * Pairs a yes-voter with the registration the Provocateur observed for them on the vote that
     * was kept.
     */
    private record ProvocateurYesVoter(UUID voterId, RegistrationSnapshot registration) {
    }

    /**
     * Collects yes-voters on the given nominations in the given round, one per voter. When a voter
     * voted yes more than once, the vote with the highest nomination id wins; for example, yes on
     * nominations 7 and 9 keeps the snapshot from 9.
     */
    private static List<ProvocateurYesVoter> provocateurYesVoters(
            GameSession session, UUID provocateurId, int round, Set<Long> nominationIds
    ) {
        Map<UUID, ProvocateurYesVoter> byVoter = new LinkedHashMap<>();
        // Highest kept nomination id per voter. It is separate from byVoter so the comparison does
        // not need the record.
        Map<UUID, Long> latestVoteNomination = new LinkedHashMap<>();
        for (VoteRecord vote : session.ledger().votes()) {
            if (vote.round() != round
                    || !nominationIds.contains(vote.nominationId())
                    || vote.lockedIntent() != VoteIntent.YES) {
                continue;
            }
            // Registration of the voter as the provocateur observed it when the vote was cast.
            RegistrationSnapshot registration = vote.observerRegistrations().stream()
                    .filter(snapshot -> snapshot.observer().equals(provocateurId))
                    .map(ObserverRegistrationSnapshot::registration)
                    .findFirst().orElse(null);
            if (registration == null) {
                continue;
            }
            // Long.MIN_VALUE as the default lets any voter's first qualifying vote pass the
            // comparison.
            long priorNomination = latestVoteNomination.getOrDefault(vote.voter(), Long.MIN_VALUE);
            if (vote.nominationId() <= priorNomination) {
                continue;
            }
            latestVoteNomination.put(vote.voter(), vote.nominationId());
            // Re-putting an existing key keeps the voter's original position in the LinkedHashMap.
            // Report order follows each voter's first kept vote.
            byVoter.put(vote.voter(), new ProvocateurYesVoter(vote.voter(), registration));
        }
        return List.copyOf(byVoter.values());
    }

    /**
     * Nominations of the Provocateur in the given round, kept only if the Provocateur has not died
     * after the nomination's tick. An empty set means no report is made.
     */
    private static Set<Long> qualifyingProvocateurNominations(
            GameSession session, UUID provocateur, int round
    ) {
        return session.ledger().nominations().stream()
                .filter(nomination -> nomination.round() == round)
                .filter(nomination -> nomination.nominee().equals(provocateur))
                .filter(nomination -> !session.ledger().diedAfter(provocateur, nomination.tick()))
                .map(NominationRecord::nominationId)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * An entry is copyable only if it came from the report round's NIGHT_RESOLUTION phase and is
     * not itself received information.
     */
    private static boolean copyableProvocateurInformation(KnowledgeEntry entry, int reportRound) {
        return entry.round() == reportRound
                && entry.phase() == MatchPhase.NIGHT_RESOLUTION
                && entry.value().type() != InformationValueType.RECEIVED_INFORMATION;
    }

    /**
     * The alternatives are public roles limited to the session's possible role ids, with the true
     * value included through includingTruth. The domain is built on each call from the session it
     * is given.
     */
    private static InformationDomain roleInformationDomain() {
        return (session, request) -> InformationDomains.includingTruth(
                        InformationDomains.publicRole(role -> session.possibleRoleIds().contains(role.id())))
                .candidates(session, request);
    }

    /**
     * Offers the original entry's plausible values, each rewrapped as received information from
     * the same recipient, plus the request's mechanical value. Nested received values are skipped,
     * and the set drops duplicates, so the mechanical value appears once even if it is already
     * among them.
     */
    private static InformationDomain receivedInformationDomain(UUID originalRecipient, KnowledgeEntry original) {
        return (session, request) -> {
            LinkedHashSet<InformationValue> values = new LinkedHashSet<>();
            for (InformationValue candidate : original.plausibleValues()) {
                if (candidate.type() == InformationValueType.RECEIVED_INFORMATION) {
                    continue;
                }
                values.add(InformationValue.receivedInformation(new ReceivedInformationValue(
                        originalRecipient, original.type(), original.subject(),
                        candidate, original.source())));
            }
            values.add(request.mechanicalValue());
            return List.copyOf(values);
        };
    }
}
