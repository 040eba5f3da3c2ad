// Stand-in for Google Play services' advertising id service (an ad service): a Binder that answers
// transaction 1 with the id that it was made with, once the caller's interface token checks out.
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

public class AdvertisingIdStandIn extends Binder {
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String advertisingId;

    public AdvertisingIdStandIn(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Only getId is served; the Play services binder also answers the limit-ad-tracking query.
        if (code != 1) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        Log.i("AdvertisingId", "getId " + advertisingId);
        reply.writeNoException();
        reply.writeString(advertisingId);
        return true;
    }
}
