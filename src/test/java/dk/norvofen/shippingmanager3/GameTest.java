/*
 * Robolectric tests of Game against a local GameServer started at the app's start_url. Before each
 * test, Game is opened for the stored user 1001, and its WebViewClient and the JavaScript bridge
 * named "Android" are taken from the WebView's shadow. The tests drive those objects and the
 * native controls, then check the last loaded URL, views, toasts and dialogs. Work that Game posts
 * to the main looper is awaited with Host.waitFor. Most bridge tests first call onPageStarted with
 * the start URL, because the bridge answers only while a game page is loaded.
 */
package dk.norvofen.shippingmanager3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import dk.norvofen.shippingmanager3.utils.Statics;

import dmax.dialog.SpotsDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private GameServer server;
    private Game game;
    private WebView webview;
    private WebViewClient client;
    private Game.WebAppInterface bridge;
    private String startUrl;

    @Before
    public void launch() throws Exception {
        // Pausing the choreographer holds frame callbacks, such as the loader's animation, until
        // the clock is advanced, which Host.waitFor does in 16 ms steps.
        ShadowChoreographer.setPaused(true);
        startUrl = RuntimeEnvironment.getApplication().getString(R.string.start_url);
        // The server must be running before setup, because Game's first load and later stats
        // requests go to it.
        server = GameServer.start(startUrl);
        // Stored preferences and the intent extra carry the same id, 1001, so either source Game
        // reads gives the same user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", "1001").putString("EMAIL", "captain@example.com").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra("com.example.myfirstapp.MESSAGE", "1001");
        // setup() runs create, start and resume, so the start page has already been requested when
        // the tests begin.
        game = Robolectric.buildActivity(Game.class, intent).setup().get();
        webview = game.findViewById(R.id.webView);
        client = shadowOf(webview).getWebViewClient();
        // The bridge is fetched under the name Game registered it with, so tests call the same
        // object the page would.
        bridge = (Game.WebAppInterface) shadowOf(webview).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String lastUrl() {
        // This is the last loadUrl call, so injected javascript: URLs count too, not only page
        // loads.
        return shadowOf(webview).getLastLoadedUrl();
    }

    private TextView text(int id) {
        return game.findViewById(id);
    }

    @Test
    public void opensStartPageWithTokenFontAndLoader() {
        // Worked example: the start_url is followed by &uid=1001, &token= and the 64-digit hex
        // SHA-256 of "1001", then &version=1.0; the leading & shows start_url already carries a
        // query.
        assertEquals(startUrl + "&uid=1001&token=" + Statics.getToken("1001") + "&version=1.0", lastUrl());
        // Any typeface other than the default shows that Game set a custom font on the header.
        assertNotEquals(Typeface.DEFAULT, text(R.id.headerAccount).getTypeface());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpotsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuOpensAndItsEntryLoadsThePageAndClosesIt() {
        View mainMenu = game.findViewById(R.id.mainMenu);
        game.findViewById(R.id.menuBtn).performClick();
        assertEquals(View.VISIBLE, mainMenu.getVisibility());

        game.findViewById(R.id.menuBtnBunker).performClick();
        // The menu entry loads no new page; it runs Ajax('bunker.php','main') inside the current
        // one.
        assertEquals("javascript:(function() { Ajax('bunker.php','main'); })()", lastUrl());
        // GONE rather than INVISIBLE means the closed menu takes no layout space.
        assertEquals(View.GONE, mainMenu.getVisibility());
    }

    @Test
    public void pageLoadShowsAndDismissesLoaderAndFacebookLogsOut() {
        // The client is called directly, as the WebView would call it, so the loader and the
        // trusted-page state follow this call.
        client.onPageStarted(webview, startUrl, null);
        SpotsDialog dialog = (SpotsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String loader = ((TextView) dialog.findViewById(R.id.title)).getText().toString();
        // The loader title is not fixed, so any of the four loader strings passes.
        assertTrue(loader, Arrays.asList(game.getResources().getString(R.string.loader_string_1), game.getResources().getString(R.string.loader_string_2),
                game.getResources().getString(R.string.loader_string_3), game.getResources().getString(R.string.loader_string_4)).contains(loader));

        client.onPageFinished(webview, startUrl);
        assertFalse(dialog.isShowing());
        // After the loader closes, the page body is faded in over 200 ms by injected script.
        assertEquals("javascript:(function() { $(\"body\").fadeIn(200); })()", lastUrl());

        // Worked example: a redirect to facebook.com/login is turned into a load of logout_url
        // plus the unintentional-redirection toast.
        client.shouldOverrideUrlLoading(webview, "https://www.facebook.com/login");
        assertEquals(game.getString(R.string.logout_url), lastUrl());
        assertEquals(game.getString(R.string.unintentional_facebook_redirection), ShadowToast.getTextOfLatestToast());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary between calls; the other fields are fixed
        // placeholders.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void onlyAFailedPageIsReplacedByTheErrorPage() {
        client.onPageStarted(webview, startUrl, null);
        // A failed image, not the main frame, is ignored even with a null error: there is no toast
        // and no error page.
        client.onReceivedError(webview, request("http://127.0.0.1:8403/sm3/img/ship.png", false), null);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(webview).getLastLoadData());

        // A main-frame failure with ERROR_CONNECT gets the internet toast and an error page put in
        // through loadData.
        client.onReceivedError(webview, request(startUrl, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(game.getString(R.string.error_internet_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webview).getLastLoadData().data.contains(game.getString(R.string.error_internet)));
    }

    @Test
    public void bridgeScrollsThePageToTheTopOnTheMainThread() throws Exception {
        client.onPageStarted(webview, startUrl, null);
        webview.scrollTo(0, 300);
        Thread[] scrolledOn = new Thread[1];
        webview.setOnScrollChangeListener((view, x, y, oldX, oldY) -> scrolledOn[0] = Thread.currentThread());
        // Bridge methods are called from a thread other than the main one, as a WebView does, so
        // Game must post the scroll to the main thread.
        Thread bridgeThread = new Thread(bridge::webviewScroll);
        bridgeThread.start();
        bridgeThread.join();
        // The posted scroll runs only while waitFor advances the main looper; the listener then
        // records which thread ran it.
        assertTrue(Host.waitFor(10000, () -> webview.getScrollY() == 0));
        assertEquals(Looper.getMainLooper().getThread(), scrolledOn[0]);
    }

    @Test
    public void bridgeAnswersGamePagesOnly() {
        // With a page of another origin loaded, every bridge call below must leave the screen
        // untouched.
        client.onPageStarted(webview, "https://other.example/page", null);
        bridge.setAccount(5);
        bridge.androidAlert("Ignored", "e");
        bridge.hideMenu();
        // "$ 0" is the header's state before any accepted setAccount call, so the 5 was not
        // applied.
        assertEquals("$ 0", text(R.id.headerAccount).getText().toString());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, game.findViewById(R.id.footerMenu).getVisibility());

        client.onPageStarted(webview, startUrl, null);
        bridge.setAccount(1234567);
        // Worked example: 1234567 is grouped by thousands with a "$ " prefix, giving "$
        // 1,234,567".
        assertEquals("$ 1,234,567", text(R.id.headerAccount).getText().toString());
        bridge.androidAlert("Route opened", "s");
        // Type "s" shows Game's custom toast layout, so its text is read from custom_toast_text,
        // not from the toast's plain text.
        assertEquals("Route opened", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString());
        bridge.hideMenu();
        assertEquals(View.GONE, game.findViewById(R.id.footerMenu).getVisibility());
        // hideMenu hides both the footer menu and the header.
        assertEquals(View.GONE, game.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void legalDocsOpenAndTheirCloseControlRemovesThem() throws Exception {
        client.onPageStarted(webview, startUrl, null);
        ViewGroup container = game.findViewById(R.id.fragment_container);
        bridge.legalDocs();
        // The fragment is added in a transaction that runs on the main looper, so the container is
        // polled instead of checked at once.
        assertTrue(Host.waitFor(10000, () -> container.getChildCount() == 1));
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LegalFragment);

        game.findViewById(R.id.legal_close).performClick();
        assertTrue(Host.waitFor(10000, () -> container.getChildCount() == 0));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        game.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.exit_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button only dismisses the dialog; the activity must still be running
        // afterwards.
        assertTrue(Host.waitFor(10000, () -> !ask.isShowing()));
        assertFalse(game.isFinishing());

        game.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(10000, game::isFinishing));
    }

    @Test
    public void statsPanelShowsThePlayersValuesAndLoadingAgainWhenClosed() throws Exception {
        game.findViewById(R.id.userStatsBtn).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.userStats).getVisibility());
        // The stats arrive asynchronously from the server; the expected values are those it holds
        // for user 1001.
        assertTrue(Host.waitFor(10000, () -> text(R.id.statCompanyText).getText().toString().equals("North Sea Lines")));
        // Each field uses its own format: share as "$ 1,250,000", bunker with " t" and points with
        // grouping alone.
        assertEquals("$ 1,250,000", text(R.id.statShareText).getText().toString());
        assertEquals("3,400 t", text(R.id.statBunkerText).getText().toString());
        assertEquals("12,345", text(R.id.statPointsText).getText().toString());

        game.findViewById(R.id.main_view_wrapper).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.userStats).getVisibility());
        // Closing the panel puts the loading text back into the fields, so stale values are not
        // shown when it reopens.
        assertTrue(Host.waitFor(10000, () -> text(R.id.statShareText).getText().toString().equals(game.getString(R.string.loading))));
    }

    @Test
    public void statsPanelKeepsLoadingWhenTheServerRefusesTheToken() throws Exception {
        // A token made from "1002" does not match uid 1001, so the server refuses the request.
        game.TOKEN = Statics.getToken("1002");
        game.findViewById(R.id.userStatsBtn).performClick();
        // waitFor returning false means the text was still the loading string after two seconds,
        // so nothing was filled in.
        assertFalse(Host.waitFor(2000, () -> !text(R.id.statShareText).getText().toString().equals(game.getString(R.string.loading))));
    }

    @Test
    public void logoutClearsThePreferencesAndReturnsToLogin() {
        client.onPageStarted(webview, startUrl, null);
        bridge.logout();
        // Logout clears every preference, not just USER_ID, so MainActivity will show its form
        // next time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }
}
