/*
 * Builds the terms-of-service and privacy-policy URLs from device region, system language, time
 * zone and app language, and keeps the user's agreement as one boolean in private
 * SharedPreferences. isAgreed and setAgreed use the same preferences file and key, so later
 * isAgreed calls return what setAgreed stored. A null context falls back to the application
 * context, which BELSANOApplication sets in its onCreate.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsano.helper.utils.NBUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AgreementChecker {
    protected static HashMap getUrlMap() {
        HashMap params = new HashMap();
        params.put("terms_of_service", getTermsOfServiceUrl());
        params.put("privacy_policy", getPrivacyPolicyUrl());
        return params;
    }

    /**
     * Returns false until setAgreed has stored true.
     */
    protected static boolean isAgreed(Context context) {
        if (context == null) {
            context = BELSANOApplication.getAppContext();
        }
        SharedPreferences mSP = context.getSharedPreferences("NBAGAgreement", Context.MODE_PRIVATE);
        return mSP.getBoolean("NBAGAgreement", false);
    }

    protected static void setAgreed(Context context, boolean isAgreed) {
        if (context == null) {
            context = BELSANOApplication.getAppContext();
        }
        SharedPreferences mSP = context.getSharedPreferences("NBAGAgreement", Context.MODE_PRIVATE);
        // commit writes synchronously, so an isAgreed call right after this, or a process exit,
        // sees the new value.
        mSP.edit().putBoolean("NBAGAgreement", isAgreed).commit();
    }

    private static HashMap buildCommonParams() {
        HashMap params = new HashMap();
        params.put("region", Locale.getDefault().getCountry());
        params.put("lang", NBUtils.getSystemLanguage().toString());
        params.put("", TimeZone.getDefault().getID());
        params.put("applang", NBUtils.getAppLanguageString());
        return params;
    }

    public static String getPrivacyPolicyUrl() {
        HashMap params = buildCommonParams();
        return BelsaNoCore.getInstance().buildAuthUrl(ConstNB.API_HOST + "", false, params);
    }

    public static String getTermsOfServiceUrl() {
        HashMap params = buildCommonParams();
        return BelsaNoCore.getInstance().buildAuthUrl(ConstNB.API_HOST + "", false, params);
    }
}
