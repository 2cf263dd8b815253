/*
 * Asks for the user's email. Save refuses an empty field locally. Otherwise it sends the address
 * with APIClient.setUserEmail, blocking the UI thread until the answer. Success finishes the
 * screen; failure shows the server's Message, or unknown_error, on the field. There is no local
 * format check, so the server judges the address.
 */
package ru.velsania.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import ru.kaspnet.video.R;

/**
 * Asks for the user's email, which the server requires, and saves it there.
 */
public class UserSettingsActivity extends Activity {

    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        mEmailView = findViewById(R.id.email);

        findViewById(R.id.save_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = mEmailView.getText().toString();
                        StringBuilder message = new StringBuilder();
                        if (TextUtils.isEmpty(email)) {
                            mEmailView.setError(getString(R.string.error_field_required));
                        } else if (APIClient.setUserEmail(email, message)) {
                            finish();
                        } else {
                            mEmailView.setError(message.length() > 0 ? message : getString(R.string.unknown_error));
                        }
                    }
                });
    }
}
