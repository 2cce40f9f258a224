package com.adsdk.admob

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool
import com.adsdk.android.ads.gdpr.GdprToolStore
import com.adsdk.android.ads.util.OxRemoteConfigHelper

/**
 * Joins the SDK's consent calls (OxConsentManager, the mediation wrappers) to the consent dialogs
 * of [ConsentManager2]: the privacy dialog on first run, the consent dialog when forced.
 */
object PolicyConfig {

    var privacyPolicyUrl: String? = null
        private set

    private var context: Context? = null
    private var tool: GDPRTool? = null
    private var pendingListener: ConsentCheckResultListener? = null

    /**
     * Picks the GDPR tool (the remote one if set, else [tool]) and tells [listener] whether the
     * consent dialog should be shown, once the SDK is initialized. The app passes its privacy policy link
     * as OxConsentManager's app key; the consent dialog links to it.
     */
    fun initGdprDialog(activity: Activity, tool: GDPRTool, policyUrl: String?, listener: ConsentCheckResultListener?) {
        // Keeps the application context rather than the activity, because this object lives for
        // the whole process.
        context = activity.applicationContext
        privacyPolicyUrl = policyUrl
        GdprToolStore.instance.initPreferences(activity)
        OxRemoteConfigHelper.saveGdprTool()
        // A remotely saved tool wins over the one the caller passes.
        this.tool = GdprToolStore.instance.savedTool ?: tool
        // The listener is answered once: here if the SDK is already initialized, otherwise from
        // onSdkInitialized.
        pendingListener = listener
        if (OxAdSdkManager.getInstance().isSdkInitialized) {
            checkConsent()
        }
    }

    /**
     * Passes the saved consent choice to the newly initialized SDK, then answers a pending consent check.
     */
    fun onSdkInitialized(context: Context) {
        this.context = context.applicationContext
        // -1 means no choice has been saved. In that case only users subject to GDPR get the
        // default consent.
        when (ConsentManager2.getInstance(context).getPreferences().getInt("pref_custom_consent_string", -1)) {
            1 -> OxAdSdkManager.getInstance().setHasUserConsent(true, context)
            0 -> OxAdSdkManager.getInstance().setHasUserConsent(false, context)
            else -> if (isSubjectToGDPR()) UnityAdsGdprHelper.applyDefaultGdprConsent(context)
        }
        // Answers a listener left by initGdprDialog while the SDK was not yet initialized.
        checkConsent()
    }

    /**
     * With MAX as the tool, MAX's consent dialog state tells; otherwise the TCF signal
     * (IABTCF_gdprApplies) that a consent platform such as Google UMP leaves in the default preferences.
     */
    fun isSubjectToGDPR(): Boolean {
        // Until initGdprDialog or onSdkInitialized sets a context, no user is treated as subject
        // to GDPR.
        val context = context ?: return false
        if (tool == GDPRTool.MAX) {
            return OxAdSdkManager.getInstance().shouldShowConsentDialog()
        }
        // A missing key reads as 0, so no TCF signal counts as not subject to GDPR.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) == 1
    }

    /**
     * Shows the privacy dialog when the user is subject to GDPR and has not chosen yet, or the
     * consent dialog at once when [force] is set.
     *
     * @return true if a dialog is shown
     */
    fun showConsentDialog(activity: Activity, force: Boolean, dismissCallback: ConsentDialogDismissCallback?): Boolean {
        val manager = ConsentManager2.getInstance(activity)
        // A second dialog is never stacked on a showing one. Forcing skips only the consent check.
        if (manager.isShowing() || !force && !shouldAskConsent()) {
            return false
        }
        AdLogger.logDebug("Show consent dialog, forced: $force")
        manager.setConsentForced(force)
        val dismissListener = ConsentManager2.DismissListener { dismissCallback?.onDismiss() }
        if (force) {
            manager.showConsentDialog(activity, dismissListener)
        } else {
            manager.showPrivacyDialog(activity, dismissListener)
        }
        return true
    }

    private fun shouldAskConsent(): Boolean {
        val context = context ?: return false
        return isSubjectToGDPR() && ConsentManager2.getInstance(context).shouldAskConsent()
    }

    private fun checkConsent() {
        val listener = pendingListener ?: return
        // Cleared before the call, so each listener is answered at most once, even if it calls
        // back in here.
        pendingListener = null
        listener.onConsentCheckResult(shouldAskConsent())
    }
}
