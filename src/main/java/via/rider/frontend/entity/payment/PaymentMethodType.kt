/*
 * The ways a ride can be paid for.
 */
package via.rider.frontend.entity.payment

enum class PaymentMethodType {
    CREDIT_CARD, GOOGLE_PAY, WALLET, GENERIC_PAYMENT_METHOD, PAYPAL, CASH, OPAL_PAY, VOUCHER, SEPA
}
