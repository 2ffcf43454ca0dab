/*
 * An event name with parameters; its text is the name, a space, then the map.
 */
package via.rider.analytics.logs

open class AnalyticsLog(val name: String, val parameters: Map<String, Any?>) {
    override fun toString() = "$name $parameters"
}
