package com.android.vending.billing.util;

/** Part of the billing stand-in (see IabHelper): the outcome of a billing call. */
public class IabResult {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    /**
     * Unlike the sample class, keeps the message as given, without adding a response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
