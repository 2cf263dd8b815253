/*
 * Saves one login in the "Logins" preferences as a JSON string keyed by the login, holding name,
 * password and default flag. Adding the same login again replaces its entry, and commit writes it
 * before returning.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved logins screen; keeps one entry a login in the "Logins" preferences.
 */
public class LoginSettingsActivity extends Activity {

    public static void addLogin(Activity activity, String name, String login, String password, boolean isDefault) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", name);
            entry.put("password", password);
            entry.put("default", isDefault);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.getSharedPreferences("Logins", Context.MODE_PRIVATE).edit()
                .putString(login, entry.toString()).commit();
    }
}
