/*
 * Payment info stays on unless the stored flag turns it off.
 */
package via.rider.managers

import via.rider.repository.AppConfig

class PaymentFeatureManager {
    companion object {
        fun isPaymentInfoEnabled() = AppConfig().isPaymentInfoEnabled()
    }
}
