/*
 * Answers every billing call in-process from a static product table and a static map of owned
 * purchases, posting each answer to the main looper unless disposed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app store's billing, which can't be had here. Setup succeeds; the inventory
 * holds the products listed in products.tsv beside this file (sku, title, price, description)
 * and the purchases not yet consumed. It answers unpaid: a purchase flow fails unless a test's
 * own call to setPaying(true) has set it to pay. Answers arrive on the main thread, as the
 * store's do.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static boolean paying;
    private static int orders;
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static final Map<String, SkuDetails> products = readProducts();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * Both arguments are ignored in this stub, unlike the billing helper it imitates, which keeps
     * the context and the key used to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For a test's own call only: whether purchase flows are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (SkuDetails details : products.values()) {
            if (moreSkus == null || moreSkus.contains(details.getSku())) {
                inventory.details.put(details.getSku(), details);
            }
        }
        synchronized (owned) {
            inventory.purchases.putAll(owned);
        }
        answer(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        Purchase purchase = null;
        if (!products.containsKey(sku)) {
            result = new IabResult(IabResult.ITEM_UNAVAILABLE, "Item unavailable: " + sku);
        } else if (!paying) {
            result = new IabResult(IabResult.USER_CANCELED, "User canceled.");
        } else {
            synchronized (owned) {
                purchase = new Purchase(sku, UUID.randomUUID().toString(), "ORDER-" + (++orders));
                owned.put(sku, purchase);
            }
            result = new IabResult(IabResult.OK, "Success");
        }
        final Purchase bought = purchase;
        answer(() -> listener.onIabPurchaseFinished(result, bought));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed;
        synchronized (owned) {
            consumed = owned.remove(purchase.getSku(), purchase);
        }
        answer(() -> listener.onConsumeFinished(purchase, consumed
                ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku())));
    }

    /** The stand-in opens no store screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This stub always returns false; the billing helper it imitates returns true for a result
        // carrying its purchase request code, after handling it.
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(final Runnable callback) {
        handler.post(() -> {
            if (!disposed) {
                callback.run();
            }
        });
    }

    private static Map<String, SkuDetails> readProducts() {
        Map<String, SkuDetails> products = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                IabHelper.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length == 4 && !line.startsWith("#")) {
                    products.put(f[0], new SkuDetails(f[0], f[1], f[2], f[3]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("products.tsv", e);
        }
        return products;
    }
}
