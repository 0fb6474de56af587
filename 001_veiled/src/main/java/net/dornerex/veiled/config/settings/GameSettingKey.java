/*
 * Maps each tunable game setting to a text id, a value type and accessors on the full config, its
 * overrides and their builders. Raw text is parsed by type, then written into a GameConfigBuilder
 * through each constant's set, or into a GameConfigOverridesBuilder through setOverride and
 * clearOverride. Values are read back through value and overrideValue, and inputValue and format
 * turn them into text. Match-end timing and audio settings sit in nested records, so writing one
 * of them rebuilds its record and copies the other components over. require turns an id string
 * back into its constant.
 */
package net.dornerex.veiled.config.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigBuilder;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigOverridesBuilder;
import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.config.model.MatchEndAudioOverrides;
import net.dornerex.veiled.config.model.MatchEndAudioSettings;
import net.dornerex.veiled.config.model.MatchEndTiming;
import net.dornerex.veiled.config.model.MatchEndTimingOverrides;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.config.validation.ConfigValidationException;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;

/**
 * Each constant carries its id, a getter used by value and an override getter used by
 * overrideValue. Its own set body is the only code that writes the full builder, while
 * assignOverride below writes the overrides builder.
 */
public enum GameSettingKey {
	/**
	 * Flat constants share one pattern: set parses raw and stores it in the builder field of the
	 * same name, and both getters are method references to accessors of that name.
	 */
	MORNING_TICKS("morningTicks", SettingType.TICKS, GameConfig::morningTicks, GameConfigOverrides::morningTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.morningTicks = ticks(raw); }
	},
	FREE_DAY_TICKS("freeDayTicks", SettingType.TICKS, GameConfig::freeDayTicks, GameConfigOverrides::freeDayTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.freeDayTicks = ticks(raw); }
	},
	MEETING_POSITIONING_TICKS("meetingPositioningTicks", SettingType.TICKS, GameConfig::meetingPositioningTicks,
			GameConfigOverrides::meetingPositioningTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.meetingPositioningTicks = ticks(raw); }
	},
	MEETING_TICKS("meetingTicks", SettingType.TICKS, GameConfig::meetingTicks, GameConfigOverrides::meetingTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.meetingTicks = ticks(raw); }
	},
	POST_NOMINATION_MINIMUM_TICKS("postNominationMinimumTicks", SettingType.TICKS, GameConfig::postNominationMinimumTicks,
			GameConfigOverrides::postNominationMinimumTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.postNominationMinimumTicks = ticks(raw); }
	},
	NOMINATION_RETURN_TO_SEATS_TICKS("nominationReturnToSeatsTicks", SettingType.TICKS,
			GameConfig::nominationReturnToSeatsTicks, GameConfigOverrides::nominationReturnToSeatsTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.nominationReturnToSeatsTicks = ticks(raw); }
	},
	VOTER_TURN_MIN_TICKS("voterTurnMinTicks", SettingType.TICKS, GameConfig::voterTurnMinTicks, GameConfigOverrides::voterTurnMinTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.voterTurnMinTicks = ticks(raw); }
	},
	VOTER_TURN_MAX_TICKS("voterTurnMaxTicks", SettingType.TICKS, GameConfig::voterTurnMaxTicks, GameConfigOverrides::voterTurnMaxTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.voterTurnMaxTicks = ticks(raw); }
	},
	VOTER_TURN_STEP_TICKS("voterTurnStepTicks", SettingType.TICKS, GameConfig::voterTurnStepTicks, GameConfigOverrides::voterTurnStepTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.voterTurnStepTicks = ticks(raw); }
	},
	RETURN_HOME_TICKS("returnHomeTicks", SettingType.TICKS, GameConfig::returnHomeTicks, GameConfigOverrides::returnHomeTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.returnHomeTicks = ticks(raw); }
	},
	NIGHT_MINIMUM_TICKS("nightMinimumTicks", SettingType.TICKS, GameConfig::nightMinimumTicks, GameConfigOverrides::nightMinimumTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.nightMinimumTicks = ticks(raw); }
	},
	POSITION_CORRECTION_GRACE_TICKS("positionCorrectionGraceTicks", SettingType.TICKS,
			GameConfig::positionCorrectionGraceTicks, GameConfigOverrides::positionCorrectionGraceTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.positionCorrectionGraceTicks = ticks(raw); }
	},
	CONFIGURED_EXECUTION_SLOTS("configuredExecutionSlots", SettingType.INTEGER, GameConfig::configuredExecutionSlots,
			GameConfigOverrides::configuredExecutionSlots) {
		// This parses directly instead of going through parse, so malformed text here raises
		// NumberFormatException rather than the ConfigValidationException that parse produces.
		@Override public void set(GameConfigBuilder b, String raw) { b.configuredExecutionSlots = Integer.parseInt(raw); }
	},
	DEAD_YES_VOTE_LIMIT("deadYesVoteLimit", SettingType.INTEGER, GameConfig::deadYesVoteLimit, GameConfigOverrides::deadYesVoteLimit) {
		@Override public void set(GameConfigBuilder b, String raw) { b.deadYesVoteLimit = Integer.parseInt(raw); }
	},
	GAME_END_TICKS("gameEndTicks", SettingType.TICKS, GameConfig::gameEndTicks, GameConfigOverrides::gameEndTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.gameEndTicks = ticks(raw); }
	},
	/**
	 * The getter reads through the nested matchEnd record. The override getter yields null when no
	 * match-end override record exists, so an absent nested record reads like any unset flat
	 * override.
	 */
	MATCH_END_RESULT_HOLD_TICKS("matchEndResultHoldTicks", SettingType.TICKS, c -> c.matchEnd().resultHoldTicks(),
			o -> o.matchEnd() == null ? null : o.matchEnd().resultHoldTicks()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			// MatchEndTiming is rebuilt with only its first component replaced and the other three
			// read from b.matchEnd, so the builder must already hold a non-null timing before any
			// match-end key is set.
			b.matchEnd = new MatchEndTiming(ticks(raw), b.matchEnd.titleLeadTicks(), b.matchEnd.entryGapTicks(), b.matchEnd.finalHoldTicks());
		}
	},
	MATCH_END_TITLE_LEAD_TICKS("matchEndTitleLeadTicks", SettingType.TICKS, c -> c.matchEnd().titleLeadTicks(),
			o -> o.matchEnd() == null ? null : o.matchEnd().titleLeadTicks()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			b.matchEnd = new MatchEndTiming(b.matchEnd.resultHoldTicks(), ticks(raw), b.matchEnd.entryGapTicks(), b.matchEnd.finalHoldTicks());
		}
	},
	MATCH_END_ENTRY_GAP_TICKS("matchEndEntryGapTicks", SettingType.TICKS, c -> c.matchEnd().entryGapTicks(),
			o -> o.matchEnd() == null ? null : o.matchEnd().entryGapTicks()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			b.matchEnd = new MatchEndTiming(b.matchEnd.resultHoldTicks(), b.matchEnd.titleLeadTicks(), ticks(raw), b.matchEnd.finalHoldTicks());
		}
	},
	MATCH_END_FINAL_HOLD_TICKS("matchEndFinalHoldTicks", SettingType.TICKS, c -> c.matchEnd().finalHoldTicks(),
			o -> o.matchEnd() == null ? null : o.matchEnd().finalHoldTicks()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			b.matchEnd = new MatchEndTiming(b.matchEnd.resultHoldTicks(), b.matchEnd.titleLeadTicks(), b.matchEnd.entryGapTicks(), ticks(raw));
		}
	},
	/**
	 * Audio settings follow the match-end pattern with the three-component MatchEndAudioSettings:
	 * clear cost, outer cost, far low-pass alpha.
	 */
	END_CLEAR_COST("endClearCost", SettingType.INTEGER, c -> c.matchEndAudio().clearCost(),
			o -> o.matchEndAudio() == null ? null : o.matchEndAudio().clearCost()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			// Reads the current outer cost and alpha from b.matchEndAudio, so that record must be
			// non-null before any audio key is set.
			b.matchEndAudio = new MatchEndAudioSettings(Integer.parseInt(raw), b.matchEndAudio.outerCost(), b.matchEndAudio.farLowPassAlpha());
		}
	},
	END_OUTER_COST("endOuterCost", SettingType.INTEGER, c -> c.matchEndAudio().outerCost(),
			o -> o.matchEndAudio() == null ? null : o.matchEndAudio().outerCost()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			b.matchEndAudio = new MatchEndAudioSettings(b.matchEndAudio.clearCost(), Integer.parseInt(raw), b.matchEndAudio.farLowPassAlpha());
		}
	},
	END_FAR_LOW_PASS_ALPHA("endFarLowPassAlpha", SettingType.DECIMAL, c -> c.matchEndAudio().farLowPassAlpha(),
			o -> o.matchEndAudio() == null ? null : o.matchEndAudio().farLowPassAlpha()) {
		@Override public void set(GameConfigBuilder b, String raw) {
			b.matchEndAudio = new MatchEndAudioSettings(b.matchEndAudio.clearCost(), b.matchEndAudio.outerCost(), Double.parseDouble(raw));
		}
	},
	NOMINATION_DELAY_TICKS("nominationDelayTicks", SettingType.TICKS, GameConfig::nominationDelayTicks, GameConfigOverrides::nominationDelayTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.nominationDelayTicks = ticks(raw); }
	},
	EXECUTION_POSITIONING_TICKS("executionPositioningTicks", SettingType.TICKS, GameConfig::executionPositioningTicks,
			GameConfigOverrides::executionPositioningTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.executionPositioningTicks = ticks(raw); }
	},
	EXECUTION_INTERVAL_TICKS("executionIntervalTicks", SettingType.TICKS, GameConfig::executionIntervalTicks,
			GameConfigOverrides::executionIntervalTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.executionIntervalTicks = ticks(raw); }
	},
	TRIGGERED_PROMPT_TIMEOUT_TICKS("triggeredPromptTimeoutTicks", SettingType.TICKS, GameConfig::triggeredPromptTimeoutTicks,
			GameConfigOverrides::triggeredPromptTimeoutTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.triggeredPromptTimeoutTicks = ticks(raw); }
	},
	EVENT_SPLASH_TICKS("eventSplashTicks", SettingType.TICKS, GameConfig::eventSplashTicks, GameConfigOverrides::eventSplashTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.eventSplashTicks = ticks(raw); }
	},
	VOTING_POPUP_TICKS("votingPopupTicks", SettingType.TICKS, GameConfig::votingPopupTicks, GameConfigOverrides::votingPopupTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.votingPopupTicks = ticks(raw); }
	},
	MAX_NOMINATIONS_BY_PLAYER("maxNominationsByPlayer", SettingType.INTEGER, GameConfig::maxNominationsByPlayer,
			GameConfigOverrides::maxNominationsByPlayer) {
		@Override public void set(GameConfigBuilder b, String raw) { b.maxNominationsByPlayer = Integer.parseInt(raw); }
	},
	MAX_NOMINATIONS_OF_PLAYER("maxNominationsOfPlayer", SettingType.INTEGER, GameConfig::maxNominationsOfPlayer,
			GameConfigOverrides::maxNominationsOfPlayer) {
		@Override public void set(GameConfigBuilder b, String raw) { b.maxNominationsOfPlayer = Integer.parseInt(raw); }
	},
	MAX_EARLY_END_CALLS_BY_PLAYER("maxEarlyEndCallsByPlayer", SettingType.INTEGER, GameConfig::maxEarlyEndCallsByPlayer,
			GameConfigOverrides::maxEarlyEndCallsByPlayer) {
		@Override public void set(GameConfigBuilder b, String raw) { b.maxEarlyEndCallsByPlayer = Integer.parseInt(raw); }
	},
	EARLY_END_VOTE_TICKS("earlyEndVoteTicks", SettingType.TICKS, GameConfig::earlyEndVoteTicks, GameConfigOverrides::earlyEndVoteTicks) {
		@Override public void set(GameConfigBuilder b, String raw) { b.earlyEndVoteTicks = ticks(raw); }
	},
	DEFENDER_VOICE_GAIN("defenderVoiceGain", SettingType.DECIMAL, GameConfig::defenderVoiceGain, GameConfigOverrides::defenderVoiceGain) {
		@Override public void set(GameConfigBuilder b, String raw) { b.defenderVoiceGain = Double.parseDouble(raw); }
	},
	LOCATOR_BAR_MODE("locatorBarMode", SettingType.CHOICE, GameConfig::locatorBarMode, GameConfigOverrides::locatorBarMode) {
		// Goes through parse, so the text is upper-cased with Locale.ROOT before
		// LocatorBarMode.valueOf and a bad name raises ConfigValidationException. The cast holds
		// because the CHOICE branch of parse returns only LocatorBarMode values.
		@Override public void set(GameConfigBuilder b, String raw) { b.locatorBarMode = (LocatorBarMode) parse(raw); }
	};

	/**
	 * Selects the parse branch in parse, and inputValue and format treat only TICKS values
	 * specially; every other type prints through toString.
	 */
	public enum SettingType { TICKS, INTEGER, DECIMAL, BOOLEAN, CHOICE }

	private final String id;
	private final SettingType type;
	/**
	 * Typed as Object, so primitive accessor results arrive boxed; inputValue and format cast
	 * TICKS values back to Long.
	 */
	private final Function<GameConfig, Object> getter;
	private final Function<GameConfigOverrides, Object> overrideGetter;

	GameSettingKey(String id, SettingType type, Function<GameConfig, Object> getter, Function<GameConfigOverrides, Object> overrideGetter) {
		this.id = id; this.type = type; this.getter = getter; this.overrideGetter = overrideGetter;
	}

	/**
	 * Same parser that parse uses for TICKS, so set and setOverride accept the same tick text.
	 */
	private static long ticks(String raw) { return SettingParser.ticks(raw); }
	/**
	 * Accepts only "true" or "false" in any letter case; anything else, such as "yes" or "1",
	 * throws IllegalArgumentException, which parse turns into a validation issue.
	 */
	private static boolean bool(String raw) {
		if ("true".equalsIgnoreCase(raw)) return true;
		if ("false".equalsIgnoreCase(raw)) return false;
		throw new IllegalArgumentException("Expected true or false, got: " + raw);
	}

	public String id() { return id; }
	public SettingType type() { return type; }
	public List<String> allowedValues() {
		// Lists the LocatorBarMode constant names as declared; parse upper-cases input before
		// matching them, so "abc" is looked up as "ABC". Every other key returns an empty list.
		return this == LOCATOR_BAR_MODE ? Arrays.stream(LocatorBarMode.values()).map(Enum::name).toList() : List.of();
	}
	public GameSettingSection section() {
		// Switch expression over the enum with no default, so adding a constant without giving it
		// a section here fails to compile.
		return switch (this) {
			case MORNING_TICKS, FREE_DAY_TICKS,
					MEETING_POSITIONING_TICKS, MEETING_TICKS, POST_NOMINATION_MINIMUM_TICKS,
					NOMINATION_RETURN_TO_SEATS_TICKS, VOTER_TURN_MIN_TICKS,
					VOTER_TURN_MAX_TICKS, VOTER_TURN_STEP_TICKS,
					RETURN_HOME_TICKS, NIGHT_MINIMUM_TICKS,
					NOMINATION_DELAY_TICKS, EXECUTION_POSITIONING_TICKS, EXECUTION_INTERVAL_TICKS,
					EARLY_END_VOTE_TICKS -> GameSettingSection.TIMING;
			case POSITION_CORRECTION_GRACE_TICKS -> GameSettingSection.MOVEMENT;
			case CONFIGURED_EXECUTION_SLOTS, DEAD_YES_VOTE_LIMIT,
					MAX_NOMINATIONS_BY_PLAYER, MAX_NOMINATIONS_OF_PLAYER, MAX_EARLY_END_CALLS_BY_PLAYER -> GameSettingSection.MATCH_RULES;
			case GAME_END_TICKS, MATCH_END_RESULT_HOLD_TICKS, MATCH_END_TITLE_LEAD_TICKS, MATCH_END_ENTRY_GAP_TICKS, MATCH_END_FINAL_HOLD_TICKS,
					END_CLEAR_COST, END_OUTER_COST, END_FAR_LOW_PASS_ALPHA, EVENT_SPLASH_TICKS,
					VOTING_POPUP_TICKS, LOCATOR_BAR_MODE -> GameSettingSection.PRESENTATION;
			case TRIGGERED_PROMPT_TIMEOUT_TICKS -> GameSettingSection.PROMPTS;
			case DEFENDER_VOICE_GAIN -> GameSettingSection.VOICE;
		};
	}
	/** Role-scoped settings are owned by that role; absent means a global setting. */
	public Optional<String> ownerRoleId() {
		// The default branch covers every constant, so globalSetting returns true for each key; a
		// role-owned key would need its own case ahead of default.
		return switch (this) {
			default -> Optional.empty();
		};
	}
	public boolean globalSetting() { return ownerRoleId().isEmpty(); }
	public Object value(GameConfig config) { return getter.apply(config); }
	/**
	 * A null overrides object yields null, the same result an override getter gives for an unset
	 * value, so callers can read null as not overridden.
	 */
	public Object overrideValue(GameConfigOverrides overrides) { return overrides == null ? null : overrideGetter.apply(overrides); }

	/**
	 * Implemented by every constant; it writes into the full builder and, for nested keys, needs
	 * that builder's matchEnd or matchEndAudio record to be present already.
	 */
	public abstract void set(GameConfigBuilder b, String raw);

	public Object parse(String raw) {
		try {
			// The result is boxed to Object, and assignOverride casts it back per constant, so the
			// boxed class of each branch must match the builder field it ends up in.
			return switch (type) {
				case TICKS -> SettingParser.ticks(raw);
				case INTEGER -> Integer.parseInt(raw);
				case DECIMAL -> Double.parseDouble(raw);
				case BOOLEAN -> bool(raw);
				case CHOICE -> LocatorBarMode.valueOf(raw.toUpperCase(Locale.ROOT));
			};
		} catch (IllegalArgumentException invalid) {
			throw new ConfigValidationException(List.of(new ConfigValidationIssue("invalid_input", id, id, raw)));
		}
	}

	/**
	 * Parsing happens before assignOverride, so invalid text throws and leaves the builder
	 * unchanged.
	 */
	public void setOverride(GameConfigOverridesBuilder b, String raw) { assignOverride(b, parse(raw)); }
	/**
	 * Passes null through the same switch. For nested keys this nulls one component but keeps the
	 * record, so clearing every match-end field leaves an all-null record rather than a null
	 * field.
	 */
	public void clearOverride(GameConfigOverridesBuilder b) { assignOverride(b, null); }
	/** Compact text form of a value in minutes, seconds or ticks, unlike the descriptive {@link #format}. */
	public String inputValue(Object value) {
		// Null, as returned for an unset override, prints as an empty string.
		if (value == null) return "";
		if (type != SettingType.TICKS) return value.toString();
		// TICKS values must be boxed as Long here; another boxed type would fail this cast.
		long ticks = (Long) value;
		// The largest unit that divides evenly wins: an exact multiple of seconds(60L) prints as
		// minutes, for example three times seconds(60L) gives "3m". Otherwise an exact multiple of
		// SECOND prints with "s", and anything else prints as raw ticks with "t". Zero divides
		// evenly and prints "0m".
		if (ticks % VeiledTicks.seconds(60L) == 0L) return ticks / VeiledTicks.seconds(60L) + "m";
		if (ticks % VeiledTicks.SECOND == 0L) return ticks / VeiledTicks.SECOND + "s";
		return ticks + "t";
	}

	/**
	 * A switch statement over the enum is not checked for exhaustiveness, so a constant without a
	 * case here would make setOverride and clearOverride leave the builder untouched.
	 */
	private void assignOverride(GameConfigOverridesBuilder b, Object v) {
		switch (this) {
			case MORNING_TICKS -> b.morningTicks = (Long) v;
			case FREE_DAY_TICKS -> b.freeDayTicks = (Long) v;
			case MEETING_POSITIONING_TICKS -> b.meetingPositioningTicks = (Long) v;
			case MEETING_TICKS -> b.meetingTicks = (Long) v;
			case POST_NOMINATION_MINIMUM_TICKS -> b.postNominationMinimumTicks = (Long) v;
			case NOMINATION_RETURN_TO_SEATS_TICKS -> b.nominationReturnToSeatsTicks = (Long) v;
			case VOTER_TURN_MIN_TICKS -> b.voterTurnMinTicks = (Long) v;
			case VOTER_TURN_MAX_TICKS -> b.voterTurnMaxTicks = (Long) v;
			case VOTER_TURN_STEP_TICKS -> b.voterTurnStepTicks = (Long) v;
			case RETURN_HOME_TICKS -> b.returnHomeTicks = (Long) v;
			case NIGHT_MINIMUM_TICKS -> b.nightMinimumTicks = (Long) v;
			case POSITION_CORRECTION_GRACE_TICKS -> b.positionCorrectionGraceTicks = (Long) v;
			case CONFIGURED_EXECUTION_SLOTS -> b.configuredExecutionSlots = (Integer) v;
			case DEAD_YES_VOTE_LIMIT -> b.deadYesVoteLimit = (Integer) v;
			case GAME_END_TICKS -> b.gameEndTicks = (Long) v;
			case MATCH_END_RESULT_HOLD_TICKS -> {
				// Starts from an all-null record when no match-end override exists yet, then
				// replaces only this component, so overriding one match-end field keeps any others
				// already overridden.
				var old = b.matchEnd == null ? new MatchEndTimingOverrides(null, null, null, null) : b.matchEnd;
				b.matchEnd = new MatchEndTimingOverrides((Long) v, old.titleLeadTicks(), old.entryGapTicks(), old.finalHoldTicks());
			}
			case MATCH_END_TITLE_LEAD_TICKS -> {
				var old = b.matchEnd == null ? new MatchEndTimingOverrides(null, null, null, null) : b.matchEnd;
				b.matchEnd = new MatchEndTimingOverrides(old.resultHoldTicks(), (Long) v, old.entryGapTicks(), old.finalHoldTicks());
			}
			case MATCH_END_ENTRY_GAP_TICKS -> {
				var old = b.matchEnd == null ? new MatchEndTimingOverrides(null, null, null, null) : b.matchEnd;
				b.matchEnd = new MatchEndTimingOverrides(old.resultHoldTicks(), old.titleLeadTicks(), (Long) v, old.finalHoldTicks());
			}
			case MATCH_END_FINAL_HOLD_TICKS -> {
				var old = b.matchEnd == null ? new MatchEndTimingOverrides(null, null, null, null) : b.matchEnd;
				b.matchEnd = new MatchEndTimingOverrides(old.resultHoldTicks(), old.titleLeadTicks(), old.entryGapTicks(), (Long) v);
			}
			case END_CLEAR_COST -> {
				// Same approach for the audio overrides record: start from an all-null record if
				// absent, then replace one of its three components.
				var old = b.matchEndAudio == null ? new MatchEndAudioOverrides(null, null, null) : b.matchEndAudio;
				b.matchEndAudio = new MatchEndAudioOverrides((Integer) v, old.outerCost(), old.farLowPassAlpha());
			}
			case END_OUTER_COST -> {
				var old = b.matchEndAudio == null ? new MatchEndAudioOverrides(null, null, null) : b.matchEndAudio;
				b.matchEndAudio = new MatchEndAudioOverrides(old.clearCost(), (Integer) v, old.farLowPassAlpha());
			}
			case END_FAR_LOW_PASS_ALPHA -> {
				var old = b.matchEndAudio == null ? new MatchEndAudioOverrides(null, null, null) : b.matchEndAudio;
				b.matchEndAudio = new MatchEndAudioOverrides(old.clearCost(), old.outerCost(), (Double) v);
			}
			case NOMINATION_DELAY_TICKS -> b.nominationDelayTicks = (Long) v;
			case EXECUTION_POSITIONING_TICKS -> b.executionPositioningTicks = (Long) v;
			case EXECUTION_INTERVAL_TICKS -> b.executionIntervalTicks = (Long) v;
			case TRIGGERED_PROMPT_TIMEOUT_TICKS -> b.triggeredPromptTimeoutTicks = (Long) v;
			case EVENT_SPLASH_TICKS -> b.eventSplashTicks = (Long) v;
			case VOTING_POPUP_TICKS -> b.votingPopupTicks = (Long) v;
			case MAX_NOMINATIONS_BY_PLAYER -> b.maxNominationsByPlayer = (Integer) v;
			case MAX_NOMINATIONS_OF_PLAYER -> b.maxNominationsOfPlayer = (Integer) v;
			case MAX_EARLY_END_CALLS_BY_PLAYER -> b.maxEarlyEndCallsByPlayer = (Integer) v;
			case EARLY_END_VOTE_TICKS -> b.earlyEndVoteTicks = (Long) v;
			case DEFENDER_VOICE_GAIN -> b.defenderVoiceGain = (Double) v;
			case LOCATOR_BAR_MODE -> b.locatorBarMode = (LocatorBarMode) v;
		}
	}

	/**
	 * Descriptive form used for display, unlike the compact inputValue; null gives an empty string
	 * and non-tick values print through toString.
	 */
	public String format(Object value) {
		if (value == null) return "";
		if (type != SettingType.TICKS) return value.toString();
		// Seconds come from integer division and are shown only when the division is exact. For
		// example, five times SECOND prints as "5s" followed by the raw tick count in parentheses,
		// while a value off the second boundary prints only as raw ticks.
		long ticks = (Long) value, seconds = ticks / VeiledTicks.SECOND;
		return ticks % VeiledTicks.SECOND == 0 ? seconds + "s (" + ticks + " ticks)" : ticks + " ticks";
	}

	/**
	 * Linear, case-sensitive match on id that returns the first hit. An unknown id, or null, which
	 * equals no id, throws IllegalArgumentException naming the text that was given.
	 */
	public static GameSettingKey require(String id) {
		return Arrays.stream(values()).filter(key -> key.id.equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown game setting: " + id));
	}

}
