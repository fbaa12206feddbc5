/*
 * Uses the same parcel walk as CredentialCreator, but the Credential read under case 1 is wrapped
 * in a zbu instead of a zbp.
 */
package app.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zbu;

public final class CredentialResponseCreator
        implements Parcelable.Creator {

   public final Object createFromParcel(Parcel parcel) {
      // Despite its name, this is the position the loop reads up to, and the same value is handed
      // to d2.a_2.u afterwards.
      int header = d2.a_2.N(parcel);
      // Null unless a case 1 field is read.
      Credential credential = null;
      while (parcel.dataPosition() < header) {
         int fieldHeader = d2.a_2.D(parcel);
         switch (d2.a_2.v(fieldHeader)) {
            default:
               d2.a_2.M(parcel, fieldHeader);
               break;
            case 1:
               credential = d2.a_2.o(
                       parcel, fieldHeader, Credential.CREATOR);
         }
      }
      d2.a_2.u(parcel, header);
      return new zbu(credential);
   }

   public final Object[] newArray(int size) {
      return new zbu[size];
   }
}
