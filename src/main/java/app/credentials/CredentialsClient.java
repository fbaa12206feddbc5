/*
 * Connects to the credentials binder service through GmsClient, supplying the descriptor, start
 * action, minimum version and extra request Bundle that GmsClient asks for. The options are fixed
 * once in the constructor, so every service request sends the same Bundle. Binders are exposed as
 * CredentialsServiceProxy.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.api.GoogleApiClient;

public final class CredentialsClient extends GmsClient {

   private final s1.a_2.a_3 requestOptions;

   public CredentialsClient(Context context, Looper looper, ClientSettings clientSettings, s1.a_2.a_3 credentialsOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
      super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
      s1.a_2.a_3.a_4 builder;
      // With no options given, the builder starts from s1.a_2.a_3.f. Either way,
      // CredentialsScopes.defaultScope() is passed to builder.a before the options are built.
      if (credentialsOptions == null)
         builder = new s1.a_2.a_3.a_4(s1.a_2.a_3.f);
      else
         builder = new s1.a_2.a_3.a_4(credentialsOptions);
      builder.a(CredentialsScopes.defaultScope());
      requestOptions = new s1.a_2.a_3(builder);
   }

   protected final Bundle getServiceRequestExtraArgs()
   {
      return requestOptions.a();
   }

   protected final IInterface createServiceInterface(IBinder binder)
   {
      if (binder == null)
         return null;
      // In the same process, queryLocalInterface returns the object registered under this
      // descriptor, which is reused when it is a CredentialsServiceProxy. Otherwise the binder is
      // wrapped in a new proxy.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
      if ((localInterface instanceof CredentialsServiceProxy))
         return (CredentialsServiceProxy)localInterface;
      return new CredentialsServiceProxy(binder);
   }

   protected final String getServiceDescriptor()
   {
      return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
   }

   protected final String getStartServiceAction()
   {
      return "com.google.android.gms.auth.api.credentials.service.START";
   }

   public final int getMinApkVersion()
   {
      return 12800000;
   }

}
