package com.telvotec.wallet.api;

/**
 * The EidNoPackage Exception Class
 */
public final class EidNoPackageException extends Exception {
    /**
     * construction
     *
     * @param message message
     */
    public EidNoPackageException(String message) {
        // Thrown by initService when no service answers the wallet's bind intent.
        super(message);
    }
}
