/*
 * Callbacks a banner uses to report ads and reach its activity.
 */
package se.pridatra.android.client.ads;

import android.app.Activity;

public interface AdHost {

    void onAdLoaded();

    void onAdStale();

    Activity getActivity();
}
