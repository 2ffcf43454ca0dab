/*
 * One tracker, made once with its companion, holds the logger that every event goes through; each
 * event is written at debug level as its text.
 */
package via.rider.analytics

import via.rider.analytics.logs.AnalyticsLog
import via.rider.infra.logging.ViaLogger

class AnalyticsTracker private constructor() {
    val analyticsLogger = AnalyticsLogger()

    companion object {
        private val instance = AnalyticsTracker()

        @JvmStatic fun get() = instance
    }
}

/** Writes each analytics event to the log. */
class AnalyticsLogger {
    private val logger = ViaLogger.getLogger(AnalyticsLogger::class.java)

    fun trackAnalyticsLog(log: AnalyticsLog) {
        logger.debug(log.toString())
    }
}
