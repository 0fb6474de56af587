/*
 * Names the two shop actions reported back in ShopOrderResultPayload.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

public enum ShopAction { PURCHASE, CANCEL }
