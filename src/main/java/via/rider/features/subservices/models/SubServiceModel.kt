/*
 * A sub-service's title and optional icon url, Serializable for intents.
 */
package via.rider.features.subservices.models

import java.io.Serializable

class SubServiceModel(val title: String?, val iconUrl: String? = null) : Serializable
