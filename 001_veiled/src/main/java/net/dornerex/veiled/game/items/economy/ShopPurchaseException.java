/*
 * Unchecked shop failure that carries a ShopFailureCode and uses the code's name as its message.
 */
package net.dornerex.veiled.game.items.economy;

public final class ShopPurchaseException extends RuntimeException {
    private final ShopFailureCode code;

    public ShopPurchaseException(ShopFailureCode code) {
        super(code.name());
        this.code = code;
    }

    public ShopFailureCode code() {
        return code;
    }
}
