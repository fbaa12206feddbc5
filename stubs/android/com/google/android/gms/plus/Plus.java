// Stand-in for com.google.android.gms.plus.Plus (the Google+ API of play-services-plus, which no
// registry here serves and whose service is gone). It plugs into play-services-base's real
// GoogleApiClient as an Api whose client needs no Google Play services: connecting signs in with
// the Google account set on the client builder (setAccountName) or else the first Google account
// on the device (AccountManager); with none, the connection fails with SIGN_IN_REQUIRED and a
// resolution that opens the system's account chooser. AccountApi gives that account's name (its
// e-mail address); PeopleApi has no Google+ profile to give and answers null.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Connecting takes steps on the client's looper. connect picks the account, sets connecting and
 * posts the binding result. When GoogleApiClient later calls getRemoteService, the posted task
 * calls onConnected once and clears connecting. Until then isConnected is false, so AccountApi and
 * PeopleApi throw IllegalStateException through checkConnected. When no account is found, connect
 * posts SIGN_IN_REQUIRED and leaves connecting false and accountName null. disconnect and
 * onUserSignOut drop the account, so a later connect picks it again.
 */
public final class Plus {
    private static final String ACCOUNT_TYPE = "com.google";

    private static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<PlusClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener failedListener) {
                    return new PlusClient(context, looper, settings, callbacks);
                }
            }, CLIENT_KEY);

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            client.getClient(CLIENT_KEY).checkConnected();
            return null;
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            return client.getClient(CLIENT_KEY).checkConnected().accountName;
        }
    };

    private Plus() {
    }

    /** The connection to the signed-in account, made and driven by GoogleApiClient. */
    static final class PlusClient implements Api.Client {
        private final Context context;
        // GoogleApiClient takes its callbacks on its own thread, as a service connection gives them.
        private final Handler handler;
        private final ClientSettings settings;
        private final ConnectionCallbacks callbacks;
        // Set on GoogleApiClient's connecting thread, read on its handler thread.
        private volatile boolean connecting;
        private volatile String accountName;

        PlusClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.settings = settings;
            this.callbacks = callbacks;
        }

        PlusClient checkConnected() {
            if (!isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return this;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            String name = settings.getAccountName();
            if (name == null) {
                android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                name = accounts.length > 0 ? accounts[0].name : null;
            }
            if (name == null) {
                Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE},
                        null, null, null, null);
                final ConnectionResult signInRequired = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.onReportServiceBinding(signInRequired);
                    }
                });
                return;
            }
            connecting = true;
            accountName = name;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                }
            });
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        connecting = false;
                        callbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            accountName = null;
        }

        @Override
        public void disconnect(String reason) {
            disconnect();
        }

        @Override
        public boolean isConnected() {
            return accountName != null && !connecting;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            disconnect();
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return true;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            throw new UnsupportedOperationException("Not a sign-in API");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("Plus: ").append(String.valueOf(accountName)).println();
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
