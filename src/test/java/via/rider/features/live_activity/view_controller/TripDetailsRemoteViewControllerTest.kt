/*
 * Checks how TripDetailsRemoteViewController turns a trip model into a notification: it is posted
 * through the application's NotificationManager, read back by id 42, and its collapsed and
 * expanded RemoteViews are inflated to check texts, which of the QR, full-driver and
 * partial-driver boxes shows, the night colour, the tap intent and the impressions logged to
 * AnalyticsLogger.
 */
package via.rider.features.live_activity.view_controller

import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.ridewithvia.jar.jersy.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import via.rider.activities.MapActivityKt
import via.rider.features.live_activity.data.TripPushNotificationRideStatus
import via.rider.features.live_activity.data.TripPushNotificationRideStatus.DRIVER_IS_HERE
import via.rider.features.live_activity.data.TripPushNotificationRideStatus.WAIT_FOR_RIDE
import via.rider.features.live_activity.ui.DriverDetailsUiModel
import via.rider.features.live_activity.ui.TripDetailsNotificationUIModel
import via.rider.waitUntil

@RunWith(RobolectricTestRunner::class)
class TripDetailsRemoteViewControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    // What the push receiver of the full app does: one controller for the live trip slot.
    private val controller = TripDetailsRemoteViewController(
        context, context.packageName, notificationManager, 42,
        NotificationCompat.Builder(context, "live_activity_channel_id").setSmallIcon(R.drawable.ic_driver_plex)
    )

    /**
     * Defaults: rider "7", visual id V12, ETA text "5 min" and 300L, which the impression reports
     * as driver_eta=300; showQr stays null unless a case sets it.
     */
    private fun model(
        status: TripPushNotificationRideStatus?,
        driver: DriverDetailsUiModel? = DriverDetailsUiModel("Dana", "Ford Transit", "ABC123"),
        showQr: Boolean? = null,
        visualId: String = "V12",
        eta: String? = "5 min",
    ) = TripDetailsNotificationUIModel("7", visualId, status, "Arriving", "Look for the van", eta, 300L, showQr, driver)

    private fun posted() = shadowOf(notificationManager).getNotification(42)

    /**
     * apply() inflates the RemoteViews into real views under a throwaway parent so their text and
     * visibility can be read.
     */
    private fun RemoteViews.inflate(): View = apply(context, FrameLayout(context))

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun postsTheTripWithTheDriversImageAndOpensTheMapOnTap() {
        // The driver image is a PNG from the source tree copied to a temp file and passed as a
        // file URI; the relative path needs the module directory as working directory.
        val image = File.createTempFile("driver", ".png").apply { deleteOnExit() }
        File("src/main/res/drawable/ic_passengers_two_black.png").copyTo(image, overwrite = true)
        val model = model(WAIT_FOR_RIDE, DriverDetailsUiModel("Dana", "Ford Transit", "ABC123", Uri.fromFile(image).toString()))
        controller.showNotification(model)

        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("live_activity_channel_id").importance)
        val notification = posted()
        assertEquals("Arriving", notification.contentView.inflate().text(R.id.title))
        val expanded = notification.bigContentView.inflate()
        assertEquals(listOf("Arriving", "Look for the van", "5 min", "Dana", "Ford Transit", "ABC123"),
            listOf(R.id.title, R.id.subtitle, R.id.eta, R.id.driverName, R.id.vanInfo, R.id.licensePlateFull).map { expanded.text(it) })
        assertEquals(View.VISIBLE, expanded.requireViewById<View>(R.id.separatingDot).visibility)
        assertEquals(View.VISIBLE, expanded.requireViewById<View>(R.id.driverInfoBoxFull).visibility)
        // Exactly one impression; notification_text joins title, ETA text and subtitle with
        // spaces, and ride_id carries the visual id.
        assertEquals(listOf("live_activity_impression {rider_id=7, ride_id=V12, status=WAIT_FOR_RIDE, driver_name=Dana, driver_eta=300, notification_text=Arriving 5 min Look for the van}"),
            ShadowLog.getLogsForTag("AnalyticsLogger").map { it.msg })

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MapActivityKt::class.java.name, tap.component!!.className)
        assertEquals("V12", (tap.getSerializableExtra("push_ui_model") as TripDetailsNotificationUIModel).visualId)

        // After cancelling, the controller is expected to post again by itself, this time with the
        // driver's image decoded as a bitmap 24 pixels wide.
        notificationManager.cancel(42)
        waitUntil { posted() != null }
        val driverImage = posted().bigContentView.inflate().requireViewById<ImageView>(R.id.driverImage)
        assertEquals(24, (driverImage.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun theDriverBoxFollowsTheStatusAndTheDriverDetails() {
        val boxes = listOf(R.id.qrInfoBox, R.id.driverInfoBoxFull, R.id.driverInfoBoxPartial)
        fun show(model: TripDetailsNotificationUIModel): View {
            controller.showNotification(model)
            return posted().bigContentView.inflate()
        }
        fun View.visibleBoxes() = boxes.filter { requireViewById<View>(it).visibility == View.VISIBLE }

        // showQr true shows only the QR box, labelled "Vehicle V12" from the visual id; a driver
        // with only a name gets the partial box, one with only a car model the full box.
        val qr = show(model(WAIT_FOR_RIDE, showQr = true))
        assertEquals(listOf(R.id.qrInfoBox), qr.visibleBoxes())
        assertEquals("Vehicle V12", qr.text(R.id.visualId))
        assertEquals(listOf(R.id.driverInfoBoxPartial), show(model(DRIVER_IS_HERE, DriverDetailsUiModel("Dana"))).visibleBoxes())
        assertEquals(listOf(R.id.driverInfoBoxFull), show(model(DRIVER_IS_HERE, DriverDetailsUiModel(carModel = "Ford Transit"))).visibleBoxes())
        // A null status hides every box although the default driver is set; a null ETA makes the
        // ETA and its dot INVISIBLE, keeping their space.
        val noDriver = show(model(null, eta = null))
        assertEquals(emptyList<Int>(), noDriver.visibleBoxes())
        assertEquals(View.INVISIBLE, noDriver.requireViewById<View>(R.id.eta).visibility)
        assertEquals(View.INVISIBLE, noDriver.requireViewById<View>(R.id.separatingDot).visibility)

        // "+night" switches resources to night mode, so the title takes
        // dark_notification_text_color.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(context.getColor(R.color.dark_notification_text_color), show(model(null)).requireViewById<TextView>(R.id.title).currentTextColor)
    }

    @Test
    fun logsOneImpressionPerRideAndStatus() {
        // Expected counts: V12 WAIT logs, repeats do not; DRIVER_IS_HERE logs; WAIT again does
        // not, being already logged for this ride; V13 logs, and going back to V12 logs again, so
        // switching rides starts the record afresh.
        fun impressions() = ShadowLog.getLogsForTag("AnalyticsLogger").count { it.msg.startsWith("live_activity_impression") }
        controller.showNotification(model(WAIT_FOR_RIDE, driver = null))
        controller.showNotification(model(WAIT_FOR_RIDE, driver = null))
        assertEquals(1, impressions())
        controller.showNotification(model(DRIVER_IS_HERE, driver = null))
        controller.showNotification(model(WAIT_FOR_RIDE, driver = null))
        assertEquals(2, impressions())
        controller.showNotification(model(WAIT_FOR_RIDE, driver = null, visualId = "V13"))
        controller.showNotification(model(WAIT_FOR_RIDE, driver = null))
        assertEquals(4, impressions())
    }
}
