/*
 * A process-wide facade that sends every flag lookup to one IAB delegate installed by init. Each
 * typed getter first asks isABEnabled for the same scope and only then asks the delegate for a
 * value. It returns the caller's default when no delegate is set, the flag is disabled, or the
 * delegate gives null. getABJson builds on getABString and parses that string with the shared Gson
 * instance. Lookups made before init always get defaults.
 */
package com.ellera.ab

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Suppress("unused")
object AB : IAB {
    /**
     * Stays null until init, so every override uses a safe call on it.
     */
    private var delegate: IAB? = null
    private var debug: Boolean = false

    /**
     * Public because the public inline getABJson is expanded at call sites outside this object and
     * can only reach public members.
     */
    val gson = Gson()

    /**
     * Calling it again replaces both the delegate and the debug switch without destroying the old
     * delegate.
     */
    fun init(ab: IAB, debug: Boolean) {
        this.delegate = ab
        this.debug = debug
    }

    override fun isABEnabled(name: String, global: Boolean): Boolean {
        return delegate?.isABEnabled(name, global) ?: false
    }

    override fun getABString(name: String, defaultValue: String?, global: Boolean): String? {
        val value = when {
            global && isABEnabled(name, true) -> {
                delegate?.getABString(name, defaultValue, true)
            }

            // In user scope, a null value recurses into the global lookup, which checks global
            // enablement itself. For example, a null user value with the flag enabled globally at
            // "x" gives "x", or defaultValue if the flag is disabled globally. Both calls log a
            // line.
            !global && isABEnabled(name, false) -> {
                delegate?.getABString(name, defaultValue, false) ?: getABString(name, defaultValue, true)
            }

            else -> defaultValue
        }
        log("getABString($name, global: $global)=$value")
        return value
    }

    override fun getABInt(name: String, defaultValue: Int, global: Boolean): Int {
        // Unlike getABString, the numeric and boolean getters never fall back from user scope to
        // global scope.
        val value = if (isABEnabled(name, global)) {
            delegate?.getABInt(name, defaultValue, global) ?: defaultValue
        } else {
            defaultValue
        }
        log("getABInt($name, global: $global)=$value")
        return value
    }

    override fun getABLong(name: String, defaultValue: Long, global: Boolean): Long {
        val value = if (isABEnabled(name, global)) {
            delegate?.getABLong(name, defaultValue, global) ?: defaultValue
        } else {
            defaultValue
        }
        log("getABLong($name, global: $global)=$value")
        return value
    }

    override fun getABFloat(name: String, defaultValue: Float, global: Boolean): Float {
        val value = if (isABEnabled(name, global)) {
            delegate?.getABFloat(name, defaultValue, global) ?: defaultValue
        } else {
            defaultValue
        }
        log("getABFloat($name, global: $global)=$value")
        return value
    }

    override fun getABBoolean(name: String, defaultValue: Boolean, global: Boolean): Boolean {
        val value = if (isABEnabled(name, global)) {
            delegate?.getABBoolean(name, defaultValue, global) ?: defaultValue
        } else {
            defaultValue
        }
        log("getABBoolean($name, global: $global)=$value")
        return value
    }

    override fun setProfile(values: Map<String, Any>) {
        delegate?.setProfile(values)
    }

    override fun destroy() {
        delegate?.destroy()
    }

    /**
     * Null is passed as the default, so a disabled or missing flag yields a null string, which
     * Gson maps to null and then to defaultValue. Malformed JSON is caught and also gives
     * defaultValue. The anonymous TypeToken keeps generic arguments of T, such as List<String>.
     */
    inline fun <reified T> getABJson(name: String, defaultValue: T, global: Boolean): T {
        val json = getABString(name, null, global)
        return try {
            gson.fromJson(json, object : TypeToken<T>() {}.type) ?: defaultValue
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    private fun log(s: String) {
        if (debug) {
            println(s)
        }
    }
}
