/*
 * Rebuilds a MediaQueueData from a Parcel by reading encoded fields up to endpos into nine locals
 * keyed by ids 2 through 10, then calling the constructor with them in id order; newArray gives
 * typed arrays. Id 6 is decoded as a nested MediaQueueContainerMetadata through that class's
 * CREATOR, and id 8 as a list of MediaQueueItem elements, so the nested parts depend on those two
 * creators.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class z0_2 implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel p) {
        int endpos = SafeParcelReader.J(p);
        // The locals are declared out of id order, but the constructor call at the end restores
        // order 2 to 10; any id absent from the parcel leaves null or 0 in its argument.
        String stringField2 = null;
        String stringField3 = null;
        String stringField5 = null;
        MediaQueueContainerMetadata metadata = null;
        ArrayList items = null;
        long longField10 = 0;
        int intField7 = 0;
        int intField9 = 0;
        int intField4 = 0;
        // Reads each field by its id until the end of the object; unknown ids are skipped.
        while (p.dataPosition() < endpos) {
            int header = SafeParcelReader.B(p);
            switch (SafeParcelReader.u(header)) {
                case 2:
                    String value2 = SafeParcelReader.o(p, header);
                    stringField2 = value2;
                    break;
                case 3:
                    String value3 = SafeParcelReader.o(p, header);
                    stringField3 = value3;
                    break;
                case 4:
                    int value4 = SafeParcelReader.D(p, header);
                    intField4 = value4;
                    break;
                case 5:
                    String value5 = SafeParcelReader.o(p, header);
                    stringField5 = value5;
                    break;
                case 6:
                    MediaQueueContainerMetadata value6 = SafeParcelReader.n(p, header, MediaQueueContainerMetadata.CREATOR);
                    metadata = value6;
                    break;
                case 7:
                    int value7 = SafeParcelReader.D(p, header);
                    intField7 = value7;
                    break;
                case 8:
                    ArrayList value8 = SafeParcelReader.s(p, header, MediaQueueItem.CREATOR);
                    items = value8;
                    break;
                case 9:
                    int value9 = SafeParcelReader.D(p, header);
                    intField9 = value9;
                    break;
                case 10:
                    // Id 10 is the only long field, held in longField10 and passed last to the
                    // constructor.
                    long value10 = SafeParcelReader.F(p, header);
                    longField10 = value10;
                    break;
                default:
                    SafeParcelReader.I(p, header);
                    break;
            }
        }
        SafeParcelReader.t(p, endpos);
        // Argument order must match the MediaQueueData constructor exactly, because neighbouring
        // parameters share the types String and int and a swap would still compile.
        return new MediaQueueData(stringField2, stringField3, intField4, stringField5, metadata, intField7, items, intField9, longField10);
    }

    @Override
    public Object[] newArray(int n) {
        return new MediaQueueData[n];
    }
}
