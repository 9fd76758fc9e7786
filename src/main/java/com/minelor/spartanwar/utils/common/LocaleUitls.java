/*
 * Converts language codes between three schemes: the short codes Lua uses, iOS-style codes such as
 * zh_Hans, and Java language codes, and maps iOS-style codes to a Locale. Lua codes become
 * iOS-style codes first; the other methods start from an iOS-style or Java code.
 */
package com.minelor.spartanwar.utils.common;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;

import java.util.Locale;

public class LocaleUitls {
    private static final String TAG = "LocaleUitls";
    private static final boolean DEBUG = false;

    /**
     * Unrecognised Lua codes, "en" included, map to "en"; e.g. "ger" becomes "de". A null argument
     * throws, because equals is called on it.
     */
    public static String getIOSLanguageCodeFromLua(String langCode) {
        String iOSLangCode = "en";
        if (langCode.equals("cn")) {
            iOSLangCode = "zh_Hans";
        } else if (langCode.equals("zh")) {
            iOSLangCode = "zh_Hant";
        } else if (langCode.equals("jp")) {
            iOSLangCode = "ja";
        } else if (langCode.equals("ger")) {
            iOSLangCode = "de";
        } else if (langCode.equals("fr")) {
            iOSLangCode = "fr";
        } else if (langCode.equals("kr")) {
            iOSLangCode = "ko";
        } else if (langCode.equals("it")) {
            iOSLangCode = "it";
        } else if (langCode.equals("po")) {
            iOSLangCode = "pt";
        } else if (langCode.equals("sp")) {
            iOSLangCode = "es";
        } else if (langCode.equals("ru")) {
            iOSLangCode = "ru";
        }

        return iOSLangCode;
    }

    /**
     * Both Chinese variants collapse to "zh", so the script is lost; every other code is returned
     * unchanged.
     */
    public static String getJavaLanguageCodeFromIOS(String iOSLangCode) {
        String langCode = iOSLangCode;
        if (iOSLangCode.equals("zh_Hans")) {
            langCode = "zh";
        } else if (iOSLangCode.equals("zh_Hant")) {
            langCode = "zh";
        }

        return langCode;
    }

    public static String getIOSLanguageCodeFromJava(String langCode) {
        String iOSLangCode = langCode;
        // Recovers the Chinese variant that getJavaLanguageCodeFromIOS drops by reading it from
        // the app's language string resource; the match ignores case, so "ZH" also qualifies.
        if (langCode.compareToIgnoreCase("zh") == 0) {
            iOSLangCode = GameActivity.gameActivity.getString(R.string.language);
        }

        return iOSLangCode;
    }

    public static Locale getLocaleByIOSLanguageCode(String iOSLangCode) {
        // Unknown codes fall back to Locale.US; Portuguese, Spanish and Russian are built from a
        // bare language code with no country, e.g. "pt" becomes new Locale("pt").
        Locale locale = Locale.US;
        if (iOSLangCode.equals("zh_Hans")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (iOSLangCode.equals("zh_Hant")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (iOSLangCode.equals("ja")) {
            locale = Locale.JAPAN;
        } else if (iOSLangCode.equals("de")) {
            locale = Locale.GERMANY;
        } else if (iOSLangCode.equals("fr")) {
            locale = Locale.FRANCE;
        } else if (iOSLangCode.equals("ko")) {
            locale = Locale.KOREA;
        } else if (iOSLangCode.equals("it")) {
            locale = Locale.ITALY;
        } else if (iOSLangCode.equals("pt")) {
            locale = new Locale("pt");
        } else if (iOSLangCode.equals("es")) {
            locale = new Locale("es");
        } else if (iOSLangCode.equals("ru")) {
            locale = new Locale("ru");
        }

        return locale;
    }
}
