/*
 * Defines every tunable match setting as an enum constant. Each constant carries a string id, a
 * SettingType and readers for both a resolved GameConfig and a GameConfigOverrides, and it
 * implements set to write raw text into a GameConfigBuilder. Callers find a key by id with
 * require, then either set a base value or go through parse and setOverride/clearOverride to edit
 * an override builder. value and overrideValue read the typed value back, and format and
 * inputValue turn it into text. The type, parse, assignOverride and format switches must all agree
 * on the boxed Java type behind each key.
 */
package net.dornerex.veiled.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

public enum GameSettingKey {
	/**
	 * Each set body parses its own raw text and writes straight to the builder field, so failures
	 * surface as the parser's own exception rather than ConfigValidationException.
	 */
	MORNING_TICKS("morningTicks", SettingType.TICKS, GameConfig::morningTicks, GameConfigOverrides::morningTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.morningTicks = ticks(raw);
		}
	},
	FREE_DAY_TICKS("freeDayTicks", SettingType.TICKS, GameConfig::freeDayTicks, GameConfigOverrides::freeDayTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.freeDayTicks = ticks(raw);
		}
	},
	MEETING_POSITIONING_TICKS("meetingPositioningTicks", SettingType.TICKS, GameConfig::meetingPositioningTicks, GameConfigOverrides::meetingPositioningTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.meetingPositioningTicks = ticks(raw);
		}
	},
	MEETING_TICKS("meetingTicks", SettingType.TICKS, GameConfig::meetingTicks, GameConfigOverrides::meetingTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.meetingTicks = ticks(raw);
		}
	},
	POST_NOMINATION_MINIMUM_TICKS("postNominationMinimumTicks", SettingType.TICKS, GameConfig::postNominationMinimumTicks, GameConfigOverrides::postNominationMinimumTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.postNominationMinimumTicks = ticks(raw);
		}
	},
	NOMINATION_RETURN_TO_SEATS_TICKS("nominationReturnToSeatsTicks", SettingType.TICKS, GameConfig::nominationReturnToSeatsTicks, GameConfigOverrides::nominationReturnToSeatsTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.nominationReturnToSeatsTicks = ticks(raw);
		}
	},
	VOTER_TURN_MIN_TICKS("voterTurnMinTicks", SettingType.TICKS, GameConfig::voterTurnMinTicks, GameConfigOverrides::voterTurnMinTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.voterTurnMinTicks = ticks(raw);
		}
	},
	VOTER_TURN_MAX_TICKS("voterTurnMaxTicks", SettingType.TICKS, GameConfig::voterTurnMaxTicks, GameConfigOverrides::voterTurnMaxTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.voterTurnMaxTicks = ticks(raw);
		}
	},
	VOTER_TURN_STEP_TICKS("voterTurnStepTicks", SettingType.TICKS, GameConfig::voterTurnStepTicks, GameConfigOverrides::voterTurnStepTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.voterTurnStepTicks = ticks(raw);
		}
	},
	RETURN_HOME_TICKS("returnHomeTicks", SettingType.TICKS, GameConfig::returnHomeTicks, GameConfigOverrides::returnHomeTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.returnHomeTicks = ticks(raw);
		}
	},
	NIGHT_MINIMUM_TICKS("nightMinimumTicks", SettingType.TICKS, GameConfig::nightMinimumTicks, GameConfigOverrides::nightMinimumTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.nightMinimumTicks = ticks(raw);
		}
	},
	POSITION_CORRECTION_GRACE_TICKS("positionCorrectionGraceTicks", SettingType.TICKS, GameConfig::positionCorrectionGraceTicks, GameConfigOverrides::positionCorrectionGraceTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.positionCorrectionGraceTicks = ticks(raw);
		}
	},
	/**
	 * Integer.parseInt rejects text such as "1.5" or " 3" with NumberFormatException; the value is
	 * not range-checked here.
	 */
	CONFIGURED_EXECUTION_SLOTS("configuredExecutionSlots", SettingType.INTEGER, GameConfig::configuredExecutionSlots, GameConfigOverrides::configuredExecutionSlots) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.configuredExecutionSlots = Integer.parseInt(raw);
		}
	},
	DEAD_YES_VOTE_LIMIT("deadYesVoteLimit", SettingType.INTEGER, GameConfig::deadYesVoteLimit, GameConfigOverrides::deadYesVoteLimit) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.deadYesVoteLimit = Integer.parseInt(raw);
		}
	},
	GAME_END_TICKS("gameEndTicks", SettingType.TICKS, GameConfig::gameEndTicks, GameConfigOverrides::gameEndTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.gameEndTicks = ticks(raw);
		}
	},
	NOMINATION_DELAY_TICKS("nominationDelayTicks", SettingType.TICKS, GameConfig::nominationDelayTicks, GameConfigOverrides::nominationDelayTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.nominationDelayTicks = ticks(raw);
		}
	},
	EXECUTION_POSITIONING_TICKS("executionPositioningTicks", SettingType.TICKS, GameConfig::executionPositioningTicks, GameConfigOverrides::executionPositioningTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.executionPositioningTicks = ticks(raw);
		}
	},
	EXECUTION_INTERVAL_TICKS("executionIntervalTicks", SettingType.TICKS, GameConfig::executionIntervalTicks, GameConfigOverrides::executionIntervalTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.executionIntervalTicks = ticks(raw);
		}
	},
	TRIGGERED_PROMPT_TIMEOUT_TICKS("triggeredPromptTimeoutTicks", SettingType.TICKS, GameConfig::triggeredPromptTimeoutTicks, GameConfigOverrides::triggeredPromptTimeoutTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.triggeredPromptTimeoutTicks = ticks(raw);
		}
	},
	EVENT_SPLASH_TICKS("eventSplashTicks", SettingType.TICKS, GameConfig::eventSplashTicks, GameConfigOverrides::eventSplashTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.eventSplashTicks = ticks(raw);
		}
	},
	VOTING_POPUP_TICKS("votingPopupTicks", SettingType.TICKS, GameConfig::votingPopupTicks, GameConfigOverrides::votingPopupTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.votingPopupTicks = ticks(raw);
		}
	},
	MAX_NOMINATIONS_BY_PLAYER("maxNominationsByPlayer", SettingType.INTEGER, GameConfig::maxNominationsByPlayer, GameConfigOverrides::maxNominationsByPlayer) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.maxNominationsByPlayer = Integer.parseInt(raw);
		}
	},
	MAX_NOMINATIONS_OF_PLAYER("maxNominationsOfPlayer", SettingType.INTEGER, GameConfig::maxNominationsOfPlayer, GameConfigOverrides::maxNominationsOfPlayer) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.maxNominationsOfPlayer = Integer.parseInt(raw);
		}
	},
	MAX_EARLY_END_CALLS_BY_PLAYER("maxEarlyEndCallsByPlayer", SettingType.INTEGER, GameConfig::maxEarlyEndCallsByPlayer, GameConfigOverrides::maxEarlyEndCallsByPlayer) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.maxEarlyEndCallsByPlayer = Integer.parseInt(raw);
		}
	},
	EARLY_END_VOTE_TICKS("earlyEndVoteTicks", SettingType.TICKS, GameConfig::earlyEndVoteTicks, GameConfigOverrides::earlyEndVoteTicks) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.earlyEndVoteTicks = ticks(raw);
		}
	},
	/**
	 * Double.parseDouble accepts forms like "2", "0.75" or "1e0", and the value is not clamped
	 * here.
	 */
	DEFENDER_VOICE_GAIN("defenderVoiceGain", SettingType.DECIMAL, GameConfig::defenderVoiceGain, GameConfigOverrides::defenderVoiceGain) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			b.defenderVoiceGain = Double.parseDouble(raw);
		}
	},
	LOCATOR_BAR_MODE("locatorBarMode", SettingType.CHOICE, GameConfig::locatorBarMode, GameConfigOverrides::locatorBarMode) {
		@Override
		public void set(GameConfigBuilder b, String raw) {
			// Reuses parse, so "dots" matches DOTS case-insensitively and bad text raises
			// ConfigValidationException; the cast is safe because this key's type is CHOICE.
			b.locatorBarMode = (LocatorBarMode) parse(raw);
		}
	};

	/**
	 * Chooses which branch parse uses, and whether format and inputValue render the value as ticks
	 * or through toString.
	 */
	public enum SettingType { TICKS, INTEGER, DECIMAL, BOOLEAN, CHOICE }

	private final String id;
	private final SettingType type;
	/**
	 * Reads this setting from a fully resolved config; overrideGetter reads the same setting from
	 * an overrides object.
	 */
	private final Function<GameConfig, Object> getter;
	private final Function<GameConfigOverrides, Object> overrideGetter;

	GameSettingKey(String id, SettingType type, Function<GameConfig, Object> getter, Function<GameConfigOverrides, Object> overrideGetter) {
		this.id = id;
		this.type = type;
		this.getter = getter;
		this.overrideGetter = overrideGetter;
	}

	/**
	 * Shared by every TICKS set body so tick text is interpreted the same way as in parse.
	 */
	private static long ticks(String raw) {
		return SettingParser.ticks(raw);
	}
	/**
	 * Matches "true" or "false" in any letter case; any other input, including null, throws
	 * IllegalArgumentException, which parse turns into an invalid_input issue.
	 */
	private static boolean bool(String raw) {
		if ("true".equalsIgnoreCase(raw)) return true;
		if ("false".equalsIgnoreCase(raw)) return false;
		throw new IllegalArgumentException("Expected true or false, got: " + raw);
	}
	public String id() {
		return id;
	}
	public SettingType type() { return type; }
	/**
	 * Only LOCATOR_BAR_MODE has a fixed set of values, listed as the upper-case constant names
	 * OFF, DOTS, HEADS; every other key returns an empty list.
	 */
	public List<String> allowedValues() {
		return this == LOCATOR_BAR_MODE ? Arrays.stream(LocatorBarMode.values()).map(Enum::name).toList() : List.of();
	}

	/**
	 * Switch expression with no default, so adding a constant without giving it a section here
	 * fails to compile.
	 */
	public GameSettingSection section() {
		return switch (this) {
			case MORNING_TICKS, FREE_DAY_TICKS, MEETING_POSITIONING_TICKS, MEETING_TICKS, POST_NOMINATION_MINIMUM_TICKS, NOMINATION_RETURN_TO_SEATS_TICKS,
			     VOTER_TURN_MIN_TICKS, VOTER_TURN_MAX_TICKS, VOTER_TURN_STEP_TICKS, RETURN_HOME_TICKS, NIGHT_MINIMUM_TICKS, NOMINATION_DELAY_TICKS,
			     EXECUTION_POSITIONING_TICKS, EXECUTION_INTERVAL_TICKS, EARLY_END_VOTE_TICKS -> GameSettingSection.TIMING;
			case CONFIGURED_EXECUTION_SLOTS, DEAD_YES_VOTE_LIMIT, MAX_NOMINATIONS_BY_PLAYER, MAX_NOMINATIONS_OF_PLAYER, MAX_EARLY_END_CALLS_BY_PLAYER -> GameSettingSection.MATCH_RULES;
			case POSITION_CORRECTION_GRACE_TICKS -> GameSettingSection.MOVEMENT;
			case GAME_END_TICKS, EVENT_SPLASH_TICKS, VOTING_POPUP_TICKS, LOCATOR_BAR_MODE -> GameSettingSection.PRESENTATION;
			case TRIGGERED_PROMPT_TIMEOUT_TICKS -> GameSettingSection.PROMPTS;
			case DEFENDER_VOICE_GAIN -> GameSettingSection.VOICE;
		};
	}

	/**
	 * No constant overrides this, so every key reports no owning role and globalSetting returns
	 * true for all of them.
	 */
	public Optional<String> ownerRoleId() {
		return Optional.empty();
	}
	public boolean globalSetting() {
		return ownerRoleId().isEmpty();
	}
	public Object value(GameConfig config) {
		return getter.apply(config);
	}
	/**
	 * A null overrides object yields null without calling the reader.
	 */
	public Object overrideValue(GameConfigOverrides overrides) {
		return overrides == null ? null : overrideGetter.apply(overrides);
	}
	public abstract void set(GameConfigBuilder builder, String raw);
	/**
	 * Turns raw text into the boxed value for this key's type: Long-style ticks via SettingParser,
	 * Integer, Double, Boolean, or a LocatorBarMode after upper-casing with Locale.ROOT. That
	 * object is what assignOverride later casts.
	 */
	public Object parse(String raw) {
		try {
			return switch (type) {
				case TICKS -> SettingParser.ticks(raw);
				case INTEGER -> Integer.parseInt(raw);
				case DECIMAL -> Double.parseDouble(raw);
				case BOOLEAN -> bool(raw);
				case CHOICE -> LocatorBarMode.valueOf(raw.toUpperCase(Locale.ROOT));
			};
		} catch (IllegalArgumentException invalid) {
			// The catch also covers NumberFormatException, since it extends
			// IllegalArgumentException. The id fills both key fields of the issue, and the raw
			// text is kept so the bad input can be shown.
			throw new ConfigValidationException(List.of(new ConfigValidationIssue("invalid_input", id, id, raw)));
		}
	}
	/**
	 * Parsing happens before any assignment, so invalid text throws and leaves the builder
	 * unchanged.
	 */
	public void setOverride(GameConfigOverridesBuilder builder, String raw) {
		assignOverride(builder, parse(raw));
	}
	/**
	 * Writes null, which passes every cast in assignOverride and resets that key's override field.
	 */
	public void clearOverride(GameConfigOverridesBuilder builder) {
		assignOverride(builder, null);
	}
	/**
	 * Renders compact text. A whole number of minutes, as defined by VeiledTicks.seconds(60), gets
	 * an "m" suffix; other multiples of 20 get whole seconds with "s"; anything else is raw ticks
	 * with "t". For example, 30 ticks becomes "30t" unless it is a whole minute.
	 */
	public String inputValue(Object value) {
		if (value == null) return "";
		if (type != SettingType.TICKS) return value.toString();
		long ticks = (Long) value;
		if (ticks % VeiledTicks.seconds(60L) == 0L) return ticks / VeiledTicks.seconds(60L) + "m";
		if (ticks % 20L == 0L) return ticks / 20L + "s";
		return ticks + "t";
	}
	/**
	 * Arrow switch statement, not an expression, so a constant missing from it compiles and
	 * silently sets nothing. Each cast must match the boxed type parse returns for that key.
	 */
	private void assignOverride(GameConfigOverridesBuilder builder, Object value) {
		switch (this) {
			case MORNING_TICKS -> builder.morningTicks = (Long) value;
			case FREE_DAY_TICKS -> builder.freeDayTicks = (Long) value;
			case MEETING_POSITIONING_TICKS -> builder.meetingPositioningTicks = (Long) value;
			case MEETING_TICKS -> builder.meetingTicks = (Long) value;
			case POST_NOMINATION_MINIMUM_TICKS -> builder.postNominationMinimumTicks = (Long) value;
			case NOMINATION_RETURN_TO_SEATS_TICKS -> builder.nominationReturnToSeatsTicks = (Long) value;
			case VOTER_TURN_MIN_TICKS -> builder.voterTurnMinTicks = (Long) value;
			case VOTER_TURN_MAX_TICKS -> builder.voterTurnMaxTicks = (Long) value;
			case VOTER_TURN_STEP_TICKS -> builder.voterTurnStepTicks = (Long) value;
			case RETURN_HOME_TICKS -> builder.returnHomeTicks = (Long) value;
			case NIGHT_MINIMUM_TICKS -> builder.nightMinimumTicks = (Long) value;
			case POSITION_CORRECTION_GRACE_TICKS -> builder.positionCorrectionGraceTicks = (Long) value;
			case CONFIGURED_EXECUTION_SLOTS -> builder.configuredExecutionSlots = (Integer) value;
			case DEAD_YES_VOTE_LIMIT -> builder.deadYesVoteLimit = (Integer) value;
			case GAME_END_TICKS -> builder.gameEndTicks = (Long) value;
			case NOMINATION_DELAY_TICKS -> builder.nominationDelayTicks = (Long) value;
			case EXECUTION_POSITIONING_TICKS -> builder.executionPositioningTicks = (Long) value;
			case EXECUTION_INTERVAL_TICKS -> builder.executionIntervalTicks = (Long) value;
			case TRIGGERED_PROMPT_TIMEOUT_TICKS -> builder.triggeredPromptTimeoutTicks = (Long) value;
			case EVENT_SPLASH_TICKS -> builder.eventSplashTicks = (Long) value;
			case VOTING_POPUP_TICKS -> builder.votingPopupTicks = (Long) value;
			case MAX_NOMINATIONS_BY_PLAYER -> builder.maxNominationsByPlayer = (Integer) value;
			case MAX_NOMINATIONS_OF_PLAYER -> builder.maxNominationsOfPlayer = (Integer) value;
			case MAX_EARLY_END_CALLS_BY_PLAYER -> builder.maxEarlyEndCallsByPlayer = (Integer) value;
			case EARLY_END_VOTE_TICKS -> builder.earlyEndVoteTicks = (Long) value;
			case DEFENDER_VOICE_GAIN -> builder.defenderVoiceGain = (Double) value;
			case LOCATOR_BAR_MODE -> builder.locatorBarMode = (LocatorBarMode) value;
		}
	}
	/**
	 * Display form for ticks. For example, 40 gives 40 / 20 = 2 with no remainder, so "2s (40
	 * ticks)"; 30 leaves a remainder, so just "30 ticks". Other types use toString, and null gives
	 * "".
	 */
	public String format(Object value) {
		if (value == null) return "";
		if (type != SettingType.TICKS) return value.toString();
		long ticks = (Long) value;
		long seconds = ticks / 20L;
		return ticks % 20L == 0L ? seconds + "s (" + ticks + " ticks)" : ticks + " ticks";
	}
	/**
	 * Linear, case-sensitive scan over the id strings, returning the first match; an unknown or
	 * null id throws IllegalArgumentException.
	 */
	public static GameSettingKey require(String id) {
		return Arrays.stream(values()).filter(key -> key.id.equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown game setting: " + id));
	}
}
