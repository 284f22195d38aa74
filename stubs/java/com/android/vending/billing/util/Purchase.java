package com.android.vending.billing.util;

/** Part of the billing stand-in (see IabHelper): one paid purchase. */
public class Purchase {
    private final String sku;
    private final String token;
    private final String orderId;

    /**
     * Takes fields directly; the sample class parses purchase JSON.
     */
    Purchase(String sku, String token, String orderId) {
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }
}
