/*
 * Starts whichever activity the manifest marks as launcher, in Robolectric, and prints that screen
 * through Host.screen, with GameServer running for the whole run. If the email property is set, it
 * fills and submits the login form and waits for a finish or a toast. It then either prints the
 * toast or opens Game from the intent the login started and prints Game's screen. The server is
 * stopped however the run ends.
 */
package dk.norvofen.shippingmanager3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches it in its host, Robolectric, as Android would, beside the game-server
 * stand-in, and prints what the screen shows. With -Demail and -Dpassword it logs in and prints
 * the game's screen with the user stats panel open. Outside the default test run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Frame callbacks are held as in the other tests, so the loader animation advances only
        // while waitFor drives the clock.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        GameServer server = GameServer.start(app.getString(R.string.start_url));
        try {
            // The launch intent comes from the package manager, so the printed first screen
            // follows the manifest rather than a class named here.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws a ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            System.out.println("== " + launcherClass.getSimpleName() + "\n" + Host.screen(main.getWindow().getDecorView()));

            String email = System.getProperty("email");
            // Without -Demail the run ends after printing the first screen.
            if (email != null) {
                ((EditText) main.findViewById(R.id.email)).setText(email);
                ((EditText) main.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                main.findViewById(R.id.loginButton).performClick();
                // waitFor's result is ignored; the intent read next decides which branch runs,
                // even after a timeout.
                Host.waitFor(10000, () -> main.isFinishing() || ShadowToast.getLatestToast() != null);
                Intent started = shadowOf(main).getNextStartedActivity();
                if (started == null) {
                    // If no toast appeared within the wait, this prints null as the toast text.
                    System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
                } else {
                    // Game is built from the very intent the login started, so it receives the
                    // logged-in user id as on a device.
                    Game game = Robolectric.buildActivity(Game.class, started).setup().get();
                    WebView webview = game.findViewById(R.id.webView);
                    game.findViewById(R.id.userStatsBtn).performClick();
                    TextView company = game.findViewById(R.id.statCompanyText);
                    // The panel's company field leaves the loading text only when the stats answer
                    // arrives, so the printed screen shows real values.
                    Host.waitFor(10000, () -> !company.getText().toString().equals(game.getString(R.string.loading)));
                    System.out.println("== Game loads " + shadowOf(webview).getLastLoadedUrl() + "\n" + Host.screen(game.getWindow().getDecorView()));
                }
            }
        } finally {
            // Stopping the server in finally frees it even when a step above throws.
            server.stop();
        }
    }
}
