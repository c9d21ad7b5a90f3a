/*
 * Sign-in form that fills its two fields from the stored login and password. On a click it checks
 * them, stores them and sends an AuthPacket through the app's client. The activity only sends; it
 * does not handle the answer itself.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cynorio.R;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Sign-in screen: keeps login and password in the preferences and sends them to the dispatch
 * server. The answer arrives as SocketEvents.AuthEvent, heard by LaunchActivity.
 */
public class AuthActivity extends BaseActivity {

    private EditText loginEditText;
    private EditText passwordEditText;

    public static void start(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        // NEW_TASK lets this be started from a context that is not an activity, such as the
        // application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        loginEditText = findViewById(R.id.auth_editText_login);
        passwordEditText = findViewById(R.id.auth_editText_password);
        loginEditText.setText(app.getPreferences().getLogin());
        passwordEditText.setText(app.getPreferences().getPassword());

        findViewById(R.id.auth_button_sign_in).setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // The login is trimmed but the password is kept as typed, so spaces in a password count.
        String login = loginEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // A login of only spaces trims to empty and is refused here with a toast; nothing is
        // stored or sent.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            Utils.makeToast(app, getString(R.string.enter_login_and_password));
            return;
        }
        // Stored before sending, so the form shows these values again next time even if the
        // sign-in fails.
        app.getPreferences().setLogin(login);
        app.getPreferences().setPassword(password);
        app.getClient().send(new AuthPacket(login, password));
    }
}
