/*
 * Shows a fixed layout, with no readiness check and no behaviour beyond what BaseActivity
 * supplies.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

public class DriveReportActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payd_profile);
    }

}
