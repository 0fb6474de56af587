/*
 * The kinds of action a button triggers, chosen by ActionButtonGroup.
 */
package net.dornerex.veiled.client.screen.inventory;

enum ActionButtonOperation {
	USE,
	CONFIRM,
	PASS,
	CHARGE,
	CLEAR
}
