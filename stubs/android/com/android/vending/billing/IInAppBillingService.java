// Stand-in for com.android.vending.billing.IInAppBillingService (the Play Store's in-app billing
// service, version 3 AIDL; the Play Store is not on these machines) with its Stub. The service
// answers unpaid: getPurchases lists nothing owned, and getBuyIntent answers
// BILLING_UNAVAILABLE with no BUY_INTENT, so no purchase completes. Only a test's own call to
// Stub.setOwnedForTest records an item as owned (then listed by getPurchases, and answered
// ITEM_ALREADY_OWNED by getBuyIntent); nothing in the app calls it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int BILLING_RESPONSE_RESULT_OK = 0;
        static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
        static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

        // Owned in-app items: package name + "/" + sku -> purchase data (JSON).
        private static final Map<String, String> owned = new LinkedHashMap<String, String>();
        private static Stub store;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a bound binder. With no Play Store here nothing answers the bind, so
         * any binder that is not a local service (or none) gets the in-process stand-in store.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            synchronized (owned) {
                if (store == null) {
                    store = new Stub();
                }
                return store;
            }
        }

        /** For tests only: records {@code sku} of {@code packageName} as bought and owned. */
        public static void setOwnedForTest(String packageName, String sku, String developerPayload) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", "test:" + packageName + ":" + sku);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            synchronized (owned) {
                owned.put(packageName + "/" + sku, purchase.toString());
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            synchronized (owned) {
                result.putInt("RESPONSE_CODE", "inapp".equals(type) && owned.containsKey(packageName + "/" + sku)
                        ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                        : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if ("inapp".equals(type)) {
                synchronized (owned) {
                    for (Map.Entry<String, String> item : owned.entrySet()) {
                        if (item.getKey().startsWith(packageName + "/")) {
                            skus.add(item.getKey().substring(packageName.length() + 1));
                            data.add(item.getValue());
                            // Nothing here can sign as the Play Store does.
                            signatures.add("");
                        }
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    }
}
