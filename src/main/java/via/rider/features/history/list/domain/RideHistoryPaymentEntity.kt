package via.rider.features.history.list.domain

import java.io.Serializable
import via.rider.features.subservices.models.SubServiceModel
import via.rider.frontend.entity.history.RideHistoryDetails
import via.rider.frontend.entity.payment.PaymentMethodType

/** One ride history entry with what the rider paid or got back for it. */
class RideHistoryPaymentEntity(
    val rideHistoryDetails: RideHistoryDetails?,
    val eventTs: Long = 0,
    val amountStr: String? = null,
    val directAmount: Double? = null,
    val directAmountStr: String? = null,
    val creditAmount: Double? = null,
    val creditAmountStr: String? = null,
    val paymentMethodType: PaymentMethodType? = null,
    val paymentMethodName: String? = null,
    val cardFourDigits: String? = null,
    val isFailed: Boolean = false,
    val isPostRide: Boolean = false,
    val subService: SubServiceModel? = null,
) : Serializable
