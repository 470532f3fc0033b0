/*
 * Rebuilds a MediaQueueItem from a Parcel: fields are read in any order up to an end position,
 * matched by field number into locals, then passed to the constructor. newArray supplies typed
 * arrays for the Parcelable machinery.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class b1_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.J(parcel);
        int id = 0;
        boolean onLoadRequested = false;
        double preloadTime = 0.0;
        double duration = 0.0;
        double offset = 0.0;
        MediaInfo mediaInfo = null;
        long[] activeTrackIds = null;
        String extra = null;
        // Loops while the read position is before end, dispatching each header on the number that
        // u returns for it.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.B(parcel);
            switch (SafeParcelReader.u(header)) {
                // Field numbers 2 to 9 map onto the locals; a field that is absent keeps its
                // default of 0, false, 0.0 or null.
                case 2:
                    mediaInfo = SafeParcelReader.n(parcel, header, MediaInfo.CREATOR);
                    break;
                case 3:
                    id = SafeParcelReader.D(parcel, header);
                    break;
                case 4:
                    onLoadRequested = SafeParcelReader.v(parcel, header);
                    break;
                case 5:
                    preloadTime = SafeParcelReader.x(parcel, header);
                    break;
                case 6:
                    duration = SafeParcelReader.x(parcel, header);
                    break;
                case 7:
                    offset = SafeParcelReader.x(parcel, header);
                    break;
                case 8:
                    activeTrackIds = SafeParcelReader.k(parcel, header);
                    break;
                case 9:
                    extra = SafeParcelReader.o(parcel, header);
                    break;
                default:
                    SafeParcelReader.I(parcel, header);
                    break;
            }
        }
        SafeParcelReader.t(parcel, end);
        // Constructor order differs from field order: mediaInfo (field 2) comes first, then id
        // (field 3) and the rest in number order.
        return new MediaQueueItem(mediaInfo, id, onLoadRequested, preloadTime, duration, offset, activeTrackIds, extra);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MediaQueueItem[size];
    }
}
