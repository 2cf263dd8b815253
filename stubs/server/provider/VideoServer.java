/*
 * Stand-in for the video provider's server, which can't be had here: a small HTTP server on loopback
 * that answers APIClient's calls (POST /api/<method>, JSON) from a JSON data file, keeping in memory
 * what is saved. Arguments: port, data file. APIClient reaches it with -Dru.velsania.android.apiUrl.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoServer implements HttpHandler {

    public final JSONObject data;
    public final HttpServer http;
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

    public VideoServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        VideoServer server = new VideoServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Video server stand-in at http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject account = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            Object answer = answer(exchange.getRequestURI().getPath().substring(5), params, account, exchange);
            body = answer == null ? "" : answer.toString();
        } catch (JSONException e) {
            body = "{\"Success\":false,\"Message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String method, JSONObject params, JSONObject account, HttpExchange exchange) throws JSONException {
        JSONObject accounts = data.getJSONObject("accounts");
        if (method.equals("settings")) {
            return data.getJSONObject("settings");
        } else if (method.equals("login")) {
            JSONObject found = accounts.optJSONObject(params.optString("Login"));
            if (found == null || !found.getString("Password").equals(params.optString("Password"))) {
                return result(false, "Wrong login or password");
            }
            if (found.has("AuthToken") && !params.has("Token")) {
                return result(false, "AuthTokenRequired" + (found.has("AuthTokenLink") ? "\n" + found.getString("AuthTokenLink") : ""));
            }
            if (found.has("AuthToken") && !found.getString("AuthToken").equals(params.getString("Token"))) {
                return result(false, "Wrong one-time code");
            }
            String session = "session=" + UUID.randomUUID();
            sessions.put(session, found);
            exchange.getResponseHeaders().add("Set-Cookie", session + "; HttpOnly");
            return result(true, found.has("ChangePasswordURL") ? "ChangeLoginPasswordURL=" + found.getString("ChangePasswordURL") : "");
        } else if (method.equals("passwordrecovery")) {
            String email = params.optString("Email");
            for (Iterator<String> logins = accounts.keys(); logins.hasNext(); ) {
                if (!email.isEmpty() && email.equalsIgnoreCase(accounts.getJSONObject(logins.next()).optString("Email"))) {
                    return result(true, "");
                }
            }
            return result(false, "Unknown email");
        } else if (account == null) {
            return result(false, "Not signed in");
        } else if (method.equals("usersettings")) {
            return userSettings(account);
        } else if (method.equals("cameracategories")) {
            return account.opt("CameraCategories");
        } else if (method.equals("cameras")) {
            return account.has("Cameras") ? account.getJSONArray("Cameras") : new JSONArray();
        } else if (method.equals("pushtoken")) {
            account.put("PushToken", params.getString("Token"));
        } else if (method.equals("useremail")) {
            if (params.optString("Email").indexOf('@') < 1) {
                return result(false, "Invalid email");
            }
            account.put("Email", params.getString("Email"));
            userSettings(account).put("RequireUserEmail", 0);
        } else if (method.equals("password")) {
            if (params.optString("Password").length() < 3) {
                return result(false, "Password too short");
            }
            account.put("Password", params.getString("Password"));
            userSettings(account).put("ChangePasswordAtNextLogin", 0);
        } else {
            return result(false, "Unknown method " + method);
        }
        return result(true, "");
    }

    private static JSONObject userSettings(JSONObject account) throws JSONException {
        if (!account.has("UserSettings")) {
            account.put("UserSettings", new JSONObject());
        }
        return account.getJSONObject("UserSettings");
    }

    private static JSONObject result(boolean success, String message) throws JSONException {
        return new JSONObject().put("Success", success).put("Message", message);
    }
}
