/*
 * Drives LoginActivity and its settings screens through their views against a VideoServer on
 * loopback. Before each test the server starts on a free port with the data file, the system
 * property points APIClient at it, and AsyncTasks are made to run inline; after each test it
 * stops. APIClient blocks until each answer arrives, so idle() only has to drain the main looper
 * before asserting. Results are read from the "UserInfo" and "Logins" preferences, cameras.json,
 * the activity's result intent, and server.data, which the server changes in memory as calls save
 * things.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import provider.VideoServer;
import ru.kaspnet.video.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private VideoServer server;
    /**
     * The same preferences file that LoginActivity and PasswordSettingsActivity read and write.
     */
    private final SharedPreferences userInfo =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the next line reads it back.
        server = new VideoServer(0, "stubs/server/data.json");
        System.setProperty("ru.velsania.android.apiUrl", "http://127.0.0.1:" + server.http.getAddress().getPort());
        // AsyncTasks now run on the thread that submits them, instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Stops at once; signing in after this makes every request fail.
        server.http.stop(0);
    }

    private JSONObject account(String login) throws Exception {
        // The server's live record for that login. Tests read what calls saved there, or edit it
        // to change later answers.
        return server.data.getJSONObject("accounts").getJSONObject(login);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Sends a full press (down, then up). It returns true when the activity did not start
     * finishing.
     */
    private static boolean pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return !activity.isFinishing();
    }

    private LoginActivity start(Intent intent) {
        // setup runs create, start, resume and makes the activity visible; idle then runs whatever
        // it posted.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private LoginActivity signIn(String login, String password) {
        LoginActivity activity = start(new Intent());
        field(activity, R.id.login).setText(login);
        field(activity, R.id.password).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        return activity;
    }

    private static String camerasFile(Activity activity) throws Exception {
        // Reads the cameras.json that a sign-in writes into the app's files directory.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "cameras.json").toPath()));
    }

    @Test
    public void launcherOpensLoginScreenWithSavedLogin() {
        userInfo.edit().putString("login", "user").putString("password", "secret").commit();
        Context context = RuntimeEnvironment.getApplication();
        // Starts the activity with the app's launcher intent, as a user would.
        LoginActivity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        assertEquals("user", field(activity, R.id.login).getText().toString());
        assertEquals("secret", field(activity, R.id.password).getText().toString());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertTrue(SupportRequestActivity.logMessages.contains("LoginActivity.onCreate:"));
    }

    @Test
    public void backMovesTaskToBack() {
        LoginActivity activity = start(new Intent());
        // Back must neither finish the screen nor pass to the default handling; it moves the whole
        // task back instead.
        assertTrue(pressBack(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void rotationSwitchesBackground() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        View form = controller.get().findViewById(R.id.login_form);
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());

        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(R.drawable.kaspnet_login_bg_h, shadowOf(form.getBackground()).getCreatedFromResId());

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(R.drawable.kaspnet_login_bg_v, shadowOf(form.getBackground()).getCreatedFromResId());
    }

    @Test
    public void signInByKeyboardSavesUserAndReturnsCameras() throws Exception {
        LoginActivity activity = start(new Intent());
        field(activity, R.id.login).setText("user");
        EditText password = field(activity, R.id.password);
        password.setText("secret");
        // The password field's IME action id is R.id.login, so sending that action must start
        // sign-in just as the button does.
        assertEquals(R.id.login, password.getImeActionId());
        password.onEditorAction(password.getImeActionId());
        idle();

        assertEquals("user", userInfo.getString("login", null));
        assertEquals("secret", userInfo.getString("password", null));
        assertTrue(userInfo.getBoolean("autologin", false));
        assertTrue(activity.getSharedPreferences("Logins", Context.MODE_PRIVATE).contains("user"));
        // The whole file is expected to be the account's Cameras array, written in the form the
        // server serialises it.
        assertEquals(account("user").getJSONArray("Cameras").toString(), camerasFile(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("cameras.json", shadowOf(activity).getResultIntent().getStringExtra("camerasJsonFileName"));
        assertTrue(activity.isFinishing());
        // The push token comes from the FirebaseMessaging class on the test classpath, which gives
        // a random UUID, so any non-empty value counts.
        assertFalse(account("user").optString("PushToken").isEmpty());
    }

    @Test
    public void invalidFieldsAreRefusedBeforeAnyRequest() {
        // Each signIn starts a fresh activity, so errors from the previous case don't carry over.
        LoginActivity activity = signIn("", "secret");
        assertEquals(activity.getString(R.string.error_field_required), field(activity, R.id.login).getError().toString());

        activity = signIn("user", "");
        assertEquals(activity.getString(R.string.error_field_required), field(activity, R.id.password).getError().toString());

        activity = signIn("user", "ab");
        assertEquals(activity.getString(R.string.error_invalid_password), field(activity, R.id.password).getError().toString());
        // With "ab" only the password field is flagged and the screen stays open, since two
        // characters fail before any request.
        assertEquals(null, field(activity, R.id.login).getError());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedSignInShowsServerMessageOrUnknownError() {
        LoginActivity activity = signIn("user", "wrong");
        // The server answers a wrong password with this Message, and LoginActivity shows it on the
        // login field.
        assertEquals("Wrong login or password", field(activity, R.id.login).getError().toString());

        // With the server stopped, the request throws an IOException and answer gets null, so
        // message stays empty and unknown_error is expected.
        server.http.stop(0);
        activity = signIn("user", "secret");
        assertEquals(activity.getString(R.string.unknown_error), field(activity, R.id.login).getError().toString());
    }

    @Test
    public void oneTimeCodeIsAskedThenSignsIn() {
        // The server refuses a first login without a Token to an account that has an AuthToken,
        // sending "AuthTokenRequired" and a link after a newline. The test expects a code dialog
        // titled with that link, whose positive button signs in again with the typed code.
        LoginActivity activity = signIn("guard", "secret");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://video.provider.example/code", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("4242");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePasswordPageFinishesSignInAtAccountView() {
        // This account has a ChangePasswordURL, so the login Message is "ChangeLoginPasswordURL="
        // plus the URL. The page is expected to open in the WebView while sign-in waits.
        LoginActivity activity = signIn("newbie", "secret");
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://video.provider.example/account/password", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Navigation to the account view page is what completes the waiting sign-in.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://video.provider.example/account/view");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachCategoriesFormGivesItsResult() throws Exception {
        // Three shapes of the cameracategories answer. With Cameras and Categories, the file holds
        // that Cameras array, a newline and the Categories object. With neither, it holds the
        // cameras call's array, a newline and the whole answer. With CategoryModeIsActive, no file
        // name is passed and the raw answer goes in a "cameraCategories" extra.
        JSONObject answer = account("family").getJSONObject("CameraCategories");
        assertEquals(answer.getJSONArray("Cameras") + "\n" + answer.getJSONObject("Categories"),
                camerasFile(signIn("family", "secret")));

        // The server reads server.data on every request, so this edit changes the next sign-in's
        // answer.
        account("user").put("CameraCategories", new JSONObject("{\"Total\":0}"));
        assertEquals(account("user").getJSONArray("Cameras") + "\n{\"Total\":0}", camerasFile(signIn("user", "secret")));

        account("user").put("CameraCategories", new JSONObject("{\"CategoryModeIsActive\":true}"));
        Intent result = shadowOf(signIn("user", "secret")).getResultIntent();
        assertFalse(result.hasExtra("camerasJsonFileName"));
        assertEquals("{\"CategoryModeIsActive\":true}", result.getStringExtra("cameraCategories"));
    }

    @Test
    public void demoSignsInChosenCityOrDemo2() throws Exception {
        LoginActivity activity = start(new Intent());
        activity.findViewById(R.id.demo_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The city chooser lists the demo logins from the server's settings; item 1 is expected to
        // sign in as demo_south.
        assertEquals(activity.getString(R.string.your_city), shadowOf(dialog).getTitle().toString());
        assertEquals("Southtown", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("demo_south", userInfo.getString("login", null));
        assertTrue(activity.isFinishing());

        userInfo.edit().clear().commit();
        // Without DemoLogins, the demo button is expected to skip the chooser and sign in as
        // demo2.
        server.data.getJSONObject("settings").remove("DemoLogins");
        activity = start(new Intent());
        activity.findViewById(R.id.demo_button).performClick();
        idle();
        assertEquals("demo2", userInfo.getString("login", null));
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the recovery dialog, submits the email, and returns the message of the dialog shown
     * afterwards.
     */
    private static String recoverPassword(Activity activity, String email) {
        activity.findViewById(R.id.forgotten_password_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void passwordRecoveryTellsSentOrError() {
        LoginActivity activity = start(new Intent());
        String error = activity.getString(R.string.password_recovery_email_error);
        assertEquals(activity.getString(R.string.password_recovery_email_sent), recoverPassword(activity, "user@example.com"));
        // The server matches emails against accounts without regard to case and refuses an unknown
        // address; an empty email never matches.
        assertEquals(error, recoverPassword(activity, "nobody@example.com"));
        assertEquals(error, recoverPassword(activity, ""));
    }

    @Test
    public void autologinSignsInExceptDemo2() {
        userInfo.edit().putString("login", "user").putString("password", "secret").putBoolean("autologin", true).commit();
        // A saved login with "autologin" true signs in during start, so the activity is already
        // finishing.
        assertTrue(start(new Intent()).isFinishing());

        // "autologin" is still true from the line above, because edit() only adds keys; demo2 must
        // still not sign in by itself.
        userInfo.edit().putString("login", "demo2").putString("password", "demodemo").commit();
        assertFalse(start(new Intent()).isFinishing());
    }

    @Test
    public void cameraIdSignsInAtOnce() {
        userInfo.edit().putString("login", "user").putString("password", "secret").commit();
        // A "cameraID" extra makes the activity sign in with the saved login at once, showing the
        // progress view.
        LoginActivity activity = start(new Intent().putExtra("cameraID", 5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_status).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredEmailAndPasswordAreSavedOnServer() throws Exception {
        LoginActivity activity = signIn("office", "secret");
        // This account needs both a new password and an email; the screens are expected to start
        // in that order, password first.
        Intent passwordIntent = shadowOf(activity).getNextStartedActivity();
        Intent emailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), emailIntent.getComponent().getClassName());
        assertTrue(passwordIntent.getBooleanExtra("requirePassword", false));

        UserSettingsActivity emailScreen = Robolectric.buildActivity(UserSettingsActivity.class, emailIntent).setup().get();
        emailScreen.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.error_field_required), field(emailScreen, R.id.email).getError().toString());
        field(emailScreen, R.id.email).setText("office");
        emailScreen.findViewById(R.id.save_button).performClick();
        // The server refuses an address with no '@' after at least one character, so "office"
        // fails there, not locally.
        assertEquals("Invalid email", field(emailScreen, R.id.email).getError().toString());
        field(emailScreen, R.id.email).setText("office@example.com");
        emailScreen.findViewById(R.id.save_button).performClick();
        assertEquals("office@example.com", account("office").getString("Email"));
        assertTrue(emailScreen.isFinishing());

        PasswordSettingsActivity passwordScreen = Robolectric.buildActivity(PasswordSettingsActivity.class, passwordIntent).setup().get();
        // With "requirePassword" set, Back must leave the screen open.
        assertTrue(pressBack(passwordScreen));
        field(passwordScreen, R.id.password).setText("ab");
        passwordScreen.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.error_invalid_password), field(passwordScreen, R.id.password).getError().toString());
        field(passwordScreen, R.id.password).setText("newsecret");
        passwordScreen.findViewById(R.id.save_button).performClick();
        assertEquals("newsecret", userInfo.getString("password", null));
        assertTrue(passwordScreen.isFinishing());

        // Saving cleared the server's RequireUserEmail and ChangePasswordAtNextLogin flags. The
        // next start should therefore sign in with the saved credentials and open neither settings
        // screen.
        activity = start(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
