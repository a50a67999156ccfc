package com.solsazo.stubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for Google sign-in's token service (Play services' GoogleAuthUtil, which
 * GoogleAccountCredential asks): a Robolectric shadow that hands out the token in {@link #token}
 * for any account and scope. TasksServer accepts only the token it was made with, so another
 * value here is a token the service refuses.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil
{
    public static final String TOKEN = "stand-in-token";
    public static String token = TOKEN;

    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
    {
        return token;
    }

    /** Nothing is cached, so there is nothing to drop. */
    @Implementation
    protected static void invalidateToken(Context context, String token)
    {
    }

    @Resetter
    public static void reset()
    {
        token = TOKEN;
    }
}
