/*
 * Carries what the page needs to settle an order: the token for consuming, the signed receipt with
 * its signature, and the order JSON. The constructor is package-private, so only the iab package
 * builds these.
 */
package com.quarolia.msheur.helper.iab;

/**
 * One in-app purchase. Its fields are plain, so that Gson can hand it to the page and back.
 */
public class Purchase {
    String sku;
    /**
     * The token is empty in the purchase finishPurchase builds for a failed flow, and consumeAsync
     * refuses such a purchase.
     */
    String token;
    /** the developer payload: the order JSON that was handed to launchPurchaseFlow */
    String originalJson;
    /** the purchase data as the billing service signed it */
    String receipt;
    String signature;

    Purchase(String sku, String token, String originalJson, String receipt, String signature) {
        this.sku = sku;
        this.token = token;
        this.originalJson = originalJson;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + "): " + receipt;
    }
}
