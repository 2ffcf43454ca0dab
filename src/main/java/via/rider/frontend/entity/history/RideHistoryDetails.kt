/*
 * A past ride's details as the backend gives them: its id, pickup time, addresses, driver, cost
 * text, supplier and live support texts. Everything but rideId is optional, and a ride without a
 * count means one passenger; Serializable so it can travel in an Intent.
 */
package via.rider.frontend.entity.history

import java.io.Serializable
import via.rider.frontend.entity.location.Address
import via.rider.frontend.entity.ride.RideSupplier

class RideHistoryDetails(
    val rideId: Long,
    val pickupTs: Long = 0,
    val passengersCount: Int = 1,
    val originAddress: List<Address>? = null,
    val destinationAddress: List<Address>? = null,
    val driverName: String? = null,
    val rideCostStr: String? = null,
    val rideSupplier: RideSupplier? = null,
    val liveSupportComponent: LiveSupportComponent? = null,
) : Serializable

/** Texts of the live support section of a ride's details. */
class LiveSupportComponent(val title: String?, val buttonTitle: String?) : Serializable
