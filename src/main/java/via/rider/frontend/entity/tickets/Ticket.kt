/*
 * A ticket's title and description, Serializable so it can sit in fragment arguments.
 */
package via.rider.frontend.entity.tickets

import java.io.Serializable

class Ticket(val title: String?, val description: String?) : Serializable
