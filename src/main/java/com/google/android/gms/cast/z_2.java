/*
 * Immutable value of three floats, equal only when all three match, which writes itself into a
 * Parcel as fields 2, 3 and 4. CREATOR supplies the Parcelable.Creator that rebuilds it.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class z_2 extends ParcelBase {

    public static final Parcelable.Creator<z_2> CREATOR = new A_2();
    private final float a;
    private final float b;
    private final float c;

    public z_2(float a, float b, float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof z_2)) {
            return false;
        }
        z_2 other = (z_2) obj;
        return a == other.a && b == other.b && c == other.c;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(a, b, c);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The position returned by start must be passed to finish once the last field is written,
        // and the fields go out in id order.
        int start = ParcelWriter.start(dest);
        ParcelWriter.writeFloat(dest, 2, a);
        ParcelWriter.writeFloat(dest, 3, b);
        ParcelWriter.writeFloat(dest, 4, c);
        ParcelWriter.finish(dest, start);
    }
}
