/*
 * Declares an empty public class with no fields or methods.
 */
package com.dralero.weixun.util;

public class UsbDeviceUtil {
}
