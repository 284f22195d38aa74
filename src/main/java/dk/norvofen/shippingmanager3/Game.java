/*
 * Hosts the game's web pages in a full-screen WebView and surrounds them with native controls: a
 * header that shows the account balance, a main menu that slides up, a user stats panel that
 * slides down, and footer buttons. Most native clicks navigate by running the page's own
 * JavaScript Ajax function. The page calls back through the object exposed as "Android" to change
 * the balance, show toasts, hide or show the native controls, open the increase screen or log out.
 * Client records each page URL as loading starts. Every bridge method compares that URL's host
 * with the start URL's host before it acts. The isMenuOpen and isStatsOpen flags keep the menu and
 * the stats panel from being open at the same time.
 */
package dk.norvofen.shippingmanager3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dk.norvofen.shippingmanager3.utils.Statics;
import dk.norvofen.shippingmanager3.utils.ValueFormatter;

import dmax.dialog.SpotsDialog;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.util.Random;

public class Game extends FragmentActivity {
    /**
     * Intent extra key under which the Increase activity returns the amount to add to the balance.
     * onActivityResult reads it.
     */
    public final static String EXTRA_MESSAGE_2 = "increase_action";

    /**
     * Comes from the launching intent, or from the stored USER_ID preference when the intent has
     * none. It is sent in the start URL and in the stats request.
     */
    public String USERID;
    /**
     * Derived from USERID by Statics.getToken in onCreate and sent with USERID wherever USERID is
     * sent.
     */
    public String TOKEN;

    private Client webViewClient;
    private WebView webview;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while the bridge methods read it
     * through isGamePage on the thread the WebView uses for JavaScript calls.
     */
    private volatile String pageUrl;
    /**
     * 1 while the main menu is open and 0 while it is closed. Only toggleMenu sets it.
     */
    private int isMenuOpen = 0;
    /**
     * 1 while the user stats panel is shown and 0 otherwise. Only userStats sets it, and
     * hideUserStats and toggleMenu check it before they close the panel.
     */
    private int isStatsOpen = 0;
    private AlertDialog progressDialog;
    private TextView headerAccount;
    /**
     * Animation state for the header balance, shared by updateAccount, setMinusAccount and their
     * counting threads. The counter is the value being shown, the total is the target and the step
     * is the change per tick.
     */
    private int headerAccountCounter;
    private int headerAccountTotal;
    private int headerAccountStep;
    private RelativeLayout mainViewWrapper;
    private ImageView menuBtn;
    private ImageView menuBtnDashboard;
    private ImageView menuBtnBank;
    private ImageView menuBtnMail;
    private ImageView menuBtnBoard;
    private ImageView menuDepartures;
    private ImageView menuStaff;
    private ImageView menuBunker;
    private ImageView menuRoutes;
    private ImageView menuMarket;
    private ImageView menuVessels;
    private ImageView menuIncrease;
    private ImageView menuUserStats;
    private Button menuLogout;
    private Button btnProfile;
    private TextView statCompanyText, statShareText, statBunkerText, statPointsText, profileText, highscoreText, logoutText;
    private RelativeLayout gameHeader;
    private RelativeLayout footerMenu;
    private ImageView headerBonus;

    // Shared click handler for header, footer and menu buttons
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnHighscore:
                    // Ajax asks the page to load highscore.php into its element with id "main", so
                    // the WebView does not load a new URL.
                    Ajax("highscore.php", "main");
                    hideUserStats();
                    break;
                case R.id.btnLogout:
                    // Loads the logout page in the WebView. Unlike doLogout, this branch does not
                    // clear the stored preferences.
                    webview.loadUrl(getResources().getString(R.string.logout_url));
                    break;
                case R.id.btnProfile:
                    Ajax("profile.php", "main");
                    hideUserStats();
                    break;
                case R.id.header_bonus:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("increase_bonus.php", "main");
                    break;
                case R.id.main_view_wrapper:
                    hideUserStats();
                    break;
                case R.id.menuBtn:
                    buttonEffect(v.getId());
                    hideUserStats();
                    // Passing 0 makes toggleMenu choose open or close from the menu's current
                    // visibility.
                    toggleMenu(0);
                    break;
                case R.id.menuBtnBunker:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("bunker.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menuBtnDepartures:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("departures.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menuBtnIncrease:
                    buttonEffect(v.getId());
                    hideUserStats();
                    // Opens the Increase activity. The amount it returns is added to the balance
                    // in onActivityResult.
                    launchIncrease();
                    toggleMenu(2);
                    break;
                case R.id.menuBtnMarket:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("market.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menuBtnRoutes:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("routes.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menuBtnStaff:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("staff.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menuBtnVessels:
                    buttonEffect(v.getId());
                    hideUserStats();
                    Ajax("vessels.php", "main");
                    toggleMenu(2);
                    break;
                case R.id.menu_btn_bank:
                    buttonEffect(v.getId());
                    hideUserStats();
                    noMenu();
                    Ajax("bank.php", "main");
                    break;
                case R.id.menu_btn_board:
                    buttonEffect(v.getId());
                    hideUserStats();
                    noMenu();
                    Ajax("board.php", "main");
                    break;
                case R.id.menu_btn_dashboard:
                    buttonEffect(v.getId());
                    hideUserStats();
                    noMenu();
                    // Reloads the bare start URL, without the uid, token and version parameters
                    // that onCreate appends.
                    webview.loadUrl(getResources().getString(R.string.start_url));
                    break;
                case R.id.menu_btn_mail:
                    buttonEffect(v.getId());
                    hideUserStats();
                    noMenu();
                    Ajax("mail.php", "main");
                    break;
                case R.id.userStatsBtn:
                    buttonEffect(v.getId());
                    // Calls userStats directly rather than hideUserStats, so this button toggles
                    // the panel both ways.
                    userStats();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Code to hide status bar programmatically
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Crashlytics
        Fabric.with(this, new Crashlytics());

        // Set view
        setContentView(R.layout.activity_game);
        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods of WebAppInterface to page scripts as
        // window.Android. The WebView runs these methods on its own background thread, not on the
        // UI thread.
        webview.addJavascriptInterface(new WebAppInterface(), "Android");




        // Set custom font
        TextView myTextView = (TextView) findViewById(R.id.headerAccount);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/airstrike.ttf");
        myTextView.setTypeface(typeface);


        // Get intent userid
        Intent intent = getIntent();
        // Same extra key that launchIncrease uses. The value may be null when the launching intent
        // did not set it.
        USERID = intent.getStringExtra("com.example.myfirstapp.MESSAGE");

        // Get userid from memmory
        if (TextUtils.isEmpty(USERID)) {
            // Falls back to the stored USER_ID. This returns null if nothing was saved, for
            // example after doLogout has cleared the preferences.
            USERID = getUserid();
        }

        // Generate token
        TOKEN = Statics.getToken(USERID);



        if (webViewClient == null) {
            webViewClient = new Client();
        }


        // Progress
        try {
            // Shows the loading dialog before the first page starts loading. If anything here
            // throws, the exception is reported and startup continues. Client checks
            // progressDialog for null before it uses it.
            progressDialog = new SpotsDialog(this, R.style.Custom);
            progressDialog.show();
            // The dialog's message view is looked up by R.id.title. Client reuses that id to
            // change the message on each page load.
            TextView dialogMessage = (TextView) progressDialog.findViewById(R.id.title);


            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/airstrike.ttf");
            dialogMessage.setTypeface(face);




        } catch (Exception ex) {
            FirebaseCrash.logcat(Log.ERROR, "EXCEPTION", "Progressdialog");
            FirebaseCrash.report(ex);

        }

        // The client is attached before the first loadUrl so that onPageStarted records pageUrl
        // for the first page. Without it, isGamePage would return false and the page's bridge
        // calls would be ignored.
        webview.setWebViewClient(webViewClient);
        webview.setScrollbarFadingEnabled(true);

        // Version
        String version = "null";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        // Load
        webview.loadUrl(getResources().getString(R.string.start_url) + "&uid=" + USERID + "&token=" + TOKEN + "&version=" + version);




        CookieManager cookieManager = CookieManager.getInstance();

        // Before Lollipop, CookieSyncManager has to be created before cookies are used. From
        // Lollipop on, a WebView refuses third-party cookies unless they are enabled, as done
        // here. The else-if test is simply the opposite of the first test.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance( this) ;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }

        cookieManager.setAcceptCookie(true);

        gameHeader = (RelativeLayout) findViewById(R.id.header);
        footerMenu = (RelativeLayout) findViewById(R.id.footerMenu);
        mainViewWrapper = (RelativeLayout) findViewById(R.id.main_view_wrapper);

        // Taps on the wrapper around the web content close the stats panel, because of the
        // main_view_wrapper branch in the listener.
        mainViewWrapper.setOnClickListener(listener);
        menuBtnDashboard = (ImageView) findViewById(R.id.menu_btn_dashboard);
        menuBtnDashboard.setOnClickListener(listener);
        menuBtnBank = (ImageView) findViewById(R.id.menu_btn_bank);
        menuBtnBank.setOnClickListener(listener);
        menuBtnMail = (ImageView) findViewById(R.id.menu_btn_mail);
        menuBtnMail.setOnClickListener(listener);
        menuBtnBoard = (ImageView) findViewById(R.id.menu_btn_board);
        menuBtnBoard.setOnClickListener(listener);
        menuUserStats = (ImageView) findViewById(R.id.userStatsBtn);
        menuUserStats.setOnClickListener(listener);
        menuLogout = (Button) findViewById(R.id.btnLogout);
        menuLogout.setOnClickListener(listener);
        menuBtn = (ImageView) findViewById(R.id.menuBtn);
        menuBtn.setOnClickListener(listener);
        menuDepartures = (ImageView) findViewById(R.id.menuBtnDepartures);
        menuDepartures.setOnClickListener(listener);
        menuStaff = (ImageView) findViewById(R.id.menuBtnStaff);
        menuStaff.setOnClickListener(listener);
        menuBunker = (ImageView) findViewById(R.id.menuBtnBunker);
        menuBunker.setOnClickListener(listener);
        menuRoutes = (ImageView) findViewById(R.id.menuBtnRoutes);
        menuRoutes.setOnClickListener(listener);
        menuMarket = (ImageView) findViewById(R.id.menuBtnMarket);
        menuMarket.setOnClickListener(listener);
        menuVessels = (ImageView) findViewById(R.id.menuBtnVessels);
        menuVessels.setOnClickListener(listener);
        menuIncrease = (ImageView) findViewById(R.id.menuBtnIncrease);
        menuIncrease.setOnClickListener(listener);
        headerBonus = (ImageView) findViewById(R.id.header_bonus);
        headerBonus.setOnClickListener(listener);
        btnProfile = (Button) findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(listener);


        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/airstrike.ttf");
        statCompanyText=(TextView)findViewById(R.id.statCompanyText);
        statShareText=(TextView)findViewById(R.id.statShareText);
        statBunkerText=(TextView)findViewById(R.id.statBunkerText);
        statPointsText=(TextView)findViewById(R.id.statPointsText);
        // The profile, highscore and logout buttons are fetched again as TextView, the parent
        // class of Button, so that they can take the custom font.
        profileText=(TextView)findViewById(R.id.btnProfile);
        highscoreText=(TextView)findViewById(R.id.btnHighscore);
        logoutText=(TextView)findViewById(R.id.btnLogout);
        // Only the highscore button gets its listener here. The profile and logout buttons were
        // wired above.
        highscoreText.setOnClickListener(listener);


        statCompanyText.setTypeface(myCustomFont);
        statShareText.setTypeface(myCustomFont);
        statBunkerText.setTypeface(myCustomFont);
        statPointsText.setTypeface(myCustomFont);
        profileText.setTypeface(myCustomFont);
        highscoreText.setTypeface(myCustomFont);
        logoutText.setTypeface(myCustomFont);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps a shown dialog from outliving its activity's window.
        // The field is cleared so that later Client callbacks skip the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



    /**
     * Looks up the view by id and casts it to ImageView, so it must only be given ids of
     * ImageViews. Every caller in the listener passes one. A Button id would throw
     * ClassCastException.
     */
    public void buttonEffect(int buttonID){
        ImageView img = (ImageView)findViewById(buttonID);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        img.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches launchIncrease. If the extra is missing, the default 0 reaches
        // updateAccount, whose loop then ends at once because the counter already equals the
        // target.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            updateAccount(data.getIntExtra(EXTRA_MESSAGE_2, 0));
        }
    }

    public void launchIncrease() {

        // Sends a fixed string under the same extra key that Game itself reads for the user id.
        // The result comes back with request code 1.
        Intent intent = new Intent(this, Increase.class);
        String message = "test123";
        intent.putExtra("com.example.myfirstapp.MESSAGE", message);
        startActivityForResult(intent, 1);
    }

    public String loaderString() {
        String res;
        Random r = new Random();

        // nextInt(4) returns 0 to 3. Values 1 to 3 pick strings 1 to 3 and 0 falls through to
        // string 4, so each message has a one-in-four chance.
        int random = r.nextInt(4);

        if (random == 1) {
            res = getResources().getString(R.string.loader_string_1);
        } else if (random == 2) {
            res = getResources().getString(R.string.loader_string_2);
        } else if (random == 3) {
            res = getResources().getString(R.string.loader_string_3);
        } else {
            res = getResources().getString(R.string.loader_string_4);
        }

        return res;
    }

    /**
     * Resets the menu icon and hides the menu without animation. Unlike toggleMenu, it changes
     * neither isMenuOpen nor the WebView's touch listener.
     */
    public void noMenu() {
        menuBtn.setImageResource(R.drawable.menu_btn);
        findViewById(R.id.mainMenu).setVisibility(View.GONE);
    }


    /**
     * Compares the host of the page being loaded with the host of start_url, ignoring case. It
     * returns false before any page has started, when start_url has no host, or on a page from any
     * other host, for example a data URL, which has no host.
     */
    private boolean isGamePage() {
        String current = pageUrl;
        if (current == null) {
            return false;
        }
        String gameHost = Uri.parse(getResources().getString(R.string.start_url)).getHost();
        return gameHost != null && gameHost.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /**
     * Methods the page can call as window.Android.name(). Each one returns at once unless
     * isGamePage holds. Those that touch views directly go through runOnUiThread, because the
     * WebView calls them on its own thread.
     */
    public class WebAppInterface {

        @JavascriptInterface
        public void webviewScroll() {
            if (!isGamePage()) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    webview.scrollTo(0, 0);
                }
            });
        }


        @JavascriptInterface
        public void webTest() {
            if (!isGamePage()) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Passing 1 forces the menu open regardless of its current state.
                    toggleMenu(1);
                }
            });
        }

        @JavascriptInterface
        public void menuIntro() {
            if (!isGamePage()) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    // introMenu only swaps the menu button's image. The next toggleMenu animation
                    // puts the normal image back.
                    introMenu();
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            if (!isGamePage()) return;
            // Clears every stored preference and returns to MainActivity.
            doLogout();
        }

        @JavascriptInterface
        public void plusAccount(int value) {
            if (!isGamePage()) return;
            // Animates the header balance upward by value.
            updateAccount(value);
        }

        @JavascriptInterface
        public void minusAccount(int value) {
            if (!isGamePage()) return;
            // Animates the header balance downward by value.
            setMinusAccount(value);
        }

        @JavascriptInterface
        public void legalDocs() {
            if (!isGamePage()) return;
            openLegal();
        }

        @JavascriptInterface
        public void setAccount(long value) {
            if (!isGamePage()) return;
            // Takes a long, unlike the int deltas above, and sets the header at once without
            // counting.
            setFullAccount(value);
        }

        @JavascriptInterface
        public void androidAlert(String msg, String type) {
            if (!isGamePage()) return;
            // The type "s" selects the success layout and "w" the warning layout. Any other value
            // selects the error layout.
            customToast(msg, type);
        }

        @JavascriptInterface
        public void openIncrease() {
            if (!isGamePage()) return;
            launchIncrease();
        }

        @JavascriptInterface
        public void hideMenu() {
            if (!isGamePage()) return;
            hideAllMenus();
        }

        @JavascriptInterface
        public void showMenu() {
            if (!isGamePage()) return;
            showAllMenus();
        }
    }

    /**
     * Closes the stats panel only when it is open, by reusing the userStats toggle.
     */
    public void hideUserStats() {
        if ( isStatsOpen == 1 )
            userStats();
    }

    /**
     * Toggles the stats panel. Opening it requests fresh figures through getJson and closes the
     * main menu. Closing it puts the "loading" text back after the animation, so the next open
     * shows placeholders until the response arrives.
     */
    public void userStats() {
        final ViewGroup userStats = ((ViewGroup) findViewById(R.id.userStats));
        menuUserStats = (ImageView) findViewById(R.id.userStatsBtn);

        if ( isStatsOpen == 0) {

            // The request runs in the background. The fields are filled in when it completes,
            // which may be after the panel has finished sliding down.
            getJson();

            // isStatsOpen is still 0 here, because it is set only after this call. That matters:
            // toggleMenu closes the stats panel when the flag is 1, and would otherwise undo this
            // open.
            if (isMenuOpen == 1) {
                toggleMenu(2);
            }

            menuUserStats.setImageResource(R.drawable.stat_close);
            Animation statsDown = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.user_stats_down);

            userStats.startAnimation(statsDown);
            userStats.setVisibility(View.VISIBLE);
            statsDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            // Set only after the menu has been closed, for the reason given above.
            isStatsOpen = 1;
        } else {

            menuUserStats.setImageResource(R.drawable.header_user);
            Animation statsUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.user_stats_up);

            userStats.startAnimation(statsUp);
            userStats.setVisibility(View.GONE);
            statsUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The company text is not reset. It keeps its last value until getJson
                    // replaces it.
                    setStatLoading();
                }
            });

            isStatsOpen = 0;
        }
    }

    public void setStatLoading() {
        TextView statShare = (TextView)findViewById(R.id.statShareText);
        statShare.setText(getResources().getString(R.string.loading));

        TextView statFuel = (TextView)findViewById(R.id.statBunkerText);
        statFuel.setText(getResources().getString(R.string.loading));

        TextView statPoints = (TextView)findViewById(R.id.statPointsText);
        statPoints.setText(getResources().getString(R.string.loading));
    }

    /**
     * Removes the fragment held in fragment_container, which openLegal fills, and shows a fixed
     * toast.
     */
    public void removeFragment() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        Toast.makeText(getApplicationContext(), "CLSING", Toast.LENGTH_LONG).show();
    }

    /**
     * With 0, toggles according to whether the menu is visible. With 2, closes the menu. With any
     * other value, for example 1, opens it. The stats panel is closed first in every case. While
     * the menu is open, a touch listener swallows all touches on the WebView.
     */
    public void toggleMenu(int val) {

        if ( isStatsOpen == 1 )
            userStats();

        // This local variable hides the field of the same name. It is final so that the animation
        // listeners below can use it.
        final ImageView menuBtn = (ImageView)findViewById(R.id.menuBtn);

        final ViewGroup mainMenu = ((ViewGroup) findViewById(R.id.mainMenu));

        int option = val;
        // For example, toggleMenu(0) while the menu is visible becomes option 2 and closes it.
        // While the menu is hidden it becomes option 1 and opens it.
        if ( val == 0 ) {
            if (mainMenu.getVisibility() == View.VISIBLE) {
                option = 2;
            } else {
                option = 1;
            }
        }

        if ( option == 2 ) {
            isMenuOpen = 0;

            // Returning false hands each touch back to the WebView, which removes the blocking set
            // when the menu opened.
            webview.setOnTouchListener(new View.OnTouchListener(){
                @Override

                public boolean onTouch(View webview, MotionEvent event){
                    return false;
                }
            });

            Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_down);

            mainMenu.startAnimation(bottomDown);
            mainMenu.setVisibility(View.GONE);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The icon changes only when the slide has finished, so it switches in step
                    // with the animation.
                    menuBtn.setImageResource(R.drawable.menu_btn);
                }
            });

        } else {
            isMenuOpen = 1;

            webview.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View webview, MotionEvent event){
                    // Touches are swallowed so that the page behind the open menu cannot be
                    // scrolled or tapped.
                    return true; // Consume the event
                }
            });

            Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_up);

            mainMenu.startAnimation(bottomUp);
            mainMenu.setVisibility(View.VISIBLE);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {

                    menuBtn.setImageResource(R.drawable.menu_close);
                }
            });
        }
    }

    public void showPage(){
        // Fades the page body in over 200 ms with jQuery. The page must define $ for this script
        // to do anything. Client calls it when each page finishes loading.
        webview.loadUrl("javascript:(function() { $(\"body\").fadeIn(200); })()");
    }

    /**
     * Runs the page's own Ajax function through a javascript: URL. For example, Ajax("bank.php",
     * "main") runs Ajax('bank.php','main') in the page. Both arguments are placed inside single
     * quotes without escaping, so they must not contain a quote.
     */
    public void Ajax(String file, String div){
        /*
         * 1st agumet: File name
         * 2nd arugment: Destination id
         * */

        webview.loadUrl("javascript:(function() { Ajax('"+file+"','"+div+"'); })()");
    }

    /**
     * Posts to the UI thread because the bridge calls it from the WebView's thread. It sets the
     * formatted value directly and uses none of the counting fields.
     */
    public void setFullAccount(final long value) {
        runOnUiThread(new Runnable() {
            public void run() {
                headerAccount = (TextView) findViewById(R.id.headerAccount);

                String accountBalance = ValueFormatter.formatAccountValue(value);

                headerAccount.setText(accountBalance);
            }
        });
    }

    /**
     * Reads the whole asset into a buffer sized by available(), then Base64-encodes it so the CSS
     * can sit inside a JavaScript string without escaping. The page decodes it with atob and
     * appends it to head as a style element. If anything fails, only the stack trace is printed.
     */
    private void injectFile(String file) {
        try {
            InputStream inputStream = getAssets().open(file);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            webview.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back button never closes the activity or goes back in the
        // WebView. It asks for confirmation first, and only the positive button finishes.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.exit_title))
                .setMessage(getResources().getString(R.string.exit_msg))
                .setPositiveButton(getResources().getString(R.string.exit_btn_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Game.this.finish();
                    }

                })
                .setNegativeButton(getResources().getString(R.string.exit_btn_no), null)
                .show();
    }

    public void updateAccount(final int value) {
        headerAccount = (TextView) findViewById(R.id.headerAccount);

        // Strips everything except digits and dots from the header text. For example, "1,200"
        // becomes "1200". The remaining text must parse as an int: empty text or a kept dot makes
        // parseInt throw NumberFormatException.
        String account = headerAccount.getText().toString().replaceAll("[^\\d.]", "");
        final int newValue = Integer.parseInt(account) + value;
        // The target is the shown value plus value, and each tick adds about a tenth of value. For
        // example, from 1200 with value 35, the target is 1235 and the step is 3.
        headerAccountCounter = Integer.parseInt(account);
        headerAccountTotal = newValue;
        // Step at least 1 so the counting loop always ends
        headerAccountStep = Math.max(1, value / 10);

        // The counting runs on a separate thread that sleeps 100 ms per tick and posts each value
        // to the view. Ten ticks therefore take about one second. The fields it reads are the same
        // ones setMinusAccount and later calls overwrite.
        Thread thread = new Thread(new Runnable(){
            public void run () {
                while (true) {

                    if (headerAccountCounter < headerAccountTotal) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        headerAccount.post(new Runnable() {
                            @Override
                            public void run() {
                                // The counter can pass the target before the posted task runs. In
                                // the example, the counter goes from 1233 to 1236, which stops the
                                // loop, and this check then shows 1235 rather than 1236.
                                if (headerAccountCounter >= newValue) {
                                    headerAccount.setText(ValueFormatter.formatAccountValue(newValue));
                                } else {
                                    headerAccount.setText(ValueFormatter.formatAccountValue(headerAccountCounter));
                                }
                            }
                        });
                        // The counter is changed after the task is posted, so the posted task may
                        // already see the next value when it runs.
                        headerAccountCounter = headerAccountCounter + headerAccountStep;
                    } else {
                        break;
                    }

                }
            }
        });

        thread.start();
    }

    public void setMinusAccount(final int value) {
        headerAccount = (TextView) findViewById(R.id.headerAccount);

        String account = headerAccount.getText().toString().replaceAll("[^\\d.]", "");
        // Mirrors updateAccount but counts down. For example, from 100 with value 25, the target
        // is 75 and the step is 2. The counter runs 100, 98, …, 76, 74, and the clamp below shows
        // 75.
        final int newValue = Integer.parseInt(account) - value;
        headerAccountCounter = Integer.parseInt(account);
        headerAccountTotal = newValue;
        // Step at least 1 so the counting loop always ends
        headerAccountStep = Math.max(1, value / 10);

        Thread thread = new Thread(new Runnable(){
            public void run () {
                while (true) {

                    if (headerAccountCounter > headerAccountTotal) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        headerAccount.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the target, because the last step can go below it
                                // before the posted task runs.
                                if (headerAccountCounter <= newValue) {
                                    headerAccount.setText(ValueFormatter.formatAccountValue(newValue));
                                } else {
                                    headerAccount.setText(ValueFormatter.formatAccountValue(headerAccountCounter));
                                }
                            }
                        });
                        headerAccountCounter = headerAccountCounter - headerAccountStep;
                    } else {
                        break;
                    }
                }
            }
        });


        thread.start();
    }


    public void introMenu() {
        ImageView menuBtn = (ImageView)findViewById(R.id.menuBtn);
        // Swaps the menu button's image for its intro variant. toggleMenu later puts back menu_btn
        // or menu_close when its animation ends.
        menuBtn.setImageResource(R.drawable.menu_btn_intro);
    }

    public void openLegal() {
        LegalFragment fragment = new LegalFragment();

        // Puts LegalFragment into fragment_container and adds the change to the back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();

    }

    public void customToast(String msg, String type) {
        final Toast toast = new Toast(getApplicationContext());
        int layoutRes = R.layout.toast_e;

        // Uses equals on type, so type must not be null. An unknown code falls back to the error
        // layout.
        if ( type.equals("s")) layoutRes = R.layout.toast_s;
        else if ( type.equals("w")) layoutRes = R.layout.toast_w;

        View layout = LayoutInflater.from(getApplicationContext()).inflate(layoutRes, null);

        TextView text = (TextView) layout.findViewById(R.id.custom_toast_text);
        text.setText(msg);

        toast.setView(layout);

        // Places the toast at the top, stretched across the width and 30 pixels down from the top
        // edge.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 30);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides the header, footer and menu button together on the UI thread. The main menu and the
     * stats panel are not touched.
     */
    public void hideAllMenus() {
        runOnUiThread(new Runnable(){
            public void run() {

                footerMenu.setVisibility(View.GONE);
                gameHeader.setVisibility(View.GONE);
                menuBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Undoes hideAllMenus by showing the same three views again.
     */
    public void showAllMenus() {
        runOnUiThread(new Runnable(){
            public void run() {
                footerMenu.setVisibility(View.VISIBLE);
                gameHeader.setVisibility(View.VISIBLE);
                menuBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void doLogout() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes the cleared preferences synchronously, so USER_ID, pushToken and EMAIL are
        // gone before MainActivity starts.
        sharedPreferences.edit().clear().commit();

        Intent i = new Intent(Game.this, MainActivity.class);
        // finish only schedules this activity to close, so startActivity on the next line still
        // launches MainActivity.
        finish();
        startActivity(i);

    }
    public void getJson() {
        // Sends uid, token and the stored push token as form fields to the stats link, and reads
        // the reply as a JSON object. getPushToken may supply null if no push token was saved.
        Ion.with(this)
                .load(getResources().getString(R.string.user_stats_link))
                .setBodyParameter("uid", USERID)
                .setBodyParameter("token", TOKEN)
                .setBodyParameter("pushToken", getPushToken())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // There are three outcomes. A null result means the request or parsing
                        // failed. An object with an "error" key is rejected. Any other object
                        // fills the panel.
                        if ( result != null) {
                            if (result.get("error") == null) {
                                try {
                                    String share = "";
                                    String fuel = "";
                                    String points = "";
                                    String company = "";

                                    // All four fields are read before any TextView changes. A
                                    // missing field or a JSON null throws and is caught below, so
                                    // no view is left half updated.
                                    share = ((TextUtils.isEmpty(result.get("share").getAsString())) ? "" : result.get("share").getAsString());
                                    fuel = ((TextUtils.isEmpty(result.get("fuel").getAsString())) ? "" : result.get("fuel").getAsString());
                                    points = ((TextUtils.isEmpty(result.get("points").getAsString())) ? "" : result.get("points").getAsString());
                                    company = ((TextUtils.isEmpty(result.get("company").getAsString())) ? "" : result.get("company").getAsString());

                                    TextView statShare = (TextView)findViewById(R.id.statShareText);
                                    statShare.setText(share);

                                    TextView statFuel = (TextView)findViewById(R.id.statBunkerText);
                                    statFuel.setText(fuel);

                                    TextView statPoints = (TextView)findViewById(R.id.statPointsText);
                                    statPoints.setText(points);

                                    TextView statCompany = (TextView)findViewById(R.id.statCompanyText);
                                    statCompany.setText(company);

                                } catch (Exception ex) {
                                    Log.e("ERROR", "1 - " + getResources().getString(R.string.user_stats_link) + "?uid=" + USERID, ex);
                                }

                            } else {
                                Log.e("ERROR", "2");
                            }
                        } else {
                            Log.e("ERROR WEIRD", "http://www.game.example/sm3/class/json/user_stats.php?uid=" + USERID);
                        }
                    }
                });
    }

    /**
     * Returns the stored USER_ID, or null when none is saved.
     */
    public String getUserid() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String value = prefs.getString("USER_ID", null);
        return value;
    }

    /**
     * Returns the stored push token, or null when none is saved. getJson sends it with the stats
     * request.
     */
    public String getPushToken() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String value = prefs.getString("pushToken", null);
        return value;
    }

    /**
     * Returns the stored EMAIL, or null when none is saved.
     */
    public String getMail() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String value = prefs.getString("EMAIL", null);
        return value;
    }

    /**
     * Tracks each page load for isGamePage, shows and hides the loading dialog around page loads,
     * and swaps in a local error page when the main document fails to load.
     */
    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that contains "facebook.com" anywhere in it starts loading the logout page
            // and shows a toast. Returning false lets the WebView load every requested URL itself.
            if(url.contains("facebook.com")) {
                webview.loadUrl(getResources().getString(R.string.logout_url));

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unintentional_facebook_redirection), Toast.LENGTH_LONG).show();

            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded before anything else, so bridge calls from the new page are checked against
            // the new page's host.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);

            if (progressDialog != null) {
                TextView dialogMessage = (TextView) progressDialog.findViewById(R.id.title);
                // Shows a freshly chosen random loading message on every page load, and shows the
                // dialog again after the last page finished.
                dialogMessage.setText(loaderString());

                progressDialog.show();
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The fade-in runs before the dialog is dismissed, on every finished load, including
            // those started by loadData.
            showPage();
            super.onPageFinished(view, url);

            if ( progressDialog != null ) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Handle the error of the page itself, not of its images or scripts
            if (request.isForMainFrame()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet_toast), Toast.LENGTH_LONG).show();

                // Replaces the failed page with an inline message. That page loads as a data URL,
                // which has no host, so isGamePage returns false while it is shown.
                String unavailable = "<html><body><center>" + getResources().getString(R.string.error_internet) + "</center></body></html>";
                webview.loadData(unavailable, "text/html; charset=utf-8", "utf-8");
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse errorResponse) {
            // Unlike onReceivedError, this runs for HTTP error statuses on any resource, not only
            // the main page. The response object is appended to the message as text.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet_bug) + errorResponse, Toast.LENGTH_LONG).show();

            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

}
