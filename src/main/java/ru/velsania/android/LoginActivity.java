/*
 * A login screen that reads saved credentials, checks the form and signs in through APIClient on a
 * background AsyncTask. After login it fetches user settings and camera data and hands them back
 * to the caller through this activity's own intent as the result. The login fields mServer,
 * mLogin, mPassword, mError and mToken are shared between the UI thread and the background task,
 * as are cameras, cameraCategories and userSettings: the task writes them and onPostExecute and
 * finishLogin read them. At most one login task runs at a time because mAuthTask is checked first.
 * A successful login may first show a change-password web page, or a failed one may ask for a
 * one-time code and run the task again.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.kaspnet.video.R;

/**
 * A login screen that offers login via login/password.
 */
public class LoginActivity extends Activity {

    /**
     * Non-null while a login task is pending; attemptLogin returns at once when it is set, and it
     * is cleared in onPostExecute and onCancelled so a new attempt can start.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Set by attemptDemoLogin and cleared when the demo task ends; unlike mAuthTask it is not
     * checked before a new demo task starts.
     */
    private DemoLoginTask mDemoTask = null;

    // Values for login and password at the time of the login attempt.
    private String mServer;
    private String mLogin;
    private String mPassword;
    /**
     * Reset to the unknown-error text at the start of each background login and replaced by the
     * server message when there is one; onPostExecute reads its prefix to choose between the
     * change-password page, the code dialog and a plain field error.
     */
    private String mError; // "AuthTokenRequired"
    /**
     * Passed to the next APIClient.login call and set back to null right after it, so a code
     * entered in the dialog is sent only once.
     */
    private String mToken; // новый разовый код входа

    // UI references.
    private EditText mLoginView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    /**
     * Written by the background task and read by finishLogin for the ChangePasswordAtNextLogin and
     * RequireUserEmail flags.
     */
    protected JSONObject userSettings = null;
    /**
     * Lets anonymous listeners and the inner task classes build dialogs and views on the outer
     * activity.
     */
    protected Activity thisActivity = null;
    /**
     * Last visible frame size seen by the layout listener; the background is reloaded only when
     * width or height differs from it.
     */
    protected Rect prevR = null;

    protected JSONArray cameras = null;  //список видеокамер для камерафона
    /**
     * After login this holds the inner "Categories" object when the response had one, otherwise
     * the whole response, or null.
     */
    protected JSONObject cameraCategories = null;

    public final static String EXTRA_SERVER = "com.example.android.authenticatordemo.extra.SERVER";
    public final static String EXTRA_LOGIN = "com.example.android.authenticatordemo.extra.LOGIN";
    public final static String EXTRA_PASSWORD = "com.example.android.authenticatordemo.extra.PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        setContentView(R.layout.activity_login);
        SupportRequestActivity.addLogMessage("LoginActivity.onCreate:");

        // The same "UserInfo" file that UserLoginTask.onPostExecute writes after each successful
        // login.
        SharedPreferences appInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        mServer = appInfo.getString("server", "");
        // Falls back to the fixed server when none was saved; attemptLogin assigns the same fixed
        // value again before each attempt.
        if (mServer == null || mServer.isEmpty()) {
            mServer = "video.provider.example";
        }

        mLogin = appInfo.getString("login", "");
        mLoginView = findViewById(R.id.login);
        mLoginView.setText(mLogin);

        mPassword = appInfo.getString("password", "");
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setText(mPassword);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Logs in when the action id matches R.id.login or when the keyboard sends
                // IME_NULL, for example a hardware Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);

        findViewById(R.id.sign_in_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptLogin();
                    }
                });
        findViewById(R.id.demo_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptDemoLogin();
                    }
                });
        findViewById(R.id.forgotten_password_button).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Asks for an email address; OK sends a recovery request and then reports
                        // the outcome in a second dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getResources().getString(R.string.please_enter_your_email));

                        final EditText input = new EditText(thisActivity);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String email = input.getText().toString();
                                boolean passwordRecoverySent = false;
                                // An empty address skips the request, so passwordRecoverySent
                                // stays false and the error message is shown.
                                if (email != null && email.length() > 0) {
                                    // Points APIClient at the fixed server first, because this can
                                    // run before any login has set the address.
                                    APIClient.setServerAddress("video.provider.example");
                                    passwordRecoverySent = APIClient.requestPasswordRecovery(email);
                                }
                                String passwordRecoveryMessage;
                                if (passwordRecoverySent) {
                                    passwordRecoveryMessage = getResources().getString(R.string.password_recovery_email_sent);
                                } else {
                                    passwordRecoveryMessage = getResources().getString(R.string.password_recovery_email_error);
                                }
                                new AlertDialog.Builder(thisActivity)
                                        .setTitle(getResources().getString(R.string.password_recovery))
                                        .setMessage(passwordRecoveryMessage)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();

                    }
                });

        // Runs after every layout pass, which includes the keyboard opening or closing and
        // rotation.
        findViewById(R.id.login_form).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //if the view area has changed - change background, else nothing to do here
                        Rect r = new Rect();
                        findViewById(R.id.login_form).getWindowVisibleDisplayFrame(r);
                        // Only the size is compared, so a frame that moved but kept its width and
                        // height causes no redraw.
                        if (prevR != null && r.height() == prevR.height() && r.width() == prevR.width())
                            return;
                        else {
                            prevR = r;
                            // The orientation from the current configuration picks the landscape
                            // or the portrait background.
                            updateBackground(thisActivity.getResources().getConfiguration().orientation);
                        }
                    }
                });

        findViewById(R.id.login_form).getRootView().setBackgroundColor(getResources().getColor(R.color.background_color));
        ((ProgressBar) findViewById(R.id.login_progressbar)).getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.progress_color), PorterDuff.Mode.MULTIPLY);

        // A positive cameraID extra or a true incomingCall extra hides the form and logs in at
        // once with the saved fields; with show true, showProgress takes its plain, non-animated
        // branch.
        if (getIntent().getIntExtra("cameraID", 0) > 0 || getIntent().getBooleanExtra("incomingCall", false)) {
            showProgress(true, true);
            attemptLogin();
        } else {
            mLoginFormView.setVisibility(View.VISIBLE);
        }

        boolean autologin = appInfo.getBoolean("autologin", false);
        // The autologin flag is set after every successful login, but it is ignored when the login
        // is "demo2" in any letter case. When both this and the launch-extra branch fire, the
        // second attemptLogin returns early because mAuthTask is already set.
        if (autologin && mLoginView.getText().toString().compareToIgnoreCase("demo2") != 0) {
            attemptLogin();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the login menu; returning true lets it be shown.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, too short password, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        SupportRequestActivity.addLogMessage("LoginActivity.attemptLogin:");

        // A login already in progress wins; repeated taps or auto-login calls are dropped.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // The server is always the fixed address, whatever value was saved.
        mServer = "video.provider.example";
        mLogin = mLoginView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(mServer)) {
            cancel = true;
        }
        // Checks run login first, then password, so when both fail the focus ends on the password
        // field; for example login "" and password "ab" set both errors and focus the password.
        if (TextUtils.isEmpty(mLogin)) {
            mLoginView.setError(getString(R.string.error_field_required));
            focusView = mLoginView;
            cancel = true;
        }
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 3) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // When the password field's own visibility is not VISIBLE, the form is restored with
            // the animated branch of showProgress.
            if (mPasswordView.getVisibility() != View.VISIBLE) {
                showProgress(false, true);
            }
            focusView.requestFocus();
        } else {
            // The form is swapped for the spinner without animation just before the task starts.
            showProgress(true, false);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Fills in the demo credentials and starts the demo login task.
     */
    public void attemptDemoLogin() {
        // Fills in the demo credentials. The task then reads the list of demo logins and either
        // offers a choice or logs in with these values.
        mServer = "video.provider.example";
        mLoginView.setText("demo2");
        mPasswordView.setText("demodemo");
        mDemoTask = new DemoLoginTask();
        mDemoTask.execute((Void) null);
    }


    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, boolean animate) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && !show && animate) {
            // The platform's short animation duration sets the length of the cross-fade.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading, so the cross-fade can be seen; the end
            // listeners then set the final visibility.
            mLoginStatusView.setVisibility(View.VISIBLE);
            // In this branch show is always false, so the status view fades to alpha 0 and the
            // form fades to alpha 1.
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous demo login task.
     */
    public class DemoLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The "DemoLogins" object from the API settings: its keys are login names and its values
         * are the labels shown in the choice dialog.
         */
        protected JSONObject demoLogins = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads APIClient.settings after pointing the client at the server. It returns true
            // whether or not demo logins were found, and onPostExecute decides from demoLogins.
            APIClient.setServerAddress(mServer);
            if (APIClient.settings != null) {
                demoLogins = APIClient.settings.optJSONObject("DemoLogins");
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDemoTask = null;
            // With no demo list, the login goes ahead with "demo2" and "demodemo" already placed
            // in the fields.
            if (demoLogins != null && demoLogins.length() > 0) { //Можно выбирать демо-логин
                showProgress(false, false);
                List<String> demoLogins_list = new ArrayList<String>();
                Iterator<String> keys = demoLogins.keys();
                while (keys.hasNext()) {
                    // Each label is the value for a key, added in the order the keys iterator
                    // gives them.
                    demoLogins_list.add(demoLogins.optString(keys.next()));
                }

                CharSequence[] items = demoLogins_list.toArray(new CharSequence[demoLogins_list.size()]);

                new AlertDialog.Builder(thisActivity)
                        .setTitle(getResources().getString(R.string.your_city))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Takes the login by position in names(), so the chosen label
                                    // and login only match when names() lists keys in the same
                                    // order as keys() did.
                                    mLoginView.setText(demoLogins.names().get(which).toString());
                                    mPasswordView.setText("demodemo");
                                    attemptLogin();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            } else {
                attemptLogin();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task reference and brings the form back without animation.
            mDemoTask = null;
            showProgress(false, false);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                try {
                    // устанавливаем User-agent для авторизации
                    APIClient.userAgent = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Cleared first so that a failed attempt leaves no camera data from an earlier
                // login.
                cameras = null;
                cameraCategories = null;
                mError = getResources().getString(R.string.unknown_error);
                APIClient.setServerAddress(mServer);
                StringBuilder loginMessage = new StringBuilder();
                // APIClient.login writes any server message into loginMessage, which then replaces
                // the default error text.
                boolean loginResult = APIClient.login(mLogin, mPassword, mToken, loginMessage);
                if (!loginMessage.toString().isEmpty()) {
                    mError = loginMessage.toString();
                }
                mToken = null;
                if (!loginResult) {
                    // Throwing here jumps to the catch below, which returns false and skips the
                    // settings and camera requests.
                    throw new InterruptedException();
                }
                userSettings = APIClient.getUserSettings();
                cameras = new JSONArray();
                cameraCategories = APIClient.getCameraCategories();
                // Example: {"Categories":{...},"Cameras":[...]} gives that array and the inner
                // categories; Categories without Cameras leaves an empty array. With no Categories
                // and no CategoryModeIsActive, the cameras are fetched separately and the whole
                // response is kept. CategoryModeIsActive alone sets cameras to null. A null
                // response means the cameras are fetched separately.
                if (cameraCategories != null) {
                    if (cameraCategories.has("Categories")) {
                        if (cameraCategories.has("Cameras")) {
                            cameras = cameraCategories.getJSONArray("Cameras");
                        }
                        cameraCategories = cameraCategories.optJSONObject("Categories");
                    } else if (!cameraCategories.has("CategoryModeIsActive")) {
                        cameras = APIClient.getCameras();
                    } else {
                        cameras = null;
                    }
                } else {
                    cameras = APIClient.getCameras();
                }
            } catch (InterruptedException e) {
                return false;
            } catch (JSONException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            SupportRequestActivity.addLogMessage("UserLoginTask.onPostExecute: success="+success);
            // Cleared first so that the code dialog or a later attempt can start a new task.
            mAuthTask = null;
            if (success) {
                SharedPreferences appInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor appInfoEditor = appInfo.edit();
                // Saves the fixed server and the current field text, and turns on autologin so the
                // next onCreate signs in by itself; commit writes synchronously.
                appInfoEditor.putString("server", "video.provider.example");
                appInfoEditor.putString("login", mLoginView.getText().toString());
                appInfoEditor.putString("password", mPasswordView.getText().toString());
                appInfoEditor.putBoolean("autologin", true);
                appInfoEditor.commit();

                LoginSettingsActivity.addLogin(thisActivity, "", mLoginView.getText().toString(), mPasswordView.getText().toString(), false);

                String changePasswordURL = null;
                // The message must start with the prefix; 23 is the prefix's length, so
                // "ChangeLoginPasswordURL=X" gives the URL "X".
                if (mError != null && mError.indexOf("ChangeLoginPasswordURL=") == 0) {
                    changePasswordURL = mError.substring(23);
                }
                if (changePasswordURL != null) {

                    // Both the form and the spinner are hidden so that only the web page is shown.
                    mLoginFormView.setVisibility(View.GONE);
                    mLoginStatusView.setVisibility(View.GONE);

                    final WebView webView = findViewById(R.id.webview);
                    webView.setVisibility(View.VISIBLE);
                    webView.setBackgroundColor(Color.WHITE);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Any URL that contains "/account/view" after its first character ends
                            // the web step; returning true stops the WebView from loading it.
                            if (url != null && url.indexOf("/account/view") > 0) {
                                findViewById(R.id.webview).setVisibility(View.GONE);
                                finishLogin();
                                return true;
                            } else {
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }

                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                    });

                    webView.loadUrl(changePasswordURL);
                } else {
                    finishLogin();
                }
            } else {
                // A second line after the newline becomes the dialog title. For example,
                // "AuthTokenRequired\nEnter code" gives the title "Enter code" and leaves
                // "AuthTokenRequired" in mError.
                if (mError != null && mError.indexOf("AuthTokenRequired") == 0) {
                    int linkIndex = mError.indexOf("\n");
                    String linkURL = null;
                    if (linkIndex > 0) {
                        linkURL = mError.substring(linkIndex + 1);
                        mError = mError.substring(0,linkIndex);
                    }
                    showProgress(false, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle((linkURL==null) ? getResources().getString(R.string.please_enter_auth_token) : linkURL);
                    final EditText input = new EditText(thisActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String codeInput = input.getText().toString();
                            // A non-empty code is stored in mToken and a new task runs with the
                            // same mLogin and mPassword; empty input just closes the dialog with
                            // the form shown.
                            if (codeInput != null && codeInput.length() > 0) {    // auth code entered
                                mToken = codeInput;
                                mAuthTask = new UserLoginTask();
                                mAuthTask.execute((Void) null);
                            }
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    // Any other failure shows the server or default message as an error on the
                    // login field.
                    showProgress(false, false);
                    mLoginView.setError(mError);
                    mLoginView.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task reference so that later attempts are not blocked.
            mAuthTask = null;
            showProgress(false, false);
        }



        /**
         * Hides the keyboard and returns the camera data through this activity's intent, then
         * finishes. Afterwards it may open the email or password settings screens and register the
         * push token.
         */
        protected void finishLogin() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginView.getWindowToken(), 0);

            if (cameras != null) {
                try {
                    // The file holds the camera array, followed by a newline and the categories
                    // object when there is one.
                    FileOutputStream fos = openFileOutput("cameras.json", Context.MODE_PRIVATE);
                    fos.write(cameras.toString().getBytes());
                    if (cameraCategories != null) {
                        fos.write('\n');
                        fos.write(cameraCategories.toString().getBytes());
                    }
                    fos.close();
                    // The extra is set only after a successful write. If opening or writing
                    // throws, the check below finds no extra and puts the JSON strings in the
                    // intent instead.
                    getIntent().putExtra("camerasJsonFileName", "cameras.json");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!getIntent().hasExtra("camerasJsonFileName")) {
                    getIntent().putExtra("cameras", cameras.toString());
                    if (cameraCategories != null)
                        getIntent().putExtra("cameraCategories", cameraCategories.toString());
                }
                // RESULT_OK is set only when cameras or categories were received; otherwise no
                // result is set before finishing.
                setResult(RESULT_OK, getIntent());
            }
            else if (cameraCategories != null) {
                getIntent().putExtra("cameraCategories", cameraCategories.toString());
                setResult(RESULT_OK, getIntent());
            }

            finish();

            // Both flags default to 0, and missing, null or non-integer values leave them at 0;
            // only the value 1 starts a follow-up screen.
            int changePasswordAtNextLogin = 0;
            int requireUserEmail = 0;
            if (userSettings != null) {
                if (!userSettings.isNull("ChangePasswordAtNextLogin")) {
                    try {
                        changePasswordAtNextLogin = userSettings.getInt("ChangePasswordAtNextLogin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!userSettings.isNull("RequireUserEmail")) {
                    try {
                        requireUserEmail = userSettings.getInt("RequireUserEmail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Email
            if (requireUserEmail == 1) {
                // When both flags are 1, the email screen is started first and then the password
                // screen, both with request code 1.
                Intent emailIntent = new Intent(getLoginActivity(), UserSettingsActivity.class);
                startActivityForResult(emailIntent, 1);
            }

            // Password
            if (changePasswordAtNextLogin == 1) {
                Intent passwordIntent = new Intent(getLoginActivity(), PasswordSettingsActivity.class);
                passwordIntent.putExtra("requirePassword", true);
                startActivityForResult(passwordIntent, 1);
            }

            // The token arrives asynchronously, and only a non-null value is passed to APIClient.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    if(s != null) {
                        APIClient.setPushToken(s);
                    }
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back sends the whole task to the background instead of closing the login screen.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateBackground(int orientation) {
        // Landscape gets the horizontal background; portrait and undefined orientations get the
        // vertical one.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.login_form).setBackground(getResources().getDrawable(R.drawable.kaspnet_login_bg_h));
        }
        else {
            findViewById(R.id.login_form).setBackground(getResources().getDrawable(R.drawable.kaspnet_login_bg_v));
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the background in step with rotation when the activity handles configuration
        // changes itself.
        updateBackground(newConfig.orientation);
    }

    /**
     * Returns the outer activity for the inner task classes, where this refers to the task.
     */
    protected LoginActivity getLoginActivity() {
        return this;
    }
}
