/*
 * The two ride suppliers the backend names.
 */
package via.rider.frontend.entity.ride

enum class RideSupplier { VIA, VIA_EXPRESS }
