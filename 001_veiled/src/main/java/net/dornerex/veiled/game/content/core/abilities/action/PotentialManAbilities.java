/*
 * Defines two Potential Man night abilities through AbilityBuilders. The first is an attempt whose
 * outcome comes from a 0–8 roll: poison, an unstoppable kill, a normal kill or nothing. The second
 * is an information ability. It finds which active night ability targeted the actor and may swap
 * that id for another public action. It then runs the reported ability's own effect for the actor
 * into a separate accumulator and borrows one of that effect's observations. The borrowed effect
 * is begun as ExactWork, and the final observation is built inside its map step. Both abilities
 * record history facts next to their effects.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.delivery.ReceivedInformationValue;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PreparedInformationDomain;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityEffect;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.ActionMutationCatalogue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

/** Potential Man attempt and the information read through a borrowed ability. */
public final class PotentialManAbilities {
  private PotentialManAbilities() {
  }

  /**
   * Builds both ability definitions by calling AbilityBuilders with their ids, targeting rules,
   * availability and effect lambdas.
   */
  public static void initialize() {
    AbilityBuilders.requiredNightAction("potential_man_attempt",
        TargetRules.LIVING_PLAYER, TargetSpec.player(true, true),
        AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
        ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
          // The cast holds because TargetSpec.player only produces a single PlayerTarget for this
          // ability.
          UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
          // Roll trace: 0, 1 and 2 poison the target; 3 is an unstoppable ability kill; 4 and 5
          // are a normal demon night kill; 6, 7 and 8 fall through every branch and do nothing.
          int roll = context.session().random(RandomDomain.NIGHT_RESOLUTION)
              .betweenInclusive(0, 8);
          // The fact is recorded before branching, so history holds every roll, including the 6–8
          // rolls that produce no effect.
          out.causalFact(new PotentialAttempt(intent.actorId(), target, roll,
              context.session().round()));
          if (roll < 3) {
            // The poison lasts until the end of the next day, round + 1.
            out.status(new StatusApplication(intent.actorId(), target,
                CoreStatuses.POISONED, 1,
                new StatusLifetime.EndOfDay(context.session().round() + 1)));
          } else if (roll == 3) {
            out.lethal(new LethalAttempt(intent.actorId(), target, "potential_man_attempt",
                AttackKind.ABILITY_KILL, LethalPolicy.UNSTOPPABLE));
          } else if (roll < 6) {
            out.lethal(new LethalAttempt(intent.actorId(), target, "potential_man_attempt",
                AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
          }
          // Returns true for every roll, including 6–8 where no effect was added.
          return true;
        });

    AbilityBuilders.nightlyInfo("potential_man_info", AbilityAvailability.ALWAYS,
        DysfunctionPolicy.UNRELIABLE_INFORMATION, (AbilityEffect.Resumable) (context, intent, out) -> {
          List<String> actions = publicActions(context.session());
          // Keeps only SELECTED, ACTIVE_NIGHT decisions in the chosen round whose explicit players
          // include the actor. Duplicates are kept, so an ability chosen by two players weighs
          // twice in the random choice. Sorting gives that choice a stable order.
          List<String> targeted = context.session().ledger()
              .abilityDecisionsInRound(context.selectedRound()).stream()
              .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED
                  && record.trigger() == AbilityTrigger.ACTIVE_NIGHT)
              .filter(record -> record.target().explicitPlayers().contains(intent.actorId()))
              .map(AbilityDecisionRecord::abilityId).sorted().toList();
          // "none" stands for nobody having targeted the actor.
          String actual = targeted.isEmpty() ? "none" : context.session().random().choose(targeted);
          // Everything except the actual id. When actual is "none", this is normally the whole
          // public list.
          List<String> alternatives = actions.stream()
              .filter(id -> !id.equals(actual)).toList();
          int retention = context.session().matchParameters().roleRules()
              .get(CoreRoleRuleSettings.POTENTIAL_ACTUAL_ACTION_DENOMINATOR);
          // With denominator N, only a roll of 1 out of 1..N keeps the actual id; for example, N =
          // 3 keeps it only on a 1. If there is no alternative, actual is kept regardless.
          String reported = context.session().random().betweenInclusive(1, retention) == 1
              || alternatives.isEmpty()
              ? actual
              : context.session().random().choose(alternatives);
          int accuracy = context.session().matchParameters().roleRules()
              .get(CoreRoleRuleSettings.POTENTIAL_ACCURACY_DENOMINATOR);
          // The same 1-in-N test decides accuracy. An inaccurate roll makes the borrowed context
          // unreliable and forces the final observation unreliable.
          boolean accurate = context.session().random().betweenInclusive(1, accuracy) == 1;
          GamePlayer actor = context.player(intent.actorId());
          // Null when the reported id is "none" or no mutation candidate carries that ability id,
          // and then the text fallback is used.
          ActionMutationCatalogue.Mutation borrowed = ActionMutationCatalogue
              .candidates(context.session(), actor, context.ability(), context.selectedRound(), true)
              .stream().filter(candidate -> candidate.ability().definition().id().equals(reported))
              .findFirst().orElse(null);
          // The borrowed effect writes into its own accumulator, not into out, so only its
          // observations are read and nothing else it produces is applied.
          ResolutionAccumulator information = new ResolutionAccumulator();
          // The borrowed effect runs as if the actor used it, and is unreliable if the accuracy
          // roll failed or the actor's own information is already unreliable.
          ResolutionContext borrowedContext = borrowed == null ? null : new ResolutionContext(
              context.session(), borrowed.ability(),
              borrowed.event(), actor.id(), !accurate || context.unreliableInformation(),
              context.selectedRound(), null, null, context.ownerLife());
          // Without a borrowed ability the work is already complete with false, so the map step
          // below takes the plain text path.
          ExactWork<Boolean> borrowedWork = borrowed
              == null
                  ? ExactWork.completed(false)
                  : borrowed.ability().definition().effect().begin(borrowedContext,
                      new AbilityIntent(actor.id(), borrowed.ability().instanceId(),
                          borrowed.target()),
                      information);
          return borrowedWork.map(resolved -> {
          ObservationRequest reading = null;
          // A reading is taken only if the borrowed effect resolved true and observed something.
          // borrowedContext is non-null here because a resolved true requires a borrowed ability.
          // The trace is copied so registration checks made by the borrowed effect stay
          // attributed.
          if (resolved && !information.observations().isEmpty()) {
            reading = context.session().random().choose(information.observations());
            out.registrationTrace(borrowedContext.registration().trace());
          }
          // Candidate ids are all public actions plus actual and "none". The set keeps insertion
          // order and drops repeats.
          LinkedHashSet<String> values = new LinkedHashSet<>(actions);
          values.add(actual);
          values.add("none");
          InformationValue truth;
          InformationDomain domain;
          // Fallback: the truth is just the reported id as text, and the domain offers every
          // candidate id in the same packet form.
          if (reading == null) {
            truth = packet(actor.id(), reported,
                ObservationType.CUSTOM,
                InformationSubject.none(),
                InformationValue.text(reported));
            domain = InformationDomains
                .values(values.stream()
                    .map(id -> packet(actor.id(), id,
                        ObservationType.CUSTOM,
                        InformationSubject.none(),
                        InformationValue.text(id)))
                    .toList());
          } else {
            ObservationRequest chosen = reading;
            // The truth keeps the reported action name but carries the borrowed observation's
            // type, subject and mechanical value.
            truth = packet(actor.id(), reported, chosen.type(), chosen.subject(),
                chosen.mechanicalValue());
            // Wraps any candidate value in the same packet, so alternatives differ only in value
            // and never in the reported action.
            UnaryOperator<InformationValue> present =
                value -> packet(actor.id(), reported, chosen.type(), chosen.subject(), value);
            domain = new InformationDomain() {
              @Override
              public List<InformationValue> candidates(
                  GameSession session,
                  ObservationRequest request) {
                // Ignores the request argument and lists the borrowed observation's own validated
                // candidates, each wrapped by present.
                return chosen.domain().validatedCandidates(session, chosen).stream()
                    .map(present).toList();
              }

              @Override
              public ExactWork<PreparedInformationDomain>
                  beginPreparation(
                      GameSession session,
                      ObservationRequest request,
                      PreparedInformationDomain previous) {
                // Prepares the borrowed domain with no previous state, wraps its values with
                // present, and validates them against the outer request.
                return chosen.domain().beginPreparation(session, chosen, null).map(inner ->
                    PreparedInformationDomain
                        .fromValidatedLegacy(session.matchId().value(), request,
                            PreparedInformationDomain
                                .validateValues(request, inner.values().stream()
                                    .map(present).toList())));
              }

              @Override
              public PreparedInformationDomain prepare(
                  GameSession session,
                  ObservationRequest request,
                  PreparedInformationDomain previous) {
                // Synchronous path: finishes the same preparation that beginPreparation starts.
                return beginPreparation(session, request, previous).finish();
              }
            };
          }
          // The observation goes to the actor, is delivered only while the actor is alive, and can
          // be modified by other effects.
          ObservationRequest request = ObservationRequest
              .modifiable(intent.actorId(),
                  InformationSubject.none(),
                  ObservationType.CUSTOM,
                  truth,
                  InformationRecipientPolicy.ALIVE_ONLY,
                  domain);
          // A borrowed reading's validity carries over to the wrapped observation.
          if (reading != null) request = request.withValidity(reading.validity());
          out.causalFact(new PotentialInformation(actual, reported, accurate));
          // The truthful request is sent only when the accuracy roll passed and the borrowed
          // reading was not itself forced unreliable.
          out.observe(accurate && (reading == null || !reading.forceUnreliable())
              ? request : request.forcedUnreliable());
          return true;
          });
        });
  }

  /**
   * Wraps a value as received information for the recipient, labelled with the action id it is
   * presented as coming from.
   */
  private static InformationValue packet(
      UUID recipient, String action,
      ObservationType type,
      InformationSubject subject,
      InformationValue value) {
    return InformationValue
        .receivedInformation(new ReceivedInformationValue(recipient, type, subject, value, action));
  }

  /**
   * Collects the distinct ability ids of every possible role whose trigger is ACTIVE_NIGHT,
   * ACTIVE_DAY or EACH_NIGHT, sorted by id. This is the pool both for swapped reports and for the
   * information domain.
   */
  static List<String> publicActions(GameSession session) {
    return session.possibleRoleIds().stream().map(session.content()::role)
        .flatMap(role -> role.abilityIds().stream()).distinct().filter(id -> {
          AbilityDefinition ability = session.content().ability(id);
          return ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
              || ability.trigger() == AbilityTrigger.ACTIVE_DAY
              || ability.trigger() == AbilityTrigger.EACH_NIGHT;
        }).sorted().toList();
  }

  /**
   * History record of each attempt, including rolls that caused nothing.
   */
  record PotentialAttempt(UUID actor, UUID target, int roll, int round) implements HistoryFact {
  }

  /**
   * History record of the real and reported action ids and whether the accuracy roll passed.
   */
  record PotentialInformation(String actualAction, String selectedAction, boolean accurateRoll)
      implements HistoryFact {
  }
}
