/*
 * Service side of a binder call: it registers itself under a descriptor and checks the caller's
 * interface token before handing a transaction to the overridable onRemoteTransaction.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
           throws RemoteException
   {
      // codes above the user range are offered to the framework first
      if (code > 16777215)
      {
         // Codes that super does not handle still reach onRemoteTransaction. Codes in the user
         // range must carry this binder's interface token, or enforceInterface throws
         // SecurityException.
         if (super.onTransact(code, data, reply, flags))
            return true;
      }
      else
         data.enforceInterface(getInterfaceDescriptor());
      return onRemoteTransaction(code, data, reply, flags);
   }

   protected RemoteStub(String interfaceDescriptor)
   {
      // attachInterface lets queryLocalInterface return this object to callers in the same
      // process, so a local caller can skip the proxy.
      attachInterface(this, interfaceDescriptor);
   }

   protected boolean onRemoteTransaction(int requestCode, Parcel requestParcel, Parcel responseParcel, int flags)
   {
      throw null;
   }

   @Override
   public final IBinder asBinder() {
      return this;
   }

}
