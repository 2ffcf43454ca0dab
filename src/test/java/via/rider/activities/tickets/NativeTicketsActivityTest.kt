/*
 * Runs the tickets screen against a BackendStub fed the sample data. Each test stores a session
 * for one rider, builds the activity, waits on the main looper for the load and checks the views
 * and the AnalyticsLogger lines. Riders 7, 9 and 8, and 99 are expected to give a three-ticket
 * list, an empty list with a server message, an empty list without one, and an unknown-rider
 * error.
 */
package via.rider.activities.tickets

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toolbar
import androidx.viewpager.widget.ViewPager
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import via.rider.startBackend
import via.rider.storeSession
import via.rider.waitUntil

@RunWith(RobolectricTestRunner::class)
class NativeTicketsActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server on a free
     * port, stopped by stopBackend afterwards.
     */
    private val backend = startBackend()

    @After
    fun stopBackend() = backend.stop()

    /**
     * Builds the controller without any lifecycle step, so each caller chooses when setup() runs;
     * the session for riderId is written before that.
     */
    private fun open(riderId: Long): ActivityController<NativeTicketsActivity> {
        storeSession(backend, riderId)
        return Robolectric.buildActivity(NativeTicketsActivity::class.java, NativeTicketsActivity.createIntent(RuntimeEnvironment.getApplication()))
    }

    private fun NativeTicketsActivity.view(id: Int) = requireViewById<View>(id)

    private fun NativeTicketsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Analytics events are checked through the log lines Robolectric's ShadowLog captures under
     * this tag, compared by message only.
     */
    private fun analytics() = ShadowLog.getLogsForTag("AnalyticsLogger").map { it.msg }

    /**
     * A visible tickets view marks a finished, non-empty load; empty lists show noTicketsView
     * instead.
     */
    private fun NativeTicketsActivity.waitForTickets() = waitUntil { view(R.id.ticketsView).visibility == View.VISIBLE }

    @Test
    fun showsTheRidersTicketsPageByPage() {
        val controller = open(7)
        val activity = controller.get()
        // The stand-in answers only once the lock is released, so the load is seen in progress.
        synchronized(backend) {
            // setup() runs create, start and resume while the lock is held, so the progress layout
            // is checked before any answer can arrive.
            controller.setup()
            assertEquals(View.VISIBLE, activity.view(R.id.progress_layout).visibility)
        }
        activity.waitForTickets()
        assertEquals(View.GONE, activity.view(R.id.progress_layout).visibility)
        assertEquals("Your passes", activity.text(R.id.tvScreenTitle))
        assertEquals("Show a pass to the driver", activity.text(R.id.tvScreenSubTitle))
        val pager = activity.requireViewById<ViewPager>(R.id.ticketsViewPager)
        // Rider 7 is expected to have three tickets, the first titled "Day pass", so the pager
        // starts at index 0 and reads "1 of 3".
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Day pass", activity.text(R.id.tvTicketTitle))
        assertEquals("1 of 3", pager.contentDescription)
        // On the first page the back arrow is INVISIBLE rather than GONE, so it keeps its space.
        assertEquals(View.INVISIBLE, activity.view(R.id.ticketLeftButton).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.ticketRightButton).visibility)
        assertTrue(analytics().contains("tickets_load_result {origin=side_menu, result=success, tickets_count=3}"))

        // Two forward taps go from page 1 to page 3, the last, where the arrows swap; one back tap
        // returns to "2 of 3".
        activity.view(R.id.ticketRightButton).performClick()
        activity.view(R.id.ticketRightButton).performClick()
        assertEquals("3 of 3", pager.contentDescription)
        assertEquals(View.VISIBLE, activity.view(R.id.ticketLeftButton).visibility)
        assertEquals(View.INVISIBLE, activity.view(R.id.ticketRightButton).visibility)
        activity.view(R.id.ticketLeftButton).performClick()
        assertEquals("2 of 3", pager.contentDescription)
        assertTrue(analytics().containsAll(listOf("tickets_action_click {action=next}", "tickets_action_click {action=back}")))

        synchronized(backend) {
            // Pausing and resuming is expected to reload the tickets, so progress shows again
            // while the lock holds back the answer.
            controller.pause().resume()
            assertEquals(View.VISIBLE, activity.view(R.id.progress_layout).visibility)
        }
        waitUntil { activity.view(R.id.progress_layout).visibility == View.GONE }

        // The first ImageButton child is taken as the toolbar's navigation button; tapping it is
        // expected to finish the screen.
        val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar)
        assertEquals("Tickets", toolbar.title)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * The "iw" qualifier gives a right-to-left locale, where the left arrow is expected to move
     * forward and the two content descriptions trade places.
     */
    @Test
    @Config(qualifiers = "iw")
    fun inRtlTheLeftArrowMovesForward() {
        val activity = open(7).setup().get()
        activity.waitForTickets()
        assertEquals(View.VISIBLE, activity.view(R.id.ticketLeftButton).visibility)
        assertEquals(View.INVISIBLE, activity.view(R.id.ticketRightButton).visibility)
        assertEquals("Next ticket", activity.view(R.id.ticketLeftButton).contentDescription)
        assertEquals("Previous ticket", activity.view(R.id.ticketRightButton).contentDescription)
        activity.view(R.id.ticketLeftButton).performClick()
        assertEquals("2 of 3", activity.view(R.id.ticketsViewPager).contentDescription)
        assertEquals(View.VISIBLE, activity.view(R.id.ticketRightButton).visibility)
    }

    @Test
    fun anEmptyListShowsTheServersMessageOrTheGenericText() {
        // Rider 9's empty list comes with a message shown as is; rider 8's has none, so the
        // activity_tickets_error_message string fills both the text and the content description.
        val withMessage = open(9).setup().get()
        waitUntil { withMessage.view(R.id.noTicketsView).visibility == View.VISIBLE }
        assertEquals("No passes on this account yet", withMessage.text(R.id.emptyViewMessage))
        assertEquals(View.GONE, withMessage.view(R.id.ticketsView).visibility)

        val withoutMessage = open(8).setup().get()
        waitUntil { withoutMessage.view(R.id.noTicketsView).visibility == View.VISIBLE }
        val generic = withoutMessage.getString(R.string.activity_tickets_error_message)
        assertEquals(generic, withoutMessage.text(R.id.emptyViewMessage))
        assertEquals(generic, withoutMessage.view(R.id.noTicketsView).contentDescription)
        assertTrue(analytics().contains("tickets_load_result {origin=side_menu, result=success, tickets_count=0}"))
    }

    @Test
    fun aFailedLoadShowsTheErrorAndDismissingItLeaves() {
        // Rider 99 is not in the data, so BackendStub.rider throws "Unknown rider 99" and answer()
        // turns that into a 400 whose errorMessage the screen shows in a dialog, logging the
        // failure with tickets_count=null.
        val activity = open(99).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unknown rider 99", shadowOf(dialog).message)
        assertEquals(View.GONE, activity.view(R.id.progress_layout).visibility)
        assertTrue(analytics().contains("tickets_load_result {origin=side_menu, result=fail, tickets_count=null}"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the work queued by the click run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
