/*
 * Keeps partner ids in a concurrent map that is mirrored to a SharedPreferences file. initialize
 * loads the stored string values, setEidValue updates both the map and the file, and the getters
 * read only the map. clear empties the map but leaves the file as it is.
 */
package com.renlarix.sdk.identity

import com.renlarix.sdk.utils.SharedPreferenceFactorySharedPrefsFactoryClosure
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

// Ids of other partners that the app hands over as they are; kept across starts, sent as eid_<partner>.
internal class GenericEidService {
    private val prefs = SharedPreferenceFactorySharedPrefsFactoryClosure("renlarix_generic_eids")
    private val eids = ConcurrentHashMap<String, String>()

    fun initialize() {
        prefs().fold({}, { stored -> stored.all.forEach { (partner, value) -> if (value is String) eids[partner] = value } })
    }

    fun setEidValue(partner: String, value: String?) {
        if (value == null) eids.remove(partner) else eids[partner] = value
        prefs().fold({}, { it.edit().putString(partner, value).apply() })
    }

    fun getEidId(partner: String): String? = eids[partner]

    fun getAllUrlEncodedEidValues(): Map<String, String> =
        eids.entries.associate { "eid_${it.key}" to URLEncoder.encode(it.value, "UTF-8") }

    fun clear() = eids.clear()
}
