/*
 * Reads and sets the user's ad consent status through the consent library's shared
 * ConsentInformation instance for the given context.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/** The user's ads consent (GDPR), kept by the consent library. */
public class GDPRChecker {
    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.getInstance(context);
    }

    public static void setConsentStatus(Context context, ConsentStatus status) {
        // The status goes into that shared instance, so any later getConsentInformation call sees
        // the new value.
        getConsentInformation(context).setConsentStatus(status);
    }
}
