/*
 * Bodies of the support action list and execute calls, as Gson parses them.
 */
package via.rider.frontend.response

import via.rider.frontend.entity.support.SupportAction

class GetSupportActionsListResponse(val actions: List<SupportAction>?)

class ExecuteSupportActionResponse(val success: Boolean)
