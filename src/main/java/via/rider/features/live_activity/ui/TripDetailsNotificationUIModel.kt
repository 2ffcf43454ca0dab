/*
 * Every field may be null, so readers must treat a missing value as not given; both classes are
 * Serializable so they fit in an Intent or a Bundle.
 */
package via.rider.features.live_activity.ui

import java.io.Serializable
import via.rider.features.live_activity.data.TripPushNotificationRideStatus

/** What a trip push asks the live trip notification to show. */
class TripDetailsNotificationUIModel(
    val riderId: String? = null,
    val visualId: String? = null,
    val pushNotificationRideStatus: TripPushNotificationRideStatus? = null,
    val title: String? = null,
    val text: String? = null,
    val eta: String? = null,
    val etaTs: Long? = null,
    val showQr: Boolean? = null,
    val driverDetailsUiModel: DriverDetailsUiModel? = null,
) : Serializable

/**
 * Driver texts and an image reference, any of them possibly missing.
 */
class DriverDetailsUiModel(
    val driverName: String? = null,
    val carModel: String? = null,
    val plateNumber: String? = null,
    val driverImage: String? = null,
) : Serializable
