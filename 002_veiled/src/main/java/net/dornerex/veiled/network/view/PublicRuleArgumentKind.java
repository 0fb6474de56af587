/*
 * Tells how a PublicRuleArgumentView's string value is to be read.
 */
package net.dornerex.veiled.network.view;

public enum PublicRuleArgumentKind { NUMBER, ROLE, TRANSLATION }
