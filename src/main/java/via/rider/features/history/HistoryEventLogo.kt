/*
 * Pairs a remote logo url, null when the entity has no sub-service or it has no icon, with a
 * drawable to use instead, in the form that ImageUtils.loadImage takes.
 */
package via.rider.features.history

import com.ridewithvia.jar.jersy.R
import via.rider.features.history.list.domain.RideHistoryPaymentEntity

class HistoryEventLogoInfo(val logo: String?, val fallbackLogo: Int)

/** The logo of a history event is its sub-service's icon, with the app's event logo as fallback. */
class GetHistoryEventLogoInfoUseCase {
    fun getLogoInfo(entity: RideHistoryPaymentEntity) =
        HistoryEventLogoInfo(entity.subService?.iconUrl, R.drawable.ic_history_event_logo)
}
