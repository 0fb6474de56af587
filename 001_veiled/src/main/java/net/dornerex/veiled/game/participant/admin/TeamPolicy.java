package net.dornerex.veiled.game.participant.admin;

/** How the effective team is chosen when an administrator changes a role. */
public enum TeamPolicy { ROLE_DEFAULT, KEEP_EFFECTIVE }
