/*
 * All settings and session values live in one private preferences file, reached through the
 * Application on each call. AppConfig reads flags, strings and the backend address with fixed
 * defaults; SessionManager turns the stored user and city ids into nullable values.
 */
package via.rider.repository

import android.content.Context
import android.content.SharedPreferences
import com.ridewithvia.jar.jersy.R
import via.rider.ViaRiderApplication
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.infra.utils.Optional

/**
 * The stored config and session. In the full app the config download and the login fill them;
 * here a run or a test writes them.
 */
const val PREFERENCES_NAME = "via.rider.repository"
/**
 * Keys in that file; a stored value overrides the matching default below.
 */
const val BASE_URL = "via.rider.repository.BASE_URL"
const val SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE = "via.rider.repository.SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE"
const val SHOW_ADDITIONAL_SUPPORT_OPTIONS = "via.rider.repository.SHOW_ADDITIONAL_SUPPORT_OPTIONS"
const val PAYMENT_INFO_ENABLED = "via.rider.repository.PAYMENT_INFO_ENABLED"
const val USER_ID = "via.rider.repository.USER_ID"
const val CITY_ID = "via.rider.repository.CITY_ID"

/**
 * Needs ViaRiderApplication.onCreate to have run; before that getInstance throws.
 */
private fun preferences(): SharedPreferences =
    ViaRiderApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

class AppConfig {
    fun showDriverInfoInWaitForRide() = preferences().getBoolean(SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE, false)

    fun showAdditionalSupportOptions() = preferences().getBoolean(SHOW_ADDITIONAL_SUPPORT_OPTIONS, false)

    // Unlike the other flags, this one defaults to true.
    fun isPaymentInfoEnabled() = preferences().getBoolean(PAYMENT_INFO_ENABLED, true)

    /** The backend's address, which points at this machine unless a run stores another. */
    fun getBaseUrl(): String =
        getString(BASE_URL, ViaRiderApplication.getInstance().getString(R.string.backend_base_url))!!

    // The default is returned only when the key is missing.
    fun getString(key: String, defaultValue: String?): String? = preferences().getString(key, defaultValue)
}

class SessionManager {
    /**
     * contains tells a stored 0 from no user; no user gives an empty Optional.
     */
    fun getCredentials(): Optional<WhoAmI> =
        Optional.ofNullable(if (preferences().contains(USER_ID)) WhoAmI(preferences().getLong(USER_ID, 0)) else null)

    fun getCityId(): Long? = if (preferences().contains(CITY_ID)) preferences().getLong(CITY_ID, 0) else null
}
