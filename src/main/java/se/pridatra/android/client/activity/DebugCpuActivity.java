/*
 * Shows the device's CPU description in one text view once the base activity reports it is ready.
 * When not ready, onCreate stops before any layout is set.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.device.DeviceInfo;

public class DebugCpuActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves the activity with no content view, so the view lookup below is
        // never reached.
        if (!checkReady()) {
            return;
        }

        // The layout is expected to hold a TextView with the id used next.
        setContentView(R.layout.activity_debug_cpu);

        TextView view = (TextView)findViewById(R.id.cpu_info_display);
        view.setText(DeviceInfo.getCpuInfo());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkReady runs only while restarting is false, and its result changes nothing further
        // here.
        if (!restarting && checkReady()) {
            return;
        }
    }
}
