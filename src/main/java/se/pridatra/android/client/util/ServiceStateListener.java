/*
 * Keeps the last service state reported by the telephony framework, so other code can read it on
 * demand instead of handling callbacks.
 */
package se.pridatra.android.client.util;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * PhoneStateListener som håller reda på det senast rapporterade tjänstetillståndet.
 */
public class ServiceStateListener extends PhoneStateListener {
    /**
     * Starts as out of service, so reads made before the first callback report no service.
     */
    private int serviceState = ServiceState.STATE_OUT_OF_SERVICE;

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        this.serviceState = serviceState.getState();
    }

    public int getServiceState() {
        return serviceState;
    }
}
