/*
 * An Activity subclass with no members, keeping every Activity default.
 */
package com.minelor.spartanwar.thirdparty.alipay;

import android.app.Activity;

public class AlipayProxyActivity extends Activity {
}
