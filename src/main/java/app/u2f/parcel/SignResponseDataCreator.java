/*
 * Rebuilds a SignResponseData from a parcel in the SafeParcelable format. It reads tagged fields
 * up to the end offset taken from the object header. Ids 2, 4 and 5 are kept as byte arrays and id
 * 3 as a string. The values are then passed to the constructor in id order.
 */
package app.u2f.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.u2f.api.common.SignResponseData;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignResponseDataCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end is an absolute parcel position, so the loop below compares it directly with
        // dataPosition().
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte[] firstBytes = null;
        String text = null;
        byte[] secondBytes = null;
        byte[] thirdBytes = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                firstBytes = SafeParcelReader.createByteArray(parcel, header);
            } else if (fieldId == 3) {
                text = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 4) {
                secondBytes = SafeParcelReader.createByteArray(parcel, header);
            } else if (fieldId != 5) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                thirdBytes = SafeParcelReader.createByteArray(parcel, header);
            }
        }
        // Throws unless the read position equals end. Any field absent from the parcel reaches the
        // constructor as null.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignResponseData(firstBytes, text, secondBytes, thirdBytes);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new SignResponseData[i];
    }
}
