/*
 * Wraps a location-permission message in a one-argument function that can be passed wherever a
 * permission-set callback is expected.
 */
package via.rider.features.trip_details.usecase.zoom_handling

import com.ridewithvia.jar.jersy.R
import kotlin.jvm.internal.Lambda
import via.rider.activities.ViaActivity
import via.rider.util.MessageHelper
import via.rider.util.ViaPermission

/**
 * The activity both resolves the string resource and hosts the message.
 */
internal class TripDetailsHandleZoomUseCaseInvoke2(
    private val activity: ViaActivity
) : Lambda<Unit>(1),
    (Set<ViaPermission>) -> Unit {
    // Shows the location permission prompt once the permission result arrives.
    override fun invoke(it: Set<ViaPermission>) {
        // The same text shows whatever the set holds, even when it is empty.
        MessageHelper.showMessage(activity, activity.getString(R.string.permission_location_prompt))
    }
}
