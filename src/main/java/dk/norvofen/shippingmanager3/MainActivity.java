/*
 * Logs a player in and hands their user id to Game. A user id already in the default preferences
 * skips the form entirely. Otherwise the form posts email and password to login_url and waits for
 * the JSON answer. A "uid" in the answer is saved with the email and starts the game, and an
 * "error" text is shown as a toast. The activity finishes once Game has been started.
 */
package dk.norvofen.shippingmanager3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class MainActivity extends Activity {
    /**
     * Game reads the user id under this key; the tests spell the literal out, so changing it
     * breaks them too.
     */
    public final static String EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE";

    private EditText emailText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored user id goes straight to the game
        String userid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null);
        // TextUtils.isEmpty treats both a missing id (null) and an empty string as not logged in.
        if (!TextUtils.isEmpty(userid)) {
            startGame(userid);
            // Returning before setContentView leaves emailText and passwordText null, so login
            // must not run on this path.
            return;
        }

        setContentView(R.layout.activity_main);
        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    public void login() {
        final String email = emailText.getText().toString();

        // Ion sends the request asynchronously, and the callback runs later; login itself returns
        // at once.
        Ion.with(this)
                .load(getResources().getString(R.string.login_url))
                .setBodyParameter("email", email)
                .setBodyParameter("password", passwordText.getText().toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A null result covers every failed request, whatever exception e holds,
                        // and is reported as a connection problem.
                        if (result == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet_toast), Toast.LENGTH_LONG).show();
                        } else if (result.get("uid") != null) {
                            String userid = result.get("uid").getAsString();
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            // commit writes synchronously, so the id is already stored when Game
                            // starts and on the next launch.
                            editor.putString("USER_ID", userid).putString("EMAIL", email).commit();
                            startGame(userid);
                        } else if (result.get("error") != null) {
                            Toast.makeText(getApplicationContext(), result.get("error").getAsString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void startGame(String userid) {
        Intent intent = new Intent(this, Game.class);
        intent.putExtra(EXTRA_MESSAGE, userid);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so back from Game does not
        // return here.
        finish();
    }
}
