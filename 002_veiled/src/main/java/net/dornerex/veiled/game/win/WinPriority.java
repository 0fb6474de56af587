package net.dornerex.veiled.game.win;

/** Ordered declarative priority values. Claims with higher values take precedence. */
public enum WinPriority {
	/**
	 * Only the relative order of these values matters to WinConditionEvaluator.
	 */
	STANDARD(100),
	ROLE_OVERRIDE(200),
	HIGHEST_PRECEDENCE(300);

	private final int value;

	WinPriority(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
