/*
 * Immutable value of three floats, labelled by their getters as frequency, Q factor and gain in
 * dB, written to a Parcel under field ids 2, 3 and 4 with id 1 reserved, and compared field by
 * field; CREATOR supplies the reading side.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@SafeParcelable.Class(creator = "EqualizerBandSettingsCreator")
@SafeParcelable.Reserved({1})
public final class zzap extends AbstractSafeParcelable {

    public static final Parcelable.Creator<zzap> CREATOR = new o_2();

    @SafeParcelable.Field(getter = "getFrequency", id = 2)
    private final float zza;

    @SafeParcelable.Field(getter = "getQFactor", id = 3)
    private final float zzb;

    @SafeParcelable.Field(getter = "getGainDb", id = 4)
    private final float zzc;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = z1.a_2.a(parcel);
        // The ids written here must match the @SafeParcelable.Field and Param ids, or a reader
        // would put the values into the wrong constructor slots.
        z1.a_2.i(parcel, 2, this.zza);
        z1.a_2.i(parcel, 3, this.zzb);
        z1.a_2.i(parcel, 4, this.zzc);
        z1.a_2.b(parcel, start);
    }

    @SafeParcelable.Constructor
    public zzap(@SafeParcelable.Param(id = 2) float frequency, @SafeParcelable.Param(id = 3) float qFactor, @SafeParcelable.Param(id = 4) float gainDb) {
        this.zza = frequency;
        this.zzb = qFactor;
        this.zzc = gainDb;
    }

    @Override
    public final int hashCode() {
        return com.google.android.gms.common.internal.g_2.b(this.zza, this.zzb, this.zzc);
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzap)) {
            return false;
        }
        zzap other = (zzap) obj;
        // Primitive == on floats means 0.0f equals -0.0f, and a NaN field equals nothing, so such
        // an instance is equal only to itself through the identity check.
        return this.zza == other.zza && this.zzb == other.zzb && this.zzc == other.zzc;
    }
}
