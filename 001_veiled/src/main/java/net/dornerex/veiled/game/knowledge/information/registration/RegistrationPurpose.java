/*
 * Why a registration is being asked for; overrides apply per purpose.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

public enum RegistrationPurpose { INFORMATION, ABILITY_RULE, PUBLIC_INFORMATION, WIN_EVALUATION }
