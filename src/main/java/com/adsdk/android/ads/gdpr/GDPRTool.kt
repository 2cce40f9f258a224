/*
 * Maps integer codes to enum constants; containsValue tests a code, while fromValue throws
 * NullPointerException for an unknown one.
 */
package com.adsdk.android.ads.gdpr

enum class GDPRTool(val value: Int) {
    MAX(0),
    GOOGLE_UMP(1);

    companion object {
        fun containsValue(value: Int): Boolean {
            return values().firstOrNull { it.value == value } != null
        }

        fun fromValue(value: Int): GDPRTool {
            return values().firstOrNull { it.value == value }!!
        }
    }
}
