/*
 * Checks the ride history details screen, opened through RideHistoryDetailsActivity.start(): the
 * info card and payment rows drawn from a RideHistoryPaymentEntity, where the signs of the direct
 * and credit amounts pick charge or refund rows and the payment method picks the label, the
 * no-connection path, and the support flow. That flow reads the stored rider and flags when the
 * issue button is tapped, so one screen is driven through several fallback cases by rewriting the
 * session between taps.
 */
package via.rider.features.history.details

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ridewithvia.jar.jersy.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import via.rider.activities.MapActivityKt
import via.rider.features.history.list.domain.RideHistoryPaymentEntity
import via.rider.features.subservices.models.SubServiceModel
import via.rider.frontend.entity.history.LiveSupportComponent
import via.rider.frontend.entity.history.RideHistoryDetails
import via.rider.frontend.entity.location.Address
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.repository.SHOW_ADDITIONAL_SUPPORT_OPTIONS
import via.rider.repository.SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE
import via.rider.startBackend
import via.rider.storeSession
import via.rider.util.DateUtils
import via.rider.waitUntil

@RunWith(RobolectricTestRunner::class)
class RideHistoryDetailsActivityTest {
    private val backend = startBackend()
    /**
     * A fixed instant; dates and times are compared with DateUtils output, not literal strings, so
     * the checks follow whatever zone and format DateUtils uses.
     */
    private val pickupTs = 1_780_000_000_000L
    /**
     * Three passengers, an origin with a city, a destination whose city is empty, a named driver,
     * the express supplier and a support prompt fill every part of the info card.
     */
    private val details = RideHistoryDetails(
        rideId = 1001, pickupTs = pickupTs, passengersCount = 3,
        originAddress = listOf(Address("1 Main St", "Springfield")), destinationAddress = listOf(Address("9 Elm Rd", "")),
        driverName = "Dana", rideCostStr = "$12.50", rideSupplier = RideSupplier.VIA_EXPRESS,
        liveSupportComponent = LiveSupportComponent("Need help with this ride?", "Get help"),
    )
    /**
     * A post-ride charge of -12.5 to card 4242; eventTs lies three days (3 × 86,400,000 ms) before
     * the pickup, so the date check in showsTheRidesInfoCard proves the card shows the pickup
     * time, not the payment event's.
     */
    private val charge = RideHistoryPaymentEntity(
        details, eventTs = pickupTs - 86_400_000L * 3, amountStr = "$12.50", directAmount = -12.5, directAmountStr = "-$12.50",
        paymentMethodType = PaymentMethodType.CREDIT_CARD, cardFourDigits = "4242", isPostRide = true,
        subService = SubServiceModel("Airport shuttle"),
    )

    @After
    fun stopBackend() = backend.stop()

    /** Opens the screen as another screen of the app does, through start(). */
    private fun open(entity: RideHistoryPaymentEntity, onNoConnection: Boolean = false): RideHistoryDetailsActivity {
        val launcher = Robolectric.buildActivity(MapActivityKt::class.java).setup().get()
        RideHistoryDetailsActivity.start(launcher, entity, entity.rideHistoryDetails, onNoConnection)
        // start() needs an activity to launch from; Robolectric records the intent it fires
        // instead of opening it, so the screen is built from that intent and run through setup.
        return Robolectric.buildActivity(RideHistoryDetailsActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    private fun RideHistoryDetailsActivity.view(id: Int) = requireViewById<View>(id)

    private fun RideHistoryDetailsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun RideHistoryDetailsActivity.startedIntent(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun showsTheRidesInfoCard() {
        // With SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE on, the driver row is expected to show the name.
        storeSession(backend, 7, SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE)
        val activity = open(charge)
        assertEquals(DateUtils.formatDate(pickupTs), activity.text(R.id.tvHistoryDetailsDate))
        assertEquals("at " + DateUtils.formatTime(pickupTs), activity.text(R.id.tvHistoryDetailsTime))
        assertEquals("3 passengers", activity.text(R.id.tvHistoryDetailsPassengersAmount))
        // Address parts are joined with a comma; the destination's empty city leaves just the
        // street, with no trailing comma.
        assertEquals("1 Main St, Springfield", activity.text(R.id.tvHistoryDetailsOrigin))
        assertEquals("9 Elm Rd", activity.text(R.id.tvHistoryDetailsDestination))
        assertEquals("Your driver was Dana", activity.text(R.id.tvHistoryDetailsDriverName))
        assertEquals("Airport shuttle", activity.text(R.id.history_event_subservice))
        // The negative directAmount selects the charge row, labelled with the card's last four
        // digits; its content description joins label and amount for screen readers.
        assertEquals(View.VISIBLE, activity.view(R.id.hist_details_cc_negative).visibility)
        assertEquals("Charged to the card ending in 4242", activity.text(R.id.history_cc_negative_info_tv))
        assertEquals("Charged to the card ending in 4242 -$12.50", activity.view(R.id.history_cc_negative_value_tv).contentDescription)
        assertEquals("Total charged", activity.text(R.id.tvHistoryDetailsTotal))
        assertEquals("$12.50", activity.text(R.id.tvHistoryDetailsTotalValue))
        // VIA_EXPRESS gives the express title; a ride with no supplier gets plain "Ride details".
        assertEquals("Express ride details", activity.text(R.id.tvHistoryDetailsToolbarTitle))
        assertEquals("Need help with this ride?", activity.text(R.id.tvHistoryDetailsIssueHeader))
        assertEquals("Get help", activity.text(R.id.tvHistoryDetailsIssueButton))
    }

    @Test
    fun paymentRowsFollowTheSignsAndTheMethod() {
        storeSession(backend)
        // A bare ride: one passenger takes the singular wording, and with no driver name or
        // sub-service those rows are expected to hide.
        val oneRider = RideHistoryDetails(rideId = 1001, passengersCount = 1, rideCostStr = "$3")
        // A positive directAmount of 3 is a refund, taking the positive row with the PAYPAL label;
        // isFailed turns its amount red and shows the failed marker, and the credit of -2 takes
        // the negative credit row.
        val refund = open(RideHistoryPaymentEntity(oneRider, eventTs = pickupTs, amountStr = "$3", directAmount = 3.0, directAmountStr = "$3",
            creditAmount = -2.0, creditAmountStr = "-$2", paymentMethodType = PaymentMethodType.PAYPAL, isFailed = true))
        assertEquals(DateUtils.formatDate(pickupTs), refund.text(R.id.tvHistoryDetailsDate))
        assertEquals("1 passenger", refund.text(R.id.tvHistoryDetailsPassengersAmount))
        assertEquals(View.GONE, refund.view(R.id.llHistoryDetailsDriverInfo).visibility)
        assertEquals(View.GONE, refund.view(R.id.history_event_subservice).visibility)
        assertEquals("Refunded to PayPal", refund.text(R.id.history_cc_positive_info_tv))
        assertEquals(Color.parseColor("#C62828"), refund.requireViewById<TextView>(R.id.history_cc_positive_value_tv).currentTextColor)
        assertEquals(View.VISIBLE, refund.view(R.id.history_cc_positive_value_failed_tv).visibility)
        assertEquals(View.GONE, refund.view(R.id.hist_details_cc_negative).visibility)
        assertEquals(View.GONE, refund.view(R.id.hist_details_ride_credit_positive).visibility)
        assertEquals("-$2", refund.text(R.id.history_ride_credit_negative_value_tv))
        // Without isPostRide the total reads "Estimated total"; the charge entity sets it and
        // reads "Total charged".
        assertEquals("Estimated total", refund.text(R.id.tvHistoryDetailsTotal))
        assertEquals("Ride details", refund.text(R.id.tvHistoryDetailsToolbarTitle))

        // A charge of -3 with a method name and digits reads "Charged to <name> ending in
        // <digits>"; the credit of +1 takes the positive credit row, and with isFailed false the
        // failed marker stays hidden.
        val named = open(RideHistoryPaymentEntity(oneRider, directAmount = -3.0, directAmountStr = "-$3", creditAmount = 1.0, creditAmountStr = "$1",
            paymentMethodType = PaymentMethodType.WALLET, paymentMethodName = "Transit wallet", cardFourDigits = "0042"))
        assertEquals("Charged to Transit wallet ending in 0042", named.text(R.id.history_cc_negative_info_tv))
        assertEquals(View.GONE, named.view(R.id.history_cc_negative_value_failed_tv).visibility)
        assertEquals("$1", named.text(R.id.history_ride_credit_positive_value_tv))
        assertEquals(View.GONE, named.view(R.id.hist_details_ride_credit_negative).visibility)

        fun charged(type: PaymentMethodType, digits: String?) = open(RideHistoryPaymentEntity(oneRider, directAmount = -3.0, directAmountStr = "-$3",
            paymentMethodType = type, cardFourDigits = digits))
        // A wallet with digits but no name is called "the wallet"; with neither, each method has a
        // fixed label while the amount still shows.
        assertEquals("Charged to the wallet ending in 0042", charged(PaymentMethodType.WALLET, "0042").text(R.id.history_cc_negative_info_tv))
        for ((type, label) in listOf(PaymentMethodType.WALLET to "Charged to your wallet", PaymentMethodType.VOUCHER to "Paid with a voucher",
                PaymentMethodType.SEPA to "Charged by SEPA direct debit")) {
            val unnamed = charged(type, null)
            assertEquals("-$3", unnamed.text(R.id.history_cc_negative_value_tv))
            assertEquals(label, unnamed.text(R.id.history_cc_negative_info_tv))
        }

        // Cash with no refund: only the charge row appears.
        val cash = charged(PaymentMethodType.CASH, null)
        assertEquals("Paid in cash", cash.text(R.id.history_cc_negative_info_tv))
        assertEquals(View.GONE, cash.view(R.id.hist_details_cc_positive).visibility)
    }

    /**
     * With onNoConnection set, nothing is expected in the root layout, only the connection dialog,
     * whose positive button finishes the screen once the looper runs.
     */
    @Test
    fun withoutConnectionOnlyTheDialogShowsAndConfirmingCloses() {
        storeSession(backend)
        val activity = open(charge, onNoConnection = true)
        assertEquals(0, activity.requireViewById<ViewGroup>(R.id.history_details_root).childCount)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Check your internet connection and try again.", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun everyCaseWithoutActionsFallsBackToEmail() {
        // Ride 2002 with no support prompt and a zero amount; its id reaches the email subject as
        // "Help with ride 2002".
        val emptyRide = RideHistoryPaymentEntity(RideHistoryDetails(rideId = 2002), directAmount = 0.0)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Every fallback must end alike: progress hidden, an ACTION_SENDTO email with the ride in
        // the subject, a popup window showing and the options sheet hidden. nextStartedActivity
        // removes the intent it returns, so each call sees only the one its own tap started.
        fun clickIssueAndExpectEmail(activity: RideHistoryDetailsActivity) {
            activity.view(R.id.tvHistoryDetailsIssueButton).performClick()
            waitUntil { activity.view(R.id.rlProgressBar).visibility == View.GONE }
            val email = activity.startedIntent()!!
            assertEquals(Intent.ACTION_SENDTO, email.action)
            assertEquals("mailto:support@example.com", email.dataString)
            assertEquals("Help with ride 2002", email.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(application.latestPopupWindow.isShowing)
            assertEquals(View.GONE, activity.view(R.id.hdbsSupportOptions).visibility)
        }

        storeSession(backend, 8)
        val activity = open(emptyRide)
        clickIssueAndExpectEmail(activity) // the option is off
        storeSession(backend, 8, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        clickIssueAndExpectEmail(activity) // the ride has no actions
        storeSession(backend, 7, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        clickIssueAndExpectEmail(activity) // the backend answers an error: not this rider's ride
        storeSession(backend, null, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        clickIssueAndExpectEmail(activity) // no stored credentials
        storeSession(backend, 8, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        // With no active network the screen is expected to take the offline path.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        clickIssueAndExpectEmail(activity) // offline
    }

    @Test
    fun anExecutedActionShowsTheNoShowState() {
        // BackendStub.supportActions looks the ride up under the rider named in whoami and answers
        // its actions; rider 7's ride 1001 is expected to have two.
        storeSession(backend, 7, SHOW_ADDITIONAL_SUPPORT_OPTIONS)
        val activity = open(charge)
        val sheet = activity.requireViewById<ViewGroup>(R.id.hdbsSupportOptions)
        activity.view(R.id.tvHistoryDetailsIssueButton).performClick()
        waitUntil { sheet.visibility == View.VISIBLE }
        // Each action becomes one TextView in the sheet, in the order the backend lists them.
        assertEquals(listOf("My driver didn't show up", "I lost an item"), (0 until sheet.childCount).map { (sheet.getChildAt(it) as TextView).text })
        // Back first closes an open sheet without leaving; with no sheet open it finishes, as the
        // last step shows.
        activity.onBackPressed()
        assertEquals(View.GONE, sheet.visibility)
        assertTrue(!activity.isFinishing)

        activity.view(R.id.tvHistoryDetailsIssueButton).performClick()
        waitUntil { sheet.visibility == View.VISIBLE }
        // Tapping an action hides the sheet and shows progress while BackendStub.execute records
        // it; after its success answer the no-show review state replaces the issue header and
        // button.
        sheet.getChildAt(0).performClick()
        assertEquals(View.GONE, sheet.visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.rlProgressBar).visibility)
        waitUntil { activity.view(R.id.ivHistoryDetailsReviewingNoShowLogo).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.view(R.id.rlProgressBar).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.ivHistoryDetailsReviewingNoShowText).visibility)
        assertEquals(View.GONE, activity.view(R.id.tvHistoryDetailsIssueHeader).visibility)
        assertEquals(View.GONE, activity.view(R.id.tvHistoryDetailsIssueButton).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
