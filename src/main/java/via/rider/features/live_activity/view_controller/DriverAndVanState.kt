/*
 * Four fixed states, each a single object, so a when over them can be exhaustive.
 */
package via.rider.features.live_activity.view_controller

/** Which driver box the live trip notification shows. */
sealed class DriverAndVanState {
    object QrInfo : DriverAndVanState()
    object FullDriverInfo : DriverAndVanState()
    object PartialDriverInfo : DriverAndVanState()
    object NoDriverInfo : DriverAndVanState()
}
