/*
 * Declares the typed memory keys that core role code reads and writes, each pairing a lowercase
 * string name with the class of the value it holds. Every constant is created once when the class
 * loads. Each string name is the constant's own name in lower case, and no two names repeat.
 * Several keys hold immutable records from this package whose constructors copy their collections,
 * so a stored value cannot change under a later reader.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.information.JugglerInformation;
import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;

public final class CoreMemoryKeys {
	/**
	 * The private constructor keeps the class from being instantiated; it only exposes static
	 * constants.
	 */
	private CoreMemoryKeys() {}

	public static final MemoryKey<UUID> HYDRA_ACTIVE_HOLDER = new MemoryKey<>("hydra_active_holder", UUID.class);
	/**
	 * The value type is a nested record of the collective night action service, so that record's
	 * shape decides what this entry can store.
	 */
	public static final MemoryKey<CollectiveNightActionService.LockedHydraDecision> HYDRA_LOCKED_DECISION = new MemoryKey<>("hydra_locked_decision", CollectiveNightActionService.LockedHydraDecision.class);
	public static final MemoryKey<UUID> FORTUNE_RED_HERRING = new MemoryKey<>("fortune_red_herring", UUID.class);
	public static final MemoryKey<UUID> GRANDMOTHER_LINKED_PLAYER = new MemoryKey<>("grandmother_linked_player", UUID.class);
	public static final MemoryKey<JugglerInformation.Submission> JUGGLER_SUBMISSION = new MemoryKey<>("juggler_submission", JugglerInformation.Submission.class);
	/**
	 * As on every key here, the class argument must match the generic type, so both have to change
	 * together.
	 */
	public static final MemoryKey<Boolean> JUGGLER_RESULT_RESOLVED = new MemoryKey<>("juggler_result_resolved", Boolean.class);
	public static final MemoryKey<UUID> BUTLER_MASTER = new MemoryKey<>("butler_master", UUID.class);
	public static final MemoryKey<Integer> BUTLER_MASTER_DAY = new MemoryKey<>("butler_master_day", Integer.class);
	public static final MemoryKey<Integer> PO_CHARGE_ROUND = new MemoryKey<>("po_charge_round", Integer.class);
	public static final MemoryKey<Boolean> VIRGIN_USED = new MemoryKey<>("virgin_used", Boolean.class);
	public static final MemoryKey<Integer> MASTERMIND_ACTIVATION_ROUND = new MemoryKey<>("mastermind_activation_round", Integer.class);
	public static final MemoryKey<Boolean> MASTERMIND_EXECUTION_OCCURRED = new MemoryKey<>("mastermind_execution_occurred", Boolean.class);
	/**
	 * Stored as a Long, unlike the Integer round keys around it.
	 */
	public static final MemoryKey<Long> MASTERMIND_TRIGGER_EXECUTION = new MemoryKey<>("mastermind_trigger_execution", Long.class);
	public static final MemoryKey<Boolean> FANG_GU_LINEAGE_SPENT = new MemoryKey<>("fang_gu_lineage_spent", Boolean.class);
	/**
	 * Holds a HitmanContract. Its constructor rejects duplicate targets and completions outside
	 * the target list, so any stored value has already passed those checks.
	 */
	public static final MemoryKey<HitmanContract> HITMAN_CONTRACT = new MemoryKey<>("hitman_contract", HitmanContract.class);
	public static final MemoryKey<Integer> HUNTER_TROPHIES = new MemoryKey<>("hunter_trophies", Integer.class);
	public static final MemoryKey<Integer> PLAGUE_START_ROUND = new MemoryKey<>("plague_start_round", Integer.class);
	public static final MemoryKey<UUID> PROSECUTOR_TARGET = new MemoryKey<>("prosecutor_target", UUID.class);
	/**
	 * Holds a ScytheRoute, which pairs a cursor player id with a seat direction.
	 */
	public static final MemoryKey<ScytheRoute> SCYTHE_ROUTE = new MemoryKey<>("scythe_route", ScytheRoute.class);
	/**
	 * The value is a LifeBoundary rather than a player id.
	 */
	public static final MemoryKey<LifeBoundary> TURNCOAT_OWNER_LIFE = new MemoryKey<>("turncoat_owner_life", LifeBoundary.class);
	public static final MemoryKey<Integer> TURNCOAT_TRIGGER_ROUND = new MemoryKey<>("turncoat_trigger_round", Integer.class);
	public static final MemoryKey<UUID> TURNCOAT_TARGET = new MemoryKey<>("turncoat_target", UUID.class);
	public static final MemoryKey<Boolean> TURNCOAT_TARGET_QUALIFIED = new MemoryKey<>("turncoat_target_qualified", Boolean.class);
	/**
	 * Stored as a Long, like MASTERMIND_TRIGGER_EXECUTION, while the other turncoat keys hold a
	 * round, a player id and flags.
	 */
	public static final MemoryKey<Long> TURNCOAT_SELECTED_TICK = new MemoryKey<>("turncoat_selected_tick", Long.class);
	public static final MemoryKey<Boolean> SAINT_EXECUTION_QUALIFIED = new MemoryKey<>("saint_execution_qualified", Boolean.class);
	public static final MemoryKey<Boolean> MARTYR_EXECUTION_QUALIFIED = new MemoryKey<>("martyr_execution_qualified", Boolean.class);
	public static final MemoryKey<Boolean> TURNCOAT_EXECUTION_QUALIFIED = new MemoryKey<>("turncoat_execution_qualified", Boolean.class);
	/**
	 * Holds DemagogueProgress, an immutable set of executed player ids whose count grows only
	 * through with().
	 */
	public static final MemoryKey<DemagogueProgress> DEMAGOGUE_PROGRESS = new MemoryKey<>("demagogue_progress", DemagogueProgress.class);
}
