package ru.velsania.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A support request screen; keeps the app's log lines to send with a request.
 */
public class SupportRequestActivity extends Activity {

    protected static final List<String> logMessages = new ArrayList<String>();

    public static synchronized void addLogMessage(String message) {
        logMessages.add(message);
    }
}
