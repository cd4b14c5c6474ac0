/*
 * Builds a mobile redirect URI from a format string resource, the client ID and the redirect URI.
 * It then starts an ACTION_VIEW activity for that URI, so the system opens whatever app handles
 * it.
 */
package com.uber.sdk.android.core.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.uber.sdk.android.core.R;

/**
 * Opens the formatted mobile redirect URI with a view intent.
 */
public class a_2 implements com.uber.sdk.android.core.a_2 {
    @NonNull private final Context a;
    @NonNull private final String b;
    private final String c_3;

    public a_2(@NonNull final Context context,
               @NonNull final String clientId,
               @NonNull final String redirectUri) {
        this.a = context;
        this.b = clientId;
        this.c_3 = redirectUri;
    }

    public void a() {
        // The client ID fills the first format slot and the redirect URI the second.
        String mobileRedirectUri = String.format(
                a.getResources().getString(R.string.ub__mobile_redirect),
                b,
                c_3);

        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mobileRedirectUri)));
    }
}
