/*
 * A street and a city, either one possibly null.
 */
package via.rider.frontend.entity.location

import java.io.Serializable

class Address(val street: String?, val city: String?) : Serializable
