/*
 * Holds app-wide configuration: two fixed false switches and one mutable Google billing flag,
 * which starts false and is read and written through static accessors.
 */
package com.minelor.spartanwar.consts;

public class GameConfig {

    public static final boolean NEED_CHECK_SIZE = false;
    public static final boolean NEED_REFRESH_SYS_LOCALE = false;
    private static boolean supportGoogleBilling = false;

    public static boolean isSupportGoogleBilling() {

        return supportGoogleBilling;
    }

    public static void setSupportGoogleBilling(boolean supportGooglePlayPayment) {
        GameConfig.supportGoogleBilling = supportGooglePlayPayment;
    }
}
