/*
 * Rebuilds a MediaQueueContainerMetadata from a Parcel. createFromParcel walks the encoded fields
 * up to endpos and stores each value in a local chosen by its id. It then passes all five locals
 * to the constructor in id order 2 to 6, and newArray supplies typed arrays for the
 * Parcelable.Creator contract.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class x0_2 implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel p) {
        int endpos = SafeParcelReader.J(p);
        // Each local keeps its default (null, 0 or 0.0) when its id never appears, so an object
        // that carries only id 3 yields 0 for id 2, two null lists and 0.0 for id 6.
        String stringField3 = null;
        ArrayList metadataList = null;
        ArrayList imageList = null;
        double doubleField6 = 0.0d;
        int intField2 = 0;
        // Reads each field by its id until the end of the object; unknown ids are skipped.
        while (p.dataPosition() < endpos) {
            int header = SafeParcelReader.B(p);
            switch (SafeParcelReader.u(header)) {
                case 2:
                    int value2 = SafeParcelReader.D(p, header);
                    intField2 = value2;
                    break;
                case 3:
                    stringField3 = SafeParcelReader.o(p, header);
                    break;
                case 4:
                    // Ids 4 and 5 both fill ArrayLists, but with the MediaMetadata and WebImage
                    // creators respectively, matching the element types of the constructor's two
                    // list parameters.
                    metadataList = SafeParcelReader.s(p, header, MediaMetadata.CREATOR);
                    break;
                case 5:
                    imageList = SafeParcelReader.s(p, header, WebImage.CREATOR);
                    break;
                case 6:
                    double value6 = SafeParcelReader.x(p, header);
                    doubleField6 = value6;
                    break;
                default:
                    SafeParcelReader.I(p, header);
                    break;
            }
        }
        SafeParcelReader.t(p, endpos);
        return new MediaQueueContainerMetadata(intField2, stringField3, metadataList, imageList, doubleField6);
    }

    @Override
    public Object[] newArray(int n) {
        return new MediaQueueContainerMetadata[n];
    }
}
