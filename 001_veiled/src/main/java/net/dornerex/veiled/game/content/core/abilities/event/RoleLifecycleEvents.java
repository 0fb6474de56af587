/*
 * Registers event-triggered abilities for several roles with AbilityBuilders. Each one pairs a
 * trigger condition (and, for prompted abilities, a target rule and prompt spec) with a resolver
 * lambda that writes effects and history facts to `out`. The session's selectedRoles fact store is
 * the shared state: resolvers record facts such as Patron, HeirInherited and PariahNominated, and
 * later conditions or resolvers query those facts to gate repeat use. copyVictims is the single
 * query behind the grave robber's condition, target check and excluded-player list, so all three
 * agree on who can be chosen.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.policies.BorrowableAbilities;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.meeting.BoardVetoEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.BorrowAbilityEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class RoleLifecycleEvents {
    private RoleLifecycleEvents() {
    }

    public static void register() {
        // At game start the owner picks another living player as patron; on timeout a random valid
        // player is picked or the choice is skipped.
        AbilityBuilders.eventTrigger("heir_patron", AbilityTrigger.START_OF_GAME, EventRules.ANY,
                TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.RANDOM_VALID_PLAYER_OR_SKIP,
                DysfunctionPolicy.UNAFFECTED,
                (context, intent, out) -> {
                    // If a Patron fact already names this actor as heir, it returns false so a
                    // second patron is never recorded for the same heir.
                    if (context.session().selectedRoles().facts(SelectedRoleState.Patron.class).stream()
                            .anyMatch(fact -> fact.heir().equals(intent.actorId()))) {
                        return false;
                    }
                    // The target is required, so getFirst reads the chosen player. The fact pairs
                    // heir (actor) with patron (target), which is what heir_inherit matches
                    // against.
                    out.causalFact(new SelectedRoleState.Patron(intent.actorId(), intent.target().explicitPlayers().getFirst()));
                    return true;
                });
        // Fires when the player who died is this owner's recorded patron and the owner has no
        // HeirInherited fact yet. ALIVE_OR_DEAD lets it fire even if the heir is already dead.
        AbilityBuilders.eventTrigger("heir_inherit", AbilityTrigger.ON_DEATH,
                (session, owner, ability, trigger) -> trigger instanceof GameEvent.PlayerDied died &&
                        session.selectedRoles().facts(HeirInherited.class).stream()
                                .noneMatch(fact -> fact.owner().equals(owner.id())) &&
                        session.selectedRoles().facts(SelectedRoleState.Patron.class).stream()
                                .anyMatch(fact -> fact.heir().equals(owner.id()) && fact.patron().equals(died.player())),
                OwnerLifePolicy.ALIVE_OR_DEAD, 1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED,
                (context, intent, out) -> {
                    // The cast holds because the condition only passes for PlayerDied. A NEUTRAL
                    // patron changes nothing, but HeirInherited is still recorded, so the
                    // inheritance is spent either way.
                    Team inherited = ((GameEvent.PlayerDied) context.event()).victimRole().team();
                    if (inherited != Team.NEUTRAL) {
                        out.changeTeam(new TeamChangeEffect(intent.actorId(), intent.actorId(), inherited, "heir"));
                    }
                    out.causalFact(new HeirInherited(intent.actorId()));
                    return true;
                });
        // When the owner is nominated, it poisons the owner's living seat neighbours.
        AbilityBuilders.eventTrigger("pariah_nomination", AbilityTrigger.ON_NOMINATION,
                EventRules.OWNER_NOMINATED, OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    PariahNominated fact = new PariahNominated(intent.actorId(), context.session().round());
                    // Records compare by owner and round, so a second nomination in the same round
                    // returns true without poisoning again.
                    if (context.session().selectedRoles().facts(PariahNominated.class).contains(fact)) {
                        return true;
                    }
                    GamePlayer owner = context.player(intent.actorId());
                    // If either lookup returns the owner itself, the filter drops it. When both
                    // lookups return the same player, distinct keeps one. Example: with living A
                    // (owner) and B only, both lookups give B, and B is poisoned once.
                    Stream.of(context.session().seats().previousAlive(owner), context.session().seats().nextAlive(owner))
                            .filter(neighbour -> neighbour.alive() && !neighbour.id().equals(owner.id()))
                            .distinct()
                            .forEach(neighbour -> out.status(new StatusApplication(owner.id(), neighbour.id(),
                                    CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(context.session().round() + 1))));
                    out.causalFact(fact);
                    return true;
                });
        AbilityBuilders.eventTrigger("grudge_nomination", AbilityTrigger.ON_NOMINATION,
                EventRules.OWNER_NOMINATED, OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER,
                (context, intent, out) -> {
                    // Only a nominator whose archetype, as resolved through registration, is
                    // VILLAGER produces a Suppression fact. That fact is tagged with the owner,
                    // the nominator and the current round.
                    UUID nominator = ((GameEvent.PlayerNominated) context.event()).nominator();
                    if (context.registration().resolve(nominator).archetype() == RoleArchetype.VILLAGER) {
                        out.causalFact(new SelectedRoleState.Suppression(intent.actorId(), nominator,
                                context.session().round()));
                    }
                    return true;
                });
        // Fires only for the councillor named by the finalized board, only when the board has
        // occupants, and only while no BoardVeto fact exists for that councillor, so each
        // councillor gets at most one veto.
        AbilityBuilders.eventTrigger("councillor_veto", AbilityTrigger.ON_EXECUTION_BOARD_FINALIZED,
                (session, owner, ability, trigger) -> trigger instanceof GameEvent.ExecutionBoardFinalized finalized &&
                        finalized.councillor().equals(owner.id()) &&
                        !session.meeting().boardOccupants().isEmpty() &&
                        session.selectedRoles().facts(SelectedRoleState.BoardVeto.class).stream()
                                .noneMatch(fact -> fact.councillor().equals(owner.id())),
                (context, target) -> TargetRules.LIVING_PLAYER.valid(context, target) &&
                        context.session().meeting().boardOccupants().contains(
                                ((AbilityTarget.PlayerTarget) target).playerId()),
                TargetSpec.player(true, true),
                context -> TargetSpec.player(true, true).withExcludedPlayers(context.session().players().stream()
                        .map(GamePlayer::id)
                        .filter(id -> !context.session().meeting().boardOccupants().contains(id))
                        .collect(Collectors.toSet())),
                OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE,
                ActionVisibility.PUBLIC,
                (context, intent, out) -> {
                    UUID target = intent.target().explicitPlayers().getFirst();
                    BoardEntry entry = context.session().meeting().boardEntry(target);
                    // If the chosen player has no board entry at resolution time, it returns false
                    // and no veto or notice is produced.
                    if (entry == null) {
                        return false;
                    }
                    // The veto names the entry's nomination and stores identity snapshots of the
                    // councillor and the target.
                    out.veto(new BoardVetoEffect(intent.actorId(), target, entry.nominationId(),
                            HistoricalIdentity.from(context.session().player(intent.actorId())),
                            HistoricalIdentity.from(context.session().player(target))));
                    // The notice is built from message keys, with the target's display name as its
                    // argument.
                    out.publicNotice(new PublicNoticeEffect("public.veiled.councillor.title",
                            "public.veiled.councillor.veto", context.session().playerName(target)));
                    return true;
                });
        // Fires at meeting end if this round has at least one copy victim and the owner has no
        // Borrow fact yet.
        AbilityBuilders.eventTrigger("grave_robber_choose", AbilityTrigger.ON_MEETING_END,
                (session, owner, ability, trigger) -> !copyVictims(session).isEmpty() &&
                        session.selectedRoles().facts(SelectedRoleState.Borrow.class).stream()
                                .noneMatch(fact -> fact.owner().equals(owner.id())),
                (context, target) -> target instanceof AbilityTarget.PlayerTarget player &&
                        copyVictims(context.session()).contains(player.playerId()),
                TargetSpec.player(false, false),
                context -> TargetSpec.player(false, false).withExcludedPlayers(context.session().players().stream()
                        .map(GamePlayer::id)
                        .filter(id -> !copyVictims(context.session()).contains(id))
                        .collect(Collectors.toSet())),
                OwnerLifePolicy.ALIVE_ONLY,
                TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                (context, intent, out) -> {
                    // The target passed copyVictims, which used the same died, round and player
                    // filters, so orElseThrow finds the record.
                    ExecutionRecord execution = context.session().ledger().executions().stream()
                            .filter(candidate -> candidate.died() && candidate.round() == context.session().round() &&
                                    candidate.player().equals(intent.target().explicitPlayers().getFirst()))
                            .findFirst().orElseThrow();
                    String roleId = execution.executedRole().roleId();
                    // Sorting picks the alphabetically first borrowable ability, so the choice is
                    // deterministic. Example: ["b_x", "a_y"] gives "a_y". copyVictims required at
                    // least one borrowable id, so the list is not empty.
                    String borrowed = context.session().content().role(roleId).abilityIds().stream()
                            .filter(BorrowableAbilities.IDS::contains).sorted().findFirst().orElseThrow();
                    out.borrow(new BorrowAbilityEffect(intent.actorId(), roleId, borrowed, context.session().round()));
                    return true;
                });
    }

    /**
     * Returns players executed this round whose execution killed them, whose executed role has the
     * VILLAGER archetype and who have at least one borrowable ability. Results follow ledger
     * order, and distinct removes players with more than one matching record.
     */
    public static List<UUID> copyVictims(GameSession session) {
        return session.ledger().executions().stream()
                .filter(execution -> execution.died() && execution.round() == session.round() &&
                        execution.executedRole().archetype() == RoleArchetype.VILLAGER &&
                        session.content().role(execution.executedRole().roleId()).abilityIds().stream()
                                .anyMatch(BorrowableAbilities.IDS::contains))
                .map(ExecutionRecord::player).distinct().toList();
    }

    /**
     * Record equality on owner and round is what pariah_nomination's same-round check depends on.
     */
    public record PariahNominated(UUID owner, int round) implements HistoryFact {
    }

    /**
     * Marks an heir whose inheritance has fired; heir_inherit's condition rejects owners that have
     * one.
     */
    public record HeirInherited(UUID owner) implements HistoryFact {
    }
}
