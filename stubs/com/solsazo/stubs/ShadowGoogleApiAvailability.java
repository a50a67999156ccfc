package com.solsazo.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google Play services being installed: a Robolectric shadow that makes
 * GoogleApiAvailability report them available.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability
{
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
