/*
 * Talks to the video provider's server for the app's screens. Each public method builds a JSON
 * body with params, posts it through call to the base URL plus "/api/" plus the method name, and
 * turns the parsed answer into a JSONObject, a JSONArray or a boolean. call blocks its caller
 * until a new worker thread has finished the request, so screens can use the result at once. The
 * session cookie from any response is kept in a static field and sent with every later call; login
 * drops it first. A failed request yields null, which object, getCameras and answer map to null or
 * false.
 */
package ru.velsania.android;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The video provider's server API: JSON over HTTPS, keeping the session that login opens.
 * The system property "ru.velsania.android.apiUrl" gives a base URL in place of https:// + the server address.
 */
public class APIClient {

    /**
     * The answer to "settings", fetched by setServerAddress; null when that call fails or answers
     * with something other than an object.
     */
    public static JSONObject settings = null;
    /**
     * When non-null, sent as the User-Agent header on every call.
     */
    public static String userAgent = null;

    protected static String serverAddress = null;
    /**
     * Only the "name=value" part of the last Set-Cookie header. A worker thread writes it and
     * later calls read it.
     */
    protected static String session = null;

    public static void setServerAddress(String address) {
        serverAddress = address;
        // The settings request already goes to the new address, unless the system property
        // overrides the base.
        settings = object(call("settings", params()));
    }

    public static boolean login(String login, String password, String token, StringBuilder message) {
        session = null;
        // A null token is left out of the body, because putOpt skips null values. message receives
        // the server's Message whether or not the login succeeds.
        return answer(call("login", params("Login", login, "Password", password, "Token", token)), message);
    }

    public static JSONObject getUserSettings() {
        return object(call("usersettings", params()));
    }

    public static JSONObject getCameraCategories() {
        return object(call("cameracategories", params()));
    }

    public static JSONArray getCameras() {
        Object cameras = call("cameras", params());
        // Any non-array answer, such as an error object or null, gives null.
        return cameras instanceof JSONArray ? (JSONArray) cameras : null;
    }

    public static boolean requestPasswordRecovery(String email) {
        return answer(call("passwordrecovery", params("Email", email)), null);
    }

    public static boolean setPushToken(String token) {
        return answer(call("pushtoken", params("Token", token)), null);
    }

    public static boolean setUserEmail(String email, StringBuilder message) {
        return answer(call("useremail", params("Email", email)), message);
    }

    public static boolean setPassword(String password, StringBuilder message) {
        return answer(call("password", params("Password", password)), message);
    }

    /**
     * Arguments are read as name, value pairs: params("Email", e) gives {"Email": e}, and params()
     * gives {}.
     */
    private static JSONObject params(String... namesAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            try {
                params.putOpt(namesAndValues[i], namesAndValues[i + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    private static JSONObject object(Object value) {
        // null from a failed call, or any non-object, gives null.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    // {"Success": true|false, "Message": "..."}
    private static boolean answer(Object result, StringBuilder message) {
        // null (a failed call or an empty body) or a non-object counts as failure, and message is
        // left untouched.
        if (!(result instanceof JSONObject)) {
            return false;
        }
        if (message != null) {
            message.append(((JSONObject) result).optString("Message"));
        }
        // A missing or non-boolean Success reads as false.
        return ((JSONObject) result).optBoolean("Success");
    }

    // Runs the request on a worker thread (Android forbids network on the UI thread) and waits for it.
    private static Object call(final String method, final JSONObject params) {
        // The one-element array lets the anonymous Runnable hand its value back. join makes the
        // worker's write visible to this thread.
        final Object[] result = new Object[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The property is read on every call, so it can be set after this class is
                    // loaded.
                    String base = System.getProperty("ru.velsania.android.apiUrl", "https://" + serverAddress);
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/" + method).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (userAgent != null) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    if (session != null) {
                        connection.setRequestProperty("Cookie", session);
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();
                    String cookie = connection.getHeaderField("Set-Cookie");
                    if (cookie != null) {
                        // For example, "session=abc; HttpOnly" is kept as "session=abc".
                        session = cookie.split(";")[0];
                    }
                    // With the "\A" delimiter, next() returns the whole body as one token. An
                    // empty body leaves result[0] null.
                    Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    if (in.hasNext()) {
                        // nextValue may give a JSONObject, a JSONArray or a plain value such as a
                        // string.
                        result[0] = new JSONTokener(in.next()).nextValue();
                    }
                    in.close();
                } catch (IOException | JSONException e) {
                    // An HTTP error status makes getInputStream throw an IOException, so it lands
                    // here too and the result stays null.
                    SupportRequestActivity.addLogMessage("APIClient." + method + ": " + e);
                }
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            // If interrupted, the caller stops waiting and returns whatever result[0] holds,
            // usually null. It restores the interrupt flag for the code above.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
