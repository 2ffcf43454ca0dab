/*
 * Shows and refreshes one ongoing trip notification built from two RemoteViews layouts, a
 * collapsed one and an expanded one, filled from a TripDetailsNotificationUIModel. A caller
 * constructs the controller once, which creates the channel, then calls showNotification for each
 * update. That call picks a driver/QR state, binds both layouts with theme-dependent colours,
 * posts the notification under the fixed notificationId and logs an impression. It then may load a
 * driver photo that updates the posted notification in place. The shared notificationBuilder and
 * the rideState field carry state from one call to the next.
 */
package via.rider.features.live_activity.view_controller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.NotificationTarget
import com.ridewithvia.jar.jersy.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import via.rider.ViaRiderApplication
import via.rider.activities.MapActivityKt
import via.rider.features.live_activity.analytics.LiveActivityImpression
import via.rider.features.live_activity.data.LiveActivityShownState
import via.rider.features.live_activity.data.TripPushNotificationRideStatus
import via.rider.features.live_activity.ui.TripDetailsNotificationUIModel
import via.rider.util.StringResourceUtil
import via.rider.util.ThemeUtils

/**
 * The builder is reused and changed on every showNotification call, so each update overwrites the
 * previous title, text, views and content intent instead of adding a new notification.
 */
class TripDetailsRemoteViewController(
    private val context: Context,
    private val packageName: String,
    private val notificationManager: NotificationManager,
    private val notificationId: Int,
    private val notificationBuilder: NotificationCompat.Builder
) {
    companion object {
        /**
         * Channel settings are fixed once the channel exists on a device, so changes to the
         * channel attributes set below only take effect under a different id.
         */
        private const val CHANNEL_ID = "live_activity_channel_id"
    }

    // States that show a driver image
    private val driverAndVanStates = listOf(
        DriverAndVanState.FullDriverInfo,
        DriverAndVanState.PartialDriverInfo,
    )

    /**
     * Remembers the visual id of the ride last logged and every status already logged for it, so
     * impressions are not sent again for repeated updates.
     */
    private var rideState: LiveActivityShownState? = null

    /**
     * The channel must exist before any notify call, so it is created as soon as the controller is
     * constructed.
     */
    init {
        ensureChannel()
    }

    /**
     * Adds to the current set, starts a new one, or clears the state. A null status or a null
     * visual id resets rideState to null.
     */
    private fun updateRideState(data: TripDetailsNotificationUIModel) {
        val rideId = data.visualId
        val status = data.pushNotificationRideStatus

        // For example, with state (A, {WAIT_FOR_RIDE}), data (A, DRIVER_IS_HERE) adds to the same
        // set. Data (B, WAIT_FOR_RIDE) replaces it with (B, {WAIT_FOR_RIDE}), and (A, null) sets
        // it to null.
        rideState = if (rideState?.visualId == rideId && status != null) {
            rideState?.statuses?.add(status)
            rideState
        } else if (rideId != null && status != null) {
            LiveActivityShownState(rideId, mutableSetOf(status))
        } else null
    }

    /**
     * Creates the channel only when it is missing, so repeated construction leaves an existing
     * channel and any changes the user made to it untouched.
     */
    private fun ensureChannel() {
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName(),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = channelDescription()
                // A single zero-length entry gives an effectively silent vibration pattern while
                // the channel keeps high importance.
                setVibrationPattern(longArrayOf(0L))
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun channelDescription(): String =
        ViaRiderApplication.getInstance().getString(R.string.background_notification_description)

    /**
     * Falls back to StringResourceUtil when the plain resource lookup returns an empty string.
     */
    private fun channelName(): String {
        val channelName =
            ViaRiderApplication.getInstance().getString(R.string.background_notification_name)
        return channelName.takeIf { it.isNotEmpty() } ?: StringResourceUtil.getString(
            ViaRiderApplication.getInstance(),
            R.string.background_notification_name
        )
    }

    /**
     * The collapsed and expanded layouts get the same content and state. Only the expanded layout
     * is passed on to the image load.
     */
    fun showNotification(data: TripDetailsNotificationUIModel) {
        val collapsed = createCollapsedViews()
        val expanded = createExpandedViews()

        val isDarkTheme = ThemeUtils.isDarkTheme(context)

        // The collapsed background is set only on API levels up to S. On newer levels the
        // system-styled notification background is left as it is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            collapsed.setInt(
                R.id.approvedNotificationLayout,
                "setBackgroundResource",
                getNotificationBackgroundColor(isDarkTheme)
            )
        }

        val driverAndVanState = resolveDriverAndVanState(data)

        bindContent(collapsed, isDarkTheme, data, driverAndVanState)
        bindContent(expanded, isDarkTheme, data, driverAndVanState)

        // The value built here is the Notification object that the image target later updates.
        // postNotification builds again from the same builder state for the first post.
        val notification = notificationBuilder
            .setContentTitle(data.title)
            .setContentText(data.text)
            .setCustomContentView(collapsed)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomBigContentView(expanded)
            .setContentIntent(
                createContentIntent(context, data)
            ).build()

        // The post happens before the image load, so the text content appears at once. The photo
        // then arrives asynchronously under the same notificationId.
        postNotification()
        logImpression(data)

        // Only full and partial driver layouts have an image slot. A missing driverImage leaves
        // whatever the layout shows by default.
        if (driverAndVanState in driverAndVanStates) {
            data.driverDetailsUiModel?.driverImage?.let {
                loadDriverImage(
                    expanded,
                    Uri.parse(it),
                    notification,
                    driverAndVanState
                )
            }
        }
    }

    /**
     * Driver or QR details appear only while waiting for the ride or when the driver is there.
     * Every other status, including a null one, gives NoDriverInfo.
     */
    private fun resolveDriverAndVanState(data: TripDetailsNotificationUIModel): DriverAndVanState {
        var driverAndVanState: DriverAndVanState = DriverAndVanState.NoDriverInfo

        when (data.pushNotificationRideStatus) {
            TripPushNotificationRideStatus.WAIT_FOR_RIDE,
            TripPushNotificationRideStatus.DRIVER_IS_HERE -> {
                driverAndVanState = when {
                    // QR display takes precedence over driver details. Partial is chosen only when
                    // a name exists without a car model, and every remaining case is
                    // FullDriverInfo.
                    data.showQr == true -> DriverAndVanState.QrInfo
                    data.driverDetailsUiModel?.driverName != null && data.driverDetailsUiModel?.carModel == null
                    -> DriverAndVanState.PartialDriverInfo

                    else -> {
                        when {
                            data.driverDetailsUiModel?.driverName != null && data.driverDetailsUiModel?.carModel != null ->
                                DriverAndVanState.FullDriverInfo

                            else -> DriverAndVanState.FullDriverInfo
                        }
                    }
                }
            }
            else -> {
                // This value is discarded. The preset NoDriverInfo default is what gets returned
                // for these statuses.
                DriverAndVanState.NoDriverInfo
            }
        }
        return driverAndVanState
    }

    private fun createCollapsedViews(): RemoteViews = RemoteViews(
        packageName,
        R.layout.trip_details_notification_layout_collapsed
    )

    private fun createExpandedViews(): RemoteViews =
        RemoteViews(
            packageName,
            R.layout.trip_details_notification_layout_expanded
        )

    // True when this status was already reported for the same visual id
    private fun isAlreadyShown(data: TripDetailsNotificationUIModel): Boolean =
        rideState?.visualId == data.visualId &&
                rideState?.statuses?.contains(data.pushNotificationRideStatus) == true

    /**
     * An impression goes out once per status per ride. Switching to another visual id resets the
     * set, so going back to an earlier ride logs its statuses again.
     */
    private fun logImpression(data: TripDetailsNotificationUIModel) {
        if (isAlreadyShown(data)) {
            return
        }
        // The state is updated before sending, so a second identical update arriving right after
        // is filtered by isAlreadyShown.
        updateRideState(data)

        // Null parts are dropped before joining. For example, title "Arriving", eta null and text
        // "Be ready" give "Arriving Be ready".
        LiveActivityImpression(
            riderId = data.riderId,
            rideId = data.visualId,
            status = data.pushNotificationRideStatus,
            driverName = data.driverDetailsUiModel?.driverName,
            driverETA = data.etaTs,
            notificationText = listOfNotNull(
                data.title,
                data.eta,
                data.text
            ).joinToString(" ")
        ).send()
    }

    /**
     * Every element is set explicitly, because these RemoteViews are freshly inflated on each call
     * and nothing carries over from the previous update.
     */
    private fun bindContent(
        rv: RemoteViews,
        isDarkTheme: Boolean,
        data: TripDetailsNotificationUIModel,
        driverAndVanState: DriverAndVanState
    ) {
        bindTitleAndSubtitle(rv, data, isDarkTheme)
        bindStateSection(rv, data, isDarkTheme, driverAndVanState)
    }

    private fun bindTitleAndSubtitle(
        rv: RemoteViews,
        data: TripDetailsNotificationUIModel,
        isDarkTheme: Boolean
    ) {
        rv.setTextViewText(R.id.title, data.title)
        rv.setTextColor(R.id.title, getTextColor(isDarkTheme))
        rv.setTextViewText(R.id.subtitle, data.text)
        rv.setTextColor(R.id.subtitle, getInfoColor(isDarkTheme))

        // When eta is missing, both the dot and the eta view are hidden with INVISIBLE rather than
        // GONE, so the space they take stays reserved.
        data.eta?.let {
            rv.setViewVisibility(R.id.separatingDot, View.VISIBLE)
            rv.setTextViewText(R.id.eta, data.eta)
            rv.setTextColor(R.id.eta, getInfoColor(isDarkTheme))
        } ?: run {
            rv.setViewVisibility(R.id.separatingDot, View.INVISIBLE)
            rv.setViewVisibility(R.id.eta, View.INVISIBLE)
        }
    }

    private fun bindStateSection(
        rv: RemoteViews,
        data: TripDetailsNotificationUIModel,
        isDarkTheme: Boolean,
        driverAndVanState: DriverAndVanState
    ) {
        // Each branch sets all three info boxes, one to VISIBLE and the others to GONE, so exactly
        // one box or none is shown whichever state came before.
        when (driverAndVanState) {
            DriverAndVanState.QrInfo -> {
                showQrInfo(
                    rv = rv,
                    isDarkTheme = isDarkTheme,
                    data = data
                )
            }

            DriverAndVanState.PartialDriverInfo -> {
                bindPartialDriverInfo(
                    rv = rv,
                    isDarkTheme = isDarkTheme,
                    data = data
                )
            }

            DriverAndVanState.FullDriverInfo -> {
                bindFullDriverInfo(
                    rv = rv,
                    isDarkTheme = isDarkTheme,
                    data = data
                )
            }

            // All three boxes are hidden, leaving only the title, subtitle and eta row.
            DriverAndVanState.NoDriverInfo -> {
                with(rv) {
                    setViewVisibility(
                        R.id.driverInfoBoxFull,
                        View.GONE
                    )
                    setViewVisibility(
                        R.id.qrInfoBox,
                        View.GONE
                    )
                    setViewVisibility(
                        R.id.driverInfoBoxPartial,
                        View.GONE
                    )
                }
            }
        }
    }

    /**
     * Shows the vehicle box used when the rider is shown a QR code, with its own plate view.
     */
    private fun showQrInfo(
        rv: RemoteViews,
        isDarkTheme: Boolean,
        data: TripDetailsNotificationUIModel
    ) {
        with(rv) {
            setViewVisibility(
                R.id.qrInfoBox,
                View.VISIBLE
            )
            setViewVisibility(
                R.id.driverInfoBoxFull,
                View.GONE
            )
            setViewVisibility(
                R.id.driverInfoBoxPartial,
                View.GONE
            )
            // Falls back to the plate number when visualId is null.
            setTextViewText(
                R.id.visualId,
                context.getString(
                    R.string.push_notification_vehicle_no,
                    data.visualId ?: data.driverDetailsUiModel?.plateNumber
                )
            )

            setTextColor(
                R.id.visualId,
                getTextColor(isDarkTheme)
            )

            // Without a plate number, the plate view keeps its layout defaults for background and
            // text.
            data.driverDetailsUiModel?.plateNumber?.let {
                setInt(
                    R.id.licensePlateQr,
                    "setBackgroundResource",
                    getLicensePlateBackground(isDarkTheme)
                )
                setTextViewText(R.id.licensePlateQr, it)
                setTextColor(
                    R.id.licensePlateQr,
                    getTextColor(isDarkTheme)
                )
            }

            setInt(
                R.id.qrInfoBox,
                "setBackgroundResource",
                getDriverInfoBackground(isDarkTheme)
            )
        }
    }

    /**
     * The car model is placed under the driver name with the dimmer info colour. The plate row is
     * filled only when a plate number exists.
     */
    private fun bindFullDriverInfo(
        rv: RemoteViews,
        isDarkTheme: Boolean,
        data: TripDetailsNotificationUIModel
    ) {
        val driverDetails = data.driverDetailsUiModel
        with(rv) {
            setViewVisibility(
                R.id.driverInfoBoxFull,
                View.VISIBLE
            )
            setViewVisibility(
                R.id.qrInfoBox,
                View.GONE
            )
            setViewVisibility(
                R.id.driverInfoBoxPartial,
                View.GONE
            )
            setTextViewText(
                R.id.driverName,
                driverDetails?.driverName,
            )
            setTextColor(
                R.id.driverName,
                getTextColor(isDarkTheme)
            )
            setTextViewText(
                R.id.vanInfo,
                driverDetails?.carModel,
            )
            // Inside the let block the plate is known to be non-null, and that is the value set as
            // the text.
            driverDetails?.plateNumber?.let {
                setInt(
                    R.id.licensePlateFull,
                    "setBackgroundResource",
                    getLicensePlateBackground(isDarkTheme)
                )
                setTextViewText(
                    R.id.licensePlateFull,
                    driverDetails.plateNumber
                )
                setTextColor(
                    R.id.licensePlateFull,
                    getTextColor(isDarkTheme)
                )
            }
            setTextColor(
                R.id.vanInfo,
                getInfoColor(isDarkTheme)
            )
            setInt(
                R.id.driverInfoBoxFull,
                "setBackgroundResource",
                getDriverInfoBackground(isDarkTheme)
            )
        }
    }

    /**
     * Fills the box for a driver with a name but no car model, so it shows no van line.
     */
    private fun bindPartialDriverInfo(
        rv: RemoteViews,
        isDarkTheme: Boolean,
        data: TripDetailsNotificationUIModel
    ) {
        val driverDetails = data.driverDetailsUiModel
        with(rv) {
            setViewVisibility(
                R.id.driverInfoBoxPartial,
                View.VISIBLE
            )
            setViewVisibility(
                R.id.driverInfoBoxFull,
                View.GONE
            )
            setViewVisibility(
                R.id.qrInfoBox,
                View.GONE
            )
            setInt(
                R.id.driverInfoBoxPartial,
                "setBackgroundResource",
                getPartialDriverInfoBackground(isDarkTheme)
            )
            setTextViewText(
                R.id.driverNamePartial,
                driverDetails?.driverName
            )
            setTextColor(
                R.id.driverNamePartial,
                getTextColor(isDarkTheme)
            )

            driverDetails?.plateNumber?.let {
                setInt(
                    R.id.licensePlatePartial,
                    "setBackgroundResource",
                    getLicensePlateBackground(isDarkTheme)
                )
                setTextViewText(R.id.licensePlatePartial, driverDetails.plateNumber)
                setTextColor(
                    R.id.licensePlatePartial,
                    getTextColor(isDarkTheme)
                )
            }

            setInt(
                R.id.driverInfoBoxPartial,
                "setBackgroundResource",
                getDriverInfoBackground(isDarkTheme)
            )
        }
    }

    /**
     * The view id is picked from the state, because the full and partial layouts each have their
     * own image view.
     */
    private fun loadDriverImage(
        rv: RemoteViews,
        driverImage: Uri,
        notification: Notification,
        driverAndVanState: DriverAndVanState
    ) {
        val viewId = when (driverAndVanState) {
            is DriverAndVanState.FullDriverInfo -> R.id.driverImage
            is DriverAndVanState.PartialDriverInfo -> R.id.driverImagePartial
            else -> null
        }

        // Any other state has no image slot, so nothing is loaded.
        if (viewId == null) return

        // Glide's NotificationTarget applies the bitmap to rv and re-notifies with the same id.
        // The placeholder and error drawables mean a failed load still shows a driver icon.
        CoroutineScope(Dispatchers.IO).launch {
            Glide.with(context)
                .asBitmap()
                .load(driverImage)
                .placeholder(R.drawable.ic_driver_plex)
                .error(R.drawable.ic_driver_plex)
                .centerCrop()
                .into(
                    NotificationTarget(
                        context,
                        viewId,
                        rv,
                        notification,
                        notificationId
                    )
                )
        }
    }

    /**
     * Resolves a colour resource to an ARGB int, as setTextColor on RemoteViews expects.
     */
    private fun getColor(resourceId: Int): Int {
        return context.getColor(resourceId)
    }

    private fun getInfoColor(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            getColor(R.color.dark_notification_info_color)
        } else getColor(R.color.light_notification_info_color)
    }

    private fun getTextColor(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            getColor(R.color.dark_notification_text_color)
        } else getColor(R.color.light_notification_text_color)
    }

    /**
     * Returns a resource id rather than a resolved colour, because it is passed to
     * setBackgroundResource.
     */
    private fun getNotificationBackgroundColor(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            R.color.dark_notification_background
        } else R.color.light_notification_background
    }

    private fun getDriverInfoBackground(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            R.drawable.dark_notification_driver_info_background
        } else R.drawable.light_notification_driver_info_background
    }

    private fun getPartialDriverInfoBackground(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            R.drawable.dark_notification_driver_info_background
        } else R.drawable.light_notification_driver_info_background
    }

    private fun getLicensePlateBackground(isDarkTheme: Boolean): Int {
        return if (isDarkTheme) {
            R.drawable.dark_notification_driver_info_plate_background
        } else R.drawable.light_notification_driver_info_plate_background
    }

    /**
     * The extras carry the whole UI model, so the map screen opens with the trip the notification
     * described.
     */
    fun createContentIntent(
        context: Context,
        tripNotificationUIModel: TripDetailsNotificationUIModel
    ): PendingIntent {
        val intent = Intent(
            context,
            MapActivityKt::class.java
        ).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing map activity on top of the stack rather
            // than stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = Intent.ACTION_ATTACH_DATA
            putExtra("source", "live_activity")
            putExtra("push_ui_model", tripNotificationUIModel)
        }
        // The fixed request code 1 together with FLAG_UPDATE_CURRENT makes every update replace
        // the extras of the same PendingIntent, so a tap always carries the latest model.
        return PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Posts whatever the shared builder currently holds under notificationId, replacing any
     * notification already shown with that id.
     */
    fun postNotification() {
        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }
}
