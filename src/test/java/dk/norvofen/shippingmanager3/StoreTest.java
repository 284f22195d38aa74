/*
 * Tests the store screen, Increase, as Game opens it. Before each test, Game starts for user 1001,
 * its increase button opens Increase for a result, and the product list is awaited until it fills.
 * Purchases go through IabHelper from the stubs, which refuses to pay until setPaying(true). A
 * separate inventory query checks whether a purchase is still owned. In one test the store's
 * result is fed back into Game to check the account.
 */
package dk.norvofen.shippingmanager3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private GameServer server;
    private Game game;
    private Increase store;
    private ListView list;

    @Before
    public void openStore() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.start_url));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("USER_ID", "1001").commit();
        // Game gets no intent extras here; the user id comes only from the stored preference.
        game = Robolectric.buildActivity(Game.class).setup().get();
        game.findViewById(R.id.menuBtnIncrease).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        // Request code 1 is the code Game uses for the store; the test fails early if that
        // changes.
        assertEquals(1, opened.requestCode);
        store = Robolectric.buildActivity(Increase.class, opened.intent).setup().get();
        list = store.findViewById(R.id.product_list);
        // Worked example: products.tsv lists four products, and the list fills only after the
        // billing answers posted to the main looper have run.
        assertTrue(Host.waitFor(10000, () -> list.getAdapter().getCount() == 4));
    }

    @After
    public void stopServer() {
        // paying is a static flag, so it is reset here, or a paying test would leave later tests
        // paid.
        IabHelper.setPaying(false);
        server.stop();
    }

    /** Row i as the list shows it. */
    private View row(int i) {
        // Passing a null convertView makes the adapter build a fresh row from its data.
        return list.getAdapter().getView(i, null, list);
    }

    private Inventory inventory() throws Exception {
        Inventory[] inventory = new Inventory[1];
        // The inventory is read through a separate helper, so it shows what the store left owned,
        // not what the store itself cached.
        new IabHelper(store, "").queryInventoryAsync(true, null, (result, inv) -> inventory[0] = inv);
        // If the answer never arrives within ten seconds, this returns null, and the caller's
        // getPurchase throws.
        Host.waitFor(10000, () -> inventory[0] != null);
        return inventory[0];
    }

    @Test
    public void listsTheStoresProductsInRows() {
        View row = row(0);
        // These texts and the price are the first product's values as the row formats them.
        assertEquals("A stack of dollars", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
        assertEquals("$ 5,000,000 for your company account", ((TextView) row.findViewById(R.id.product_description)).getText().toString());
        assertEquals("$0.99", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
    }

    @Test
    public void paidPurchaseIsReportedConsumedAndCountsGamesAccountUp() throws Exception {
        IabHelper.setPaying(true);
        row(1).findViewById(R.id.product_buy_button).performClick();
        assertTrue(Host.waitFor(10000, store::isFinishing));
        // A successful purchase must be consumed after reporting, so am2 is no longer owned.
        assertNull(inventory().getPurchase("am2"));

        // The store's result code and data are handed to Game as if Increase had returned, so Game
        // updates its account.
        shadowOf(game).receiveResult(new Intent(game, Increase.class), shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        TextView account = game.findViewById(R.id.headerAccount);
        // The header must end at $ 10,000,000 once Game has handled the returned result.
        assertTrue(Host.waitFor(10000, () -> account.getText().toString().equals("$ 10,000,000")));
    }

    @Test
    public void unpaidPurchaseFreesTheLockAndBuysNothing() throws Exception {
        row(0).findViewById(R.id.product_buy_button).performClick();
        // The ignored one-second wait gives the refused purchase time to finish the store if it
        // wrongly would.
        Host.waitFor(1000, store::isFinishing);
        assertFalse(store.isFinishing());
        assertNull(inventory().getPurchase("am1"));

        IabHelper.setPaying(true);
        // A second click still starts a purchase, which shows the failed first one did not leave
        // the button blocked.
        row(0).findViewById(R.id.product_buy_button).performClick();
        assertTrue(Host.waitFor(10000, store::isFinishing));
    }

    @Test
    public void refusedReportConsumesAndOffersARetry() throws Exception {
        // The store reads USER_ID from preferences when it reports, so an unknown id, 9999, makes
        // the server refuse the report.
        PreferenceManager.getDefaultSharedPreferences(store).edit().putString("USER_ID", "9999").commit();
        IabHelper.setPaying(true);
        row(0).findViewById(R.id.product_buy_button).performClick();
        String asks = store.getString(R.string.purchase_retry_title);
        assertTrue(Host.waitFor(10000, () -> asks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(store.isFinishing());
        // The purchase is already consumed when the report is refused, so the retry must report
        // again without buying again.
        assertNull(inventory().getPurchase("am1"));

        // Restoring the real user before the retry lets the second report succeed, ending with
        // RESULT_OK.
        PreferenceManager.getDefaultSharedPreferences(store).edit().putString("USER_ID", "1001").commit();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(10000, store::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void backClosesTheStore() {
        store.findViewById(R.id.products_back_button).performClick();
        assertTrue(store.isFinishing());
    }
}
