/*
 * Each logger is tagged with its class's simple name, so AnalyticsLogger's lines carry the tag
 * AnalyticsLogger.
 */
package via.rider.infra.logging

import android.util.Log

/** Writes to the Android log under the simple name of the class that logs. */
class ViaLogger private constructor(private val tag: String) {
    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun warning(message: String) {
        Log.w(tag, message)
    }

    companion object {
        @JvmStatic fun getLogger(owner: Class<*>) = ViaLogger(owner.simpleName)
    }
}
