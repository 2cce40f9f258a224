/*
 * Returns the lowercase hex SHA-1 of a string's UTF-8 bytes, which is 40 characters, or null after
 * logging if hashing fails.
 */
package com.renlarix.sdk.crypto

import com.renlarix.sdk.StabilityHelper
import java.security.MessageDigest

object Crypto {

    fun sha1(value: String): String? = try {
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        StabilityHelper.logException(this, e)
        null
    }
}
