/*
 * Rebuilds a RegisteredKey from a parcel in the SafeParcelable format. The object header gives the
 * end offset, and tagged fields are read until that offset. The collected values then go to the
 * constructor in field-id order. newArray gives the Parcelable framework typed arrays.
 */
package app.u2f.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.KeyHandle;
import com.google.android.gms.fido.u2f.api.common.RegisteredKey;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RegisteredKeyCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute parcel position where this object's fields stop, not a length.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        KeyHandle keyHandle = null;
        String firstString = null;
        String secondString = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                keyHandle = SafeParcelReader.createParcelable(parcel, header, KeyHandle.CREATOR);
            } else if (fieldId == 3) {
                firstString = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondString = SafeParcelReader.createString(parcel, header);
            }
        }
        // Throws unless reading stopped exactly at end. Any field absent from the parcel reaches
        // the constructor as null.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RegisteredKey(keyHandle, firstString, secondString);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new RegisteredKey[i];
    }
}
