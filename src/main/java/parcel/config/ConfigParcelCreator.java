/*
 * Rebuilds a LazyBase from a parcel in the SafeParcelReader field format: the object header gives
 * the end position, then each field header's id routes an int or a boolean into one of four locals
 * until that end is reached. Ids 1 to 3 are ints and id 4 is the flag; fields that never appear
 * keep their defaults of 0 and true.
 */
package parcel.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConfigParcelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int third = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean flag = true;
        int second = 0;
        int first = 0;
        do
        {
            if (parcel.dataPosition() >= end)
            {
                // Checks that reading stopped exactly at the end position from the header.
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new LazyBase(first, second, third, flag);
            }
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
            case 2: // '\002'
                second = SafeParcelReader.readInt(parcel, header);
                break;

            case 3: // '\003'
                third = SafeParcelReader.readInt(parcel, header);
                break;

            case 4: // '\004'
                flag = SafeParcelReader.readBoolean(parcel, header);
                break;

            case 1: // '\001'
                first = SafeParcelReader.readInt(parcel, header);
                break;

            default:
                // Skipping unknown ids lets parcels that carry extra fields still be read.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;
            }
        } while (true);
    }

    public final Object[] newArray(int size)
    {
        return new LazyBase[size];
    }
}
