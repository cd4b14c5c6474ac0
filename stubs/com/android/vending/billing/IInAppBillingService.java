/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the AIDL interface of the Google
 * Play in-app billing service (version 3), which no Maven registry serves. The Play store is a
 * billing host; here it answers unpaid: billing is supported, nothing is owned, a purchase is
 * answered "item unavailable" and a consumption "item not owned". Only a test's own call to
 * Stub.addOwned(...) makes the store report an owned purchase.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final ArrayList<String> ownedData = new ArrayList<String>();
        private static final ArrayList<String> ownedSignatures = new ArrayList<String>();
        private static final ArrayList<String> ownedTypes = new ArrayList<String>();

        /**
         * For tests only: the store reports this purchase (Play's JSON purchase data) as owned.
         */
        public static synchronized void addOwned(String itemType, String purchaseJson) {
            ownedTypes.add(itemType);
            ownedData.add(purchaseJson);
            ownedSignatures.add("");
        }

        /**
         * Ignores the binder and returns a new local Stub; the AIDL-generated asInterface wraps
         * the binder in a proxy to the Play service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 0 (OK) for any API version and type, without asking Play.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            ArrayList<String> skus = new ArrayList<String>();
            synchronized (Stub.class) {
                for (int i = 0; i < ownedData.size(); i++) {
                    if (ownedTypes.get(i).equals(type)) {
                        data.add(ownedData.get(i));
                        signatures.add(ownedSignatures.get(i));
                        // The SKU list gets empty strings; Play lists each purchase's product id
                        // here.
                        skus.add("");
                    }
                }
            }
            // No INAPP_CONTINUATION_TOKEN is set and the continuationToken argument is ignored, so
            // results are never paged as Play pages them.
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (Stub.class) {
                for (int i = 0; i < ownedData.size(); i++) {
                    if (ownedData.get(i).contains("\"" + purchaseToken + "\"")) {
                        ownedData.remove(i);
                        ownedSignatures.remove(i);
                        ownedTypes.remove(i);
                        return 0;
                    }
                }
            }
            return 8;
        }
    }
}
