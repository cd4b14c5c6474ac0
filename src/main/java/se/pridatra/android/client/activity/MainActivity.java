/*
 * Entry screen that forwards to the map. After the base readiness check, it adjusts the GPS
 * setting and registers the Amazon purchase observer for that store build. It then either
 * finishes, when navigation is already running, or starts ShowMapActivity and clears the rest of
 * the task.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.amazon.inapp.purchasing.PurchasingManager;

import se.pridatra.android.client.amazon.AmazonPurchaseObserver;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;

public class MainActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!checkReady()) {
			return;
		}
		
		if (!Settings.getInstance().isDemoMode()) {
			// Remove GPS usage
			Settings.getInstance().gpsEnabled = false;
		}

		// Calling equals on the literal tolerates a missing build suffix setting, which simply
		// skips the registration.
		if ("AMAZAPPSTORE".equals(AppCore.getInstance().settings.getString("configBuildSuffix"))) {
				PurchasingManager.registerObserver(new AmazonPurchaseObserver(getApplicationContext()));
		}
		
		Intent intent =new Intent(this, ShowMapActivity.class);
		
		// The blackberry_url extra is passed on to the map activity unchanged when present.
		if (getIntent().getStringExtra("blackberry_url") != null)
			intent.putExtra("blackberry_url", getIntent().getStringExtra("blackberry_url"));

		// is navigating?
		if (AppCore.getInstance().navigation.isNavigating()) {
			// Already navigating - exit
			finish();
		}	else {
			// Create new map activity			
			startActivity(intent);
						
			// Clear back stack
			ActivityCompat.finishAffinity(this);
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
