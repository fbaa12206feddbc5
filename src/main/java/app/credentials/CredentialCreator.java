/*
 * Rebuilds a zbp from a Parcel by walking its fields up to the position returned by d2.a_2.N. It
 * keeps the field whose d2.a_2.v value is 1 as a Credential and passes every other field to
 * d2.a_2.M.
 */
package app.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zbp;

public final class CredentialCreator
        implements Parcelable.Creator {

   public final Object createFromParcel(Parcel parcel)
   {
      int end = d2.a_2.N(parcel);
      // Stays null when no field matches case 1, and zbp is then built with null.
      Credential credential = null;
      while (parcel.dataPosition() < end)
      {
         int fieldHeader = d2.a_2.D(parcel);
         switch (d2.a_2.v(fieldHeader))
         {
            default:
               d2.a_2.M(parcel, fieldHeader);
               break;
            case 1:
               credential = d2.a_2.o(parcel, fieldHeader, Credential.CREATOR);
         }
      }
      d2.a_2.u(parcel, end);
      return new zbp(credential);
   }

   public final Object[] newArray(int size) {
      return new zbp[size];
   }

}
