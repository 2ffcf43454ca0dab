/*
 * Ticket events with fixed names and keys; for example, action "retry" prints as
 * tickets_action_click {action=retry}.
 */
package via.rider.analytics.logs.tickets

import via.rider.analytics.logs.AnalyticsLog

class TicketActionClickAnalyticsEvent(action: String) :
    AnalyticsLog("tickets_action_click", mapOf("action" to action))

class TicketLoadResultAnalyticsEvent(origin: String, result: String, ticketsCount: String) :
    AnalyticsLog("tickets_load_result", mapOf("origin" to origin, "result" to result, "tickets_count" to ticketsCount))
