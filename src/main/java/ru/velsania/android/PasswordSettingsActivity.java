/*
 * Lets the user set a new password. Save checks the field locally first. Only then does it call
 * APIClient.setPassword, which blocks the UI thread until the server answers. On success the
 * password is stored under "password" in the "UserInfo" preferences and the screen finishes;
 * otherwise the server's message, or unknown_error, is shown on the field. When the launching
 * intent has "requirePassword" true, Back is swallowed, so the screen can only be left by saving.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import ru.kaspnet.video.R;

/**
 * Sets a new password on the server; with the extra "requirePassword" it can't be left unsaved.
 */
public class PasswordSettingsActivity extends Activity {

    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_settings);
        mPasswordView = findViewById(R.id.password);

        findViewById(R.id.save_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = mPasswordView.getText().toString();
                        StringBuilder message = new StringBuilder();
                        if (TextUtils.isEmpty(password)) {
                            mPasswordView.setError(getString(R.string.error_field_required));
                        } else if (password.length() < 3) {
                            mPasswordView.setError(getString(R.string.error_invalid_password));
                        } else if (APIClient.setPassword(password, message)) {
                            // Stores the new password with the credentials other screens read from
                            // "UserInfo", so they match the server.
                            getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                                    .putString("password", password).commit();
                            finish();
                        } else {
                            // The server's Message is used when there is one; an empty builder
                            // means the call failed or sent no text.
                            mPasswordView.setError(message.length() > 0 ? message : getString(R.string.unknown_error));
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Activity's default Back handling, which finishes the
        // screen, never runs. Other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra("requirePassword", false)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
