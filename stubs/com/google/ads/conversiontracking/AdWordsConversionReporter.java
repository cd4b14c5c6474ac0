/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter of the AdWords
 * conversion tracking SDK (ad reporting, not served here): plain, it reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    /**
     * Sends nothing; the SDK reports the conversion to Google Ads.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
    }
}
