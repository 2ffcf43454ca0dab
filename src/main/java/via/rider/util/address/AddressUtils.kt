/*
 * Formats an address for display; for example, street "1 Main St" with a null city gives "1 Main
 * St", and no parts give an empty string.
 */
package via.rider.util.address

import via.rider.frontend.entity.location.Address

object AddressUtils {
    /** The street and city that the address has, joined by a comma. */
    @JvmStatic
    fun formatAddress(address: Address) = listOfNotNull(address.street, address.city).filter { it.isNotEmpty() }.joinToString(", ")
}
