/*
 * Whether a finding holds for every roster or only some.
 */
package net.dornerex.veiled.game.role.synergy;

public enum SynergyCertainty {
	GUARANTEED,
	POSSIBLE
}
