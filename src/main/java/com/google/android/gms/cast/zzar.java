/*
 * Immutable pair of optional zzap values, the low shelf at id 2 and the high shelf at id 3
 * according to the getter names, written to a Parcel with id 1 reserved; hashCode and equals both
 * consider exactly these two fields.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@ShowFirstParty
@SafeParcelable.Class(creator = "EqualizerSettingsCreator")
@SafeParcelable.Reserved({1})
public final class zzar extends AbstractSafeParcelable {

    public static final Parcelable.Creator<zzar> CREATOR = new p_2();

    // Either shelf may be null; for example, a setting with only a high shelf leaves zza null.
    @Nullable
    @SafeParcelable.Field(getter = "getLowShelf", id = 2)
    private final zzap zza;

    @Nullable
    @SafeParcelable.Field(getter = "getHighShelf", id = 3)
    private final zzap zzb;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = z1.a_2.a(parcel);
        // Each nested zzap is written with the caller's flags, passed through unchanged.
        z1.a_2.s(parcel, 2, this.zza, flags, false);
        z1.a_2.s(parcel, 3, this.zzb, flags, false);
        z1.a_2.b(parcel, start);
    }

    @SafeParcelable.Constructor
    public zzar(@Nullable @SafeParcelable.Param(id = 2) zzap lowShelf, @Nullable @SafeParcelable.Param(id = 3) zzap highShelf) {
        this.zza = lowShelf;
        this.zzb = highShelf;
    }

    @Override
    public final int hashCode() {
        return com.google.android.gms.common.internal.g_2.b(this.zza, this.zzb);
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzar)) {
            return false;
        }
        zzar other = (zzar) obj;
        // Both shelves must match for equality; an object of another type, including null, has
        // already returned false at the instanceof check.
        return com.google.android.gms.cast.internal.a_2.n(this.zza, other.zza) && com.google.android.gms.cast.internal.a_2.n(this.zzb, other.zzb);
    }
}
