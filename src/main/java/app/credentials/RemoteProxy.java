/*
 * Client side of a binder call: each request parcel starts with the interface token, and one
 * helper sends it and rethrows any exception the remote side wrote.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

   private final IBinder remote;
   private final String descriptor;

   protected final Parcel newRequestParcel()
   {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(descriptor);
      return parcel;
   }

   /**
    * Flags 0 makes the call wait for the reply. Both parcels are recycled in finally, so callers
    * must not touch data afterwards, even when transact or readException throws.
    */
   protected final void transactAndReadException(int code, Parcel data)
           throws RemoteException
   {
      Parcel reply = Parcel.obtain();
      try {
         this.remote.transact(code, data, reply, 0);
         reply.readException();
      } finally {
         data.recycle();
         reply.recycle();
      }
   }

   protected RemoteProxy(IBinder remote, String descriptor) {
      this.remote = remote;
      this.descriptor = descriptor;
   }

   @Override
   public final IBinder asBinder()
   {
      return this.remote;
   }
}
