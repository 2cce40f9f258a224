/*
 * Receives whether SDK initialization succeeded, with no error details.
 */
package com.renlarix.sdk

interface SdkInitListener {
    fun onInitSuccess()
    fun onInitError()
}
