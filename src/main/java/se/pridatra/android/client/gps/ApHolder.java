/*
 * Holds one static Notice reference that any caller can replace, read directly through the public
 * field, or test for presence with isSet.
 */
package se.pridatra.android.client.gps;

import se.pridatra.model.Notice;

/**
 * Holds a single shared Notice.
 */
public final class ApHolder {

    public static Notice instance;

    public static void setInstance(Notice notice) {
        instance = notice;
    }

    public static boolean isSet() {
        return instance != null;
    }

}
