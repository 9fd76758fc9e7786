/*
 * Declares an empty class with no fields or methods.
 */
package com.minelor.spartanwar.thirdparty.alipay;

public class AlipayUtils {
}
