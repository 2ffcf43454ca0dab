/*
 * Checks that invoking TripDetailsHandleZoomUseCaseInvoke2 on a live map activity for the location
 * permission shows a dialog asking for location access.
 */
package via.rider.features.trip_details.usecase.zoom_handling

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import via.rider.activities.MapActivityKt
import via.rider.util.ViaPermission

@RunWith(RobolectricTestRunner::class)
class TripDetailsHandleZoomUseCaseInvoke2Test {
    @Test
    fun promptsForLocationOnTheActivity() {
        val activity = Robolectric.buildActivity(MapActivityKt::class.java).setup().get()
        TripDetailsHandleZoomUseCaseInvoke2(activity).invoke(setOf(ViaPermission.LOCATION))
        // The prompt is read as the latest AlertDialog recorded by Robolectric's shadow.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Allow location access so that the map can show where you are.", shadowOf(dialog).message)
    }
}
