package parcel.config;

import android.os.Parcel;
import android.os.Parcelable;

import n2.b_2;

public final class ConfigParcelCreator implements Parcelable.Creator {
    /**
     * Reads fields until the position reaches end, then builds a LazyBase. Any of ids 1 to 4
     * missing from the parcel keeps its default: 0 for the ints and true for the flag.
     */
    public final Object createFromParcel(Parcel parcel) {
        int third = 0;
        int end = b_2.z(parcel);
        boolean flag = true;
        int second = 0;
        int first = 0;
        do
        {
            if (parcel.dataPosition() >= end)
            {
                b_2.l(parcel, end);
                return new LazyBase(first, second, third, flag);
            }
            int header = b_2.r(parcel);
            switch (b_2.m(header))
            {
            case 2: // '\002'
                second = b_2.t(parcel, header);
                break;

            case 3: // '\003'
                third = b_2.t(parcel, header);
                break;

            case 4: // '\004'
                flag = b_2.n(parcel, header);
                break;

            case 1: // '\001'
                first = b_2.t(parcel, header);
                break;

            // Ids other than 1 to 4 take this branch instead of failing the read.
            default:
                b_2.y(parcel, header);
                break;
            }
        } while (true);
    }

    public final Object[] newArray(int size)
    {
        return new LazyBase[size];
    }
}
