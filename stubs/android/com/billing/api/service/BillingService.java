// Stand-in for com.billing.api.service.BillingService, the in-app billing service interface under
// the name ShooterActivity uses (bound with the same "com.android.vending.billing.
// InAppBillingService.BIND" action): it is the Play Store's billing service, so it answers exactly
// as the com.android.vending.billing.IInAppBillingService stand-in does (unpaid; see there).
package com.billing.api.service;

import android.os.IBinder;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;

public interface BillingService extends IInAppBillingService {
    class Stub extends IInAppBillingService.Stub implements BillingService {
        private static BillingService.Stub store;

        /** The service behind a bound binder; see IInAppBillingService.Stub.asInterface. */
        public static BillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
                if (local instanceof BillingService) {
                    return (BillingService) local;
                }
            }
            synchronized (BillingService.Stub.class) {
                if (store == null) {
                    store = new BillingService.Stub();
                }
                return store;
            }
        }
    }
}
