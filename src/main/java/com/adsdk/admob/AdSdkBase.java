/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.adsdk.admob;

public abstract class AdSdkBase {
}
