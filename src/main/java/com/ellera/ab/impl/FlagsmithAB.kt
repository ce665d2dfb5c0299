/*
 * Implements IAB on a Flagsmith client built from an API key and an optional API URL. Every call
 * fetches flags again: environment flags for global scope, or identity flags for the stored user
 * id and traits otherwise. Values are cast to the requested type, and any mismatch or exception
 * gives the default, with exceptions printed. setProfile replaces the traits used by later
 * identity lookups, and destroy clears them and stops polling.
 */
package com.ellera.ab.impl

import com.ellera.ab.IAB
import com.flagsmith.FlagsmithClient
import com.flagsmith.models.Flags

class FlagsmithAB(apiKey: String, uid: String? = null, apiUrl: String? = null) : IAB {
    private val userId = uid
    private val client: FlagsmithClient = FlagsmithClient.newBuilder().setApiKey(apiKey)
        .apply { if (apiUrl != null) withApiUrl(apiUrl) }.build()
    private val traits = mutableMapOf<String, Any>()

    /**
     * This class keeps no cache, so each getter and each isABEnabled call makes its own client
     * request.
     */
    private fun fetchFlags(global: Boolean): Flags {
        return if (global) {
            client.environmentFlags
        } else {
            client.getIdentityFlags(userId, traits)
        }
    }

    override fun isABEnabled(name: String, global: Boolean): Boolean {
        return try {
            fetchFlags(global).isFeatureEnabled(name)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun getABString(name: String, defaultValue: String?, global: Boolean): String? {
        return try {
            fetchFlags(global).getFeatureValue(name) as? String ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    override fun getABInt(name: String, defaultValue: Int, global: Boolean): Int {
        return try {
            // Only a boxed Int matches here, so a value held as Long or Double returns
            // defaultValue. getABLong and getABFloat instead accept any Number.
            fetchFlags(global).getFeatureValue(name) as? Int ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    override fun getABLong(name: String, defaultValue: Long, global: Boolean): Long {
        // Any Number is converted, and toLong truncates, so a Double of 2.9 becomes 2.
        return try {
            (fetchFlags(global).getFeatureValue(name) as? Number)?.toLong() ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    override fun getABFloat(name: String, defaultValue: Float, global: Boolean): Float {
        return try {
            (fetchFlags(global).getFeatureValue(name) as? Number)?.toFloat() ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    override fun getABBoolean(name: String, defaultValue: Boolean, global: Boolean): Boolean {
        return try {
            fetchFlags(global).getFeatureValue(name) as? Boolean ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    override fun setProfile(values: Map<String, Any>) {
        // With no user id or an empty map, the existing traits stay as they are. Otherwise every
        // value is stored as its string form, so 42 becomes "42".
        if (userId.isNullOrEmpty() || values.isEmpty()) return
        traits.clear()
        traits.putAll(values.mapValues { it.value?.toString() ?: "" })
    }

    override fun destroy() {
        traits.clear()
        try {
            // pollingManager may be null, and a failure while stopping is printed rather than
            // thrown.
            client.pollingManager?.stopPolling()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
