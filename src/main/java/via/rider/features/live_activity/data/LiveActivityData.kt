/*
 * The two ride statuses a trip push carries, and which of them a ride has already shown.
 */
package via.rider.features.live_activity.data

enum class TripPushNotificationRideStatus { WAIT_FOR_RIDE, DRIVER_IS_HERE }

/** The statuses already shown for one ride. */
class LiveActivityShownState(val visualId: String, val statuses: MutableSet<TripPushNotificationRideStatus>)
