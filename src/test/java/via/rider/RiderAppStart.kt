/*
 * One Robolectric test drives the app end to end: it starts the backend, stores a session, then
 * opens the tickets screen, a ride's history details with its support sheet, the live trip
 * notification and the location prompt, printing each one. show prints a title and then the text
 * of every visible TextView under a view, depth first, so button labels print too.
 */
package via.rider

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.ridewithvia.jar.jersy.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import via.rider.activities.MapActivityKt
import via.rider.activities.tickets.NativeTicketsActivity
import via.rider.features.history.details.RideHistoryDetailsActivity
import via.rider.features.history.list.domain.RideHistoryPaymentEntity
import via.rider.features.live_activity.data.TripPushNotificationRideStatus
import via.rider.features.live_activity.ui.DriverDetailsUiModel
import via.rider.features.live_activity.ui.TripDetailsNotificationUIModel
import via.rider.features.live_activity.view_controller.TripDetailsRemoteViewController
import via.rider.features.trip_details.usecase.zoom_handling.TripDetailsHandleZoomUseCaseInvoke2
import via.rider.frontend.entity.history.RideHistoryDetails
import via.rider.frontend.entity.location.Address
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.repository.SHOW_ADDITIONAL_SUPPORT_OPTIONS
import via.rider.repository.SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE
import via.rider.util.ViaPermission

/**
 * The README's start: runs the app in Robolectric against the backend stand-in with the sample
 * data, opens each screen as a rider would and prints the texts that each one shows.
 */
@RunWith(RobolectricTestRunner::class)
class RiderAppStart {
    private fun show(title: String, view: View) {
        println("== $title")
        fun walk(v: View) {
            // A view that is not VISIBLE hides its whole subtree from the printout.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) println("  " + v.text)
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(view)
    }

    @Test
    fun start() {
        val backend = startBackend()
        // Both flag keys default to false in AppConfig when nothing is stored.
        storeSession(backend, 7, SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        val context = RuntimeEnvironment.getApplication()

        // setup runs the activity through create, start and resume to a visible window.
        val tickets = Robolectric.buildActivity(NativeTicketsActivity::class.java, NativeTicketsActivity.createIntent(context)).setup().get()
        // Waits until ticketsView is visible, since show skips hidden views.
        waitUntil { tickets.requireViewById<View>(R.id.ticketsView).visibility == View.VISIBLE }
        show("Tickets (" + tickets.requireViewById<View>(R.id.ticketsViewPager).contentDescription + ")", tickets.window.decorView)

        // The map activity is the starting context for the history screen and later for the zoom
        // use case.
        val map = Robolectric.buildActivity(MapActivityKt::class.java).setup().get()
        // Ride 1001 with a pickup time, two passengers, one origin and one destination address, a
        // driver name and a cost text.
        val details = RideHistoryDetails(1001, 1_780_000_000_000L, 2, listOf(Address("1 Main St", "Springfield")),
            listOf(Address("9 Elm Rd", "Springfield")), "Dana", "$12.50")
        // The payment entity carries the amount text, a direct amount of -12.5 with its text, a
        // card type with its last four digits, and the post-ride flag.
        RideHistoryDetailsActivity.start(map, RideHistoryPaymentEntity(details, amountStr = "$12.50", directAmount = -12.5,
            directAmountStr = "-$12.50", paymentMethodType = PaymentMethodType.CREDIT_CARD, cardFourDigits = "4242", isPostRide = true), details, false)
        // Robolectric records a started intent instead of launching it, so the test builds the
        // history activity from that intent.
        val history = Robolectric.buildActivity(RideHistoryDetailsActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        show("Ride history details", history.window.decorView)
        // After the click the test waits for the support sheet to turn visible.
        history.requireViewById<View>(R.id.tvHistoryDetailsIssueButton).performClick()
        val sheet = history.requireViewById<ViewGroup>(R.id.hdbsSupportOptions)
        waitUntil { sheet.visibility == View.VISIBLE }
        show("Support actions", sheet)
        // Clicks the sheet's first child, then waits for the reviewing text to show before
        // printing the support container.
        sheet.getChildAt(0).performClick()
        waitUntil { history.requireViewById<View>(R.id.ivHistoryDetailsReviewingNoShowText).visibility == View.VISIBLE }
        show("After the first action", history.requireViewById(R.id.llHistoryDetailsSupportContainer))

        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        // Notification id 1 is read back below; the model gives rider, visual id, status, title,
        // text, ETA text, ETA value, no QR and the driver details.
        TripDetailsRemoteViewController(context, context.packageName, notificationManager, 1,
            NotificationCompat.Builder(context, "live_activity_channel_id").setSmallIcon(R.drawable.ic_driver_plex))
            .showNotification(TripDetailsNotificationUIModel("7", "V12", TripPushNotificationRideStatus.WAIT_FOR_RIDE,
                "Your driver is on the way", "Look for the white van", "5 min", 300L, false, DriverDetailsUiModel("Dana", "Ford Transit", "ABC123")))
        // The shadow manager keeps posted notifications by id.
        val notification = shadowOf(notificationManager).getNotification(1)
        // bigContentView is RemoteViews; apply inflates it under a FrameLayout so that show can
        // walk real views.
        show("Trip notification on channel " + notificationManager.getNotificationChannel(notification.channelId).name,
            notification.bigContentView.apply(context, FrameLayout(context)))

        TripDetailsHandleZoomUseCaseInvoke2(map).invoke(setOf(ViaPermission.LOCATION))
        // Prints the message of the latest alert dialog that Robolectric saw.
        println("== Location permission prompt\n  " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        backend.stop()
    }
}
