/*
 * Helpers for fallback values, network state and an optional value.
 */
package via.rider.infra.utils

import android.content.Context
import android.net.ConnectivityManager
import java.util.function.Supplier

object ObjectUtils {
    /** The supplier's value, or the fallback when the supplier throws or gives null. */
    @JvmStatic
    fun <T> resolveOrElse(supplier: Supplier<T?>, fallback: T): T =
        try {
            // Errors, which are not Exceptions, still propagate.
            supplier.get() ?: fallback
        } catch (e: Exception) {
            fallback
        }
}

object ConnectivityUtils {
    /**
     * False when there is no connectivity service or no active network.
     */
    @JvmStatic
    fun isConnected(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}

class Optional<T> private constructor(private val value: T?) {
    fun isPresent() = value != null

    /**
     * Throws NullPointerException when empty, so check isPresent first.
     */
    fun get(): T = value!!

    companion object {
        @JvmStatic fun <T> ofNullable(value: T?) = Optional(value)
    }
}
