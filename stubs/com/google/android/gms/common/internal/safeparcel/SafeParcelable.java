// Stand-in for play-services-basement's SafeParcelable, which cannot be had here: only the Parcelable the app implements.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
