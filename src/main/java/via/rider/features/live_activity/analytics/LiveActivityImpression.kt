/*
 * An impression event with the ride, its status and the driver ETA as parameters; send hands it to
 * the shared tracker, which writes it to the debug log. Null values stay in the map and print as
 * null.
 */
package via.rider.features.live_activity.analytics

import via.rider.analytics.AnalyticsTracker
import via.rider.analytics.logs.AnalyticsLog
import via.rider.features.live_activity.data.TripPushNotificationRideStatus

/** The rider was shown the live trip notification for a ride in a status. */
class LiveActivityImpression(
    riderId: String?,
    rideId: String?,
    status: TripPushNotificationRideStatus?,
    driverName: String?,
    driverETA: Long?,
    notificationText: String,
) : AnalyticsLog(
    "live_activity_impression",
    mapOf(
        "rider_id" to riderId,
        "ride_id" to rideId,
        "status" to status,
        "driver_name" to driverName,
        "driver_eta" to driverETA,
        "notification_text" to notificationText,
    )
) {
    fun send() = AnalyticsTracker.get().analyticsLogger.trackAnalyticsLog(this)
}
