/*
 * The tickets list and three optional texts that the tickets screen gets from the backend.
 */
package via.rider.frontend.response.tickets

import via.rider.frontend.entity.tickets.Ticket

class GetTicketsResponse(
    val ticketsList: List<Ticket>,
    val ticketsTitle: String?,
    val ticketsSubTitle: String?,
    val noTicketsMessage: String?,
)
