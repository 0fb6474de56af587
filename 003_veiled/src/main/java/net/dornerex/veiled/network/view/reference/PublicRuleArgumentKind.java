/*
 * Tags an argument's string value as a number, role id or translation key.
 */
package net.dornerex.veiled.network.view.reference;

public enum PublicRuleArgumentKind{NUMBER,ROLE,TRANSLATION}
