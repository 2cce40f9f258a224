package com.renlarix.sdk.privacy

import android.preference.PreferenceManager
import com.renlarix.sdk.AppLifecycleHelper

// Reads the IAB TCF v2 consent that a consent platform (such as Google UMP) leaves in the default preferences.
object PrivacyCenter {

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(AppLifecycleHelper.getGlobalContext())

    private fun gdprApplies() = prefs().getInt("IABTCF_gdprApplies", 0) == 1

    // Under the GDPR without consent to store and access information on the device (purpose 1)
    fun isSdkLimitedToSendUserData(): Boolean =
        gdprApplies() && prefs().getString("IABTCF_PurposeConsents", "")?.startsWith("1") != true

    // vendorId: the vendor's id in the IAB Global Vendor List
    fun isVendorEnabled(vendorId: Int): Boolean =
        !gdprApplies() || prefs().getString("IABTCF_VendorConsents", "")?.getOrNull(vendorId - 1) == '1'
}
