/*
 * Tests MainActivity's login against a local GameServer, checking stored preferences, toasts and
 * the Game intent it starts. logIn submits the form and waits until the activity finishes or a
 * toast appears. Each test reads the outcome from the default preferences and the activity's
 * shadow.
 */
package dk.norvofen.shippingmanager3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private GameServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Login posts to the server's login address, so the server is started before every test
        // and stopped after it.
        server = GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.start_url));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity logIn(String email, String password) throws Exception {
        // The preferences hold no USER_ID here, so the form is laid out and its fields exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        // Success finishes the activity, and failure shows a toast, so either ends the wait; a
        // timeout falls through to the test's assertions.
        Host.waitFor(10000, () -> main.isFinishing() || ShadowToast.getLatestToast() != null);
        return main;
    }

    @Test
    public void goodLoginStoresTheIdAndStartsGame() throws Exception {
        MainActivity main = logIn("captain@example.com", "harbour");
        assertTrue(main.isFinishing());
        assertEquals("1001", prefs.getString("USER_ID", null));
        assertEquals("captain@example.com", prefs.getString("EMAIL", null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Game.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", started.getStringExtra("com.example.myfirstapp.MESSAGE"));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        MainActivity main = logIn("captain@example.com", "sails");
        // The server's "error" text is shown word for word rather than a fixed app string.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A refused login must store nothing, or the next start would skip the form.
        assertNull(prefs.getString("USER_ID", null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void storedIdGoesStraightToGame() {
        // With an id already stored, the activity forwards it without sending any request; 1002
        // differs from the server's user to show the stored value is used.
        prefs.edit().putString("USER_ID", "1002").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals("1002", shadowOf(main).getNextStartedActivity().getStringExtra("com.example.myfirstapp.MESSAGE"));
    }
}
