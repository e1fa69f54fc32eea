/*
 * Carries an action string, an optional Uri and named text extras, so shared code can build and
 * read these requests on the desktop. The constructor fixes the action and the data. Extras are
 * added later through putExtra, which returns the same object so calls chain; a second put under
 * the same name replaces the first.
 */
package android.content;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** What the code asks another program to do; {@link Context#startActivity} hands it to the desktop's Opener. */
public class Intent {

    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_SEND = "android.intent.action.SEND";
    public static final String EXTRA_TEXT = "android.intent.extra.TEXT";

    private final String action;
    private final Uri data;
    private final Map<String, String> extras = new HashMap<>();

    public Intent(String action, Uri uri) {
        this.action = action;
        this.data = uri;
    }

    public String getAction() {
        return action;
    }

    /** Null when the intent was made without one. */
    public Uri getData() {
        return data;
    }

    public Intent putExtra(String name, String value) {
        extras.put(name, value);
        return this;
    }

    /** Null when no text was put under the name. */
    public String getStringExtra(String name) {
        return extras.get(name);
    }
}
