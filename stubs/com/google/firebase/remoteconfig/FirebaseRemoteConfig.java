// Stand-in for Firebase Remote Config: no config service is rebuilt. Values are the in-app
// defaults given to setDefaultsAsync (an XML resource or a map); a fetch changes nothing.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> values = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    /**
     * Always succeeds here; Firebase's getInstance() throws IllegalStateException when the default
     * FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads a {@code <defaultsMap>} of {@code <entry><key>..</key><value>..</value></entry>} from
     * the running application's resources; the values replace the current ones at once.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            values = Collections.unmodifiableMap(readDefaults(applicationContext().getResources().getXml(resourceId)));
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The given values (each as its String.valueOf) replace the current ones at once.
     */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // A byte[] value becomes its array identity string here, whereas Firebase decodes the
            // bytes into text.
            copy.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        values = Collections.unmodifiableMap(copy);
        return Tasks.forResult(null);
    }

    /**
     * There is no server to fetch from: completes at once with false, nothing was activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * @return true for the values 1, true, t, yes, y and on (any case); false otherwise or when the
     * key has no value
     */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && TRUE_VALUE.matcher(value).matches();
    }

    /**
     * @return the value, or "" when the key has none
     */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * @return the value as a long, or 0 when the key has none or it is not a number
     */
    public long getLong(String key) {
        String value = values.get(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                // Not a number: the static default below.
            }
        }
        return 0L;
    }

    private static Map<String, String> readDefaults(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        Map<String, String> defaults = new HashMap<>();
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                    }
                }
            }
        } finally {
            parser.close();
        }
        return defaults;
    }

    /**
     * The running Application: getInstance() is given no Context.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application to read the defaults from", e);
        }
    }
}
