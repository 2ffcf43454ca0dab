/*
 * Renders the detail screen for one past ride: a single info card with date and time, passenger
 * count, sub-service, origin and destination, driver and payment breakdown, plus a support section
 * below it. The static start method puts the history entity, the optional ride details and a
 * no-connection flag into the intent. onCreate reads them back and either shows a no-connection
 * dialog that closes the screen or builds the card through addInfoCard. The historyEntity field is
 * read by most binders, so it is assigned before the card is built. The issue button either loads
 * support actions into a bottom sheet or goes straight to the support fallback and fallback email,
 * and an executed action swaps the issue prompt for the no-show mark.
 */
package via.rider.features.history.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ridewithvia.jar.jersy.R;

import java.util.Collections;

import via.rider.activities.ViaActivity;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.support.HistoryDetailsSupportBottomSheet;
import via.rider.features.history.GetHistoryEventLogoInfoUseCase;
import via.rider.features.history.HistoryEventLogoInfo;
import via.rider.features.history.list.domain.RideHistoryPaymentEntity;
import via.rider.features.subservices.models.SubServiceModel;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.history.RideHistoryDetails;
import via.rider.frontend.entity.payment.PaymentMethodType;
import via.rider.frontend.entity.ride.RideSupplier;
import via.rider.frontend.entity.support.SupportAction;
import via.rider.frontend.response.GetSupportActionsListResponse;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.utils.ConnectivityUtils;
import via.rider.infra.utils.Optional;
import via.rider.managers.PaymentFeatureManager;
import via.rider.util.DateUtils;
import via.rider.util.DialogUtils;
import via.rider.util.ImageUtils;
import via.rider.util.SpannableUtils;
import via.rider.util.address.AddressUtils;

/**
 * Acts as its own click listener, but onClick reacts only to the issue button; other support
 * behaviour comes from the inherited hooks overridden below.
 */
public class RideHistoryDetailsActivity extends BaseSupportActivity implements View.OnClickListener {

    private static final ViaLogger logger = ViaLogger.getLogger(RideHistoryDetailsActivity.class);
    /**
     * Intent extra keys written by start and read back in onCreate; the two must stay in step.
     */
    private static final String EXTRA_HISTORY_ELEMENT = "extra_history_element";
    private static final String EXTRA_HISTORY_DETAILS_ELEMENT = "extra_history_details_element";
    /**
     * Supplies the logo and fallback logo for the history event, used in bindAddresses.
     */
    GetHistoryEventLogoInfoUseCase logoInfoUseCase = new GetHistoryEventLogoInfoUseCase();
    private LinearLayout detailsContainer;
    /**
     * Assigned in onCreate only when both the element and details extras are present; it stays
     * null otherwise, and getCurrentRideId then returns null.
     */
    private RideHistoryPaymentEntity historyEntity;
    private View progressBar;
    private View supportContainer;
    private ImageView noShowLogo;
    private CustomTextView noShowText;
    private CustomTextView issueHeader;
    private CustomTextView toolbarTitle;
    private CustomButton issueButton;

    private HistoryDetailsSupportBottomSheet supportBottomSheet;


    /**
     * Reads the ride id from historyElement right away, so the element must carry non-null ride
     * history details. The support-center keys carry the ride id and "history" as the origin and
     * incident origin. With FLAG_ACTIVITY_REORDER_TO_FRONT, an instance already in the task is
     * brought forward instead of a new one being created.
     */
    public static void start(ViaActivity activity, RideHistoryPaymentEntity historyElement,
                             @Nullable RideHistoryDetails historyDetails, boolean onNoConnection) {
        Intent intent = new Intent(activity, RideHistoryDetailsActivity.class)
                .putExtra("via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_RIDE_ID", historyElement.getRideHistoryDetails().getRideId())
                .putExtra("via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN", "history")
                .putExtra("via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN", "history")
                .putExtra(EXTRA_HISTORY_ELEMENT, historyElement)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The details extra is optional. Without it, onCreate builds no info card and leaves the
        // toolbar title and issue texts as they are in the layout.
        if (historyDetails != null) {
            intent = intent.putExtra(EXTRA_HISTORY_DETAILS_ELEMENT, historyDetails);
        }

        // Stored only when set, and onCreate reads it with a false default, so false and absent
        // act the same.
        if (onNoConnection) {
            intent = intent.putExtra("extra_no_connection", true);
        }
        activity.launchActivity(intent);
    }

    /**
     * Shows the driver row only when the app config allows driver info and a name exists;
     * otherwise the row is GONE. The name is passed as the single word to highlight, so it is
     * drawn in the medium typeface inside light text.
     */
    private void bindDriverInfo(@NonNull RideHistoryDetails historyDetails, @NonNull View container) {
        if (appConfig.showDriverInfoInWaitForRide() && historyDetails.getDriverName() != null) {
            CustomTextView tvHistoryDetailsDriverName = container.findViewById(R.id.tvHistoryDetailsDriverName);
            tvHistoryDetailsDriverName.setText(SpannableUtils.highlightWords(this,
                    getString(R.string.history_details_driver, historyDetails.getDriverName()),
                    Collections.singletonList(historyDetails.getDriverName()),
                    R.string.typeface_light, R.string.typeface_medium));
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates the card without attaching it, binds each section into its container, and only then
     * adds the card to detailsContainer. The binders read historyEntity, so it must already be
     * set.
     */
    private void addInfoCard(@NonNull RideHistoryDetails history) {
        View infoCard = inflateCard(R.layout.history_details_info_card);

        View eventTimeContainer = infoCard.findViewById(R.id.rlHistoryDetailsEventTime);
        View addressesContainer = infoCard.findViewById(R.id.rlHistoryDetailsAddresses);
        View driverInfoContainer = infoCard.findViewById(R.id.llHistoryDetailsDriverInfo);
        View paymentInfoContainer = infoCard.findViewById(R.id.llHistoryDetailsPaymentInfo);
        bindEventTime(history, eventTimeContainer);
        //Sub service
        bindSubService(infoCard);
        bindAddresses(history, addressesContainer);
        bindDriverInfo(history, driverInfoContainer);
        // Payment info is shown only when a ride cost and a payment entity are available and the feature allows it
        if (!TextUtils.isEmpty(history.getRideCostStr()) && historyEntity != null && PaymentFeatureManager.Companion.isPaymentInfoEnabled()) {
            bindPaymentInfo(historyEntity, history, paymentInfoContainer);
        } else {
            paymentInfoContainer.setVisibility(View.GONE);
        }

        detailsContainer.addView(infoCard);
    }

    /**
     * Builds up to three independent parts: a direct-amount row whose sign picks the refund or
     * charge layout, a ride-credit row whose sign picks the positive or negative layout, and the
     * total. A null or zero amount leaves that part's rows untouched. Example: direct amount
     * -12.5, type CREDIT_CARD, empty method name and digits "4242" gives the charged-to-card
     * string with "4242" in bold.
     */
    private void bindPaymentInfo(@NonNull RideHistoryPaymentEntity historyPaymentEntity, @NonNull RideHistoryDetails historyDetails, @NonNull View paymentContainer) {

        if ((historyPaymentEntity.getDirectAmount() != null)) {
            if (historyPaymentEntity.getDirectAmount() > 0) { /* Money refunded */
                LinearLayout minusSignPlaceholder = paymentContainer.findViewById(R.id.history_cc_positive_value_failed_tv);
                CustomTextView historyCardGrey = paymentContainer.findViewById(R.id.history_cc_failed_positive_payment_placeholder);
                RelativeLayout ccPositiveContainer = paymentContainer.findViewById(R.id.hist_details_cc_positive);
                CustomTextView ccPositiveValue = paymentContainer.findViewById(R.id.history_cc_positive_value_tv);
                CustomTextView ccPositiveInfo = paymentContainer.findViewById(R.id.history_cc_positive_info_tv);
                // For a failed refund, the placeholder row is shown and the grey placeholder is
                // made INVISIBLE, so it keeps its space. When the refund has not failed, both are
                // GONE.
                minusSignPlaceholder.setVisibility(historyPaymentEntity.isFailed() ? View.VISIBLE : View.GONE);
                historyCardGrey.setVisibility(historyPaymentEntity.isFailed() ? View.INVISIBLE : View.GONE);
                ccPositiveContainer.setVisibility(View.VISIBLE);
                ccPositiveValue.setText(historyPaymentEntity.getDirectAmountStr());
                // The amount turns red when the payment failed; otherwise it uses the normal
                // breakdown colour.
                ccPositiveValue.setTextColor(historyPaymentEntity.isFailed() ? ContextCompat.getColor(this, R.color.colorHistoryCardRed) : ContextCompat.getColor(this, R.color.breakdown_text_color));
                if (historyPaymentEntity.getPaymentMethodType() != null) {
                    switch (historyPaymentEntity.getPaymentMethodType()) {
                        case CREDIT_CARD:
                        case GOOGLE_PAY:
                            // Starting from an empty string keeps the formatted text free of
                            // "null" when there are no digits, because String formatting prints a
                            // null argument as "null".
                            String fourDigits = "";
                            if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                fourDigits = historyPaymentEntity.getCardFourDigits();
                            }
                            ccPositiveInfo.setText(SpannableUtils.highlightWords(this,
                                    getString(R.string.history_details_refunded_to_card, fourDigits),
                                    Collections.singletonList(historyPaymentEntity.getCardFourDigits()),
                                    R.string.typeface_light, R.string.typeface_medium));
                            break;
                        case WALLET:
                        case GENERIC_PAYMENT_METHOD:
                            String fourDigitsWallet = "";
                            if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                fourDigitsWallet = historyPaymentEntity.getCardFourDigits();
                            }
                            ccPositiveInfo.setText(SpannableUtils.highlightWords(this,
                                    getString(R.string.history_details_charged_to_wallet_last_four_digits, fourDigitsWallet),
                                    Collections.singletonList(historyPaymentEntity.getCardFourDigits()),
                                    R.string.typeface_light, R.string.typeface_medium));
                            break;
                        case PAYPAL:
                            ccPositiveInfo.setText(R.string.history_details_refunded_to_paypal);
                            break;
                        // Payment types with no refund-specific string get the generic refunded
                        // text.
                        default:
                            ccPositiveInfo.setText(R.string.history_details_refunded);
                            break;
                    }
                } else {
                    // Without a payment method type, there is no detail to add beyond the generic
                    // refunded text.
                    ccPositiveInfo.setText(R.string.history_details_refunded);
                }
                // Runs after the info text is set, because the content description is built from
                // the current info and value texts.
                setPaymentDescriptions(ccPositiveValue, ccPositiveInfo);

            } else if (historyPaymentEntity.getDirectAmount() < 0) {  /* Money charged */
                LinearLayout plusSignPlaceholder = paymentContainer.findViewById(R.id.history_cc_negative_value_failed_tv);
                CustomTextView historyCardGrey = paymentContainer.findViewById(R.id.history_cc_failed_payment_placeholder);
                RelativeLayout ccNegativeContainer = paymentContainer.findViewById(R.id.hist_details_cc_negative);
                CustomTextView ccNegativeValue = paymentContainer.findViewById(R.id.history_cc_negative_value_tv);
                CustomTextView ccNegativeInfo = paymentContainer.findViewById(R.id.history_cc_negative_info_tv);
                plusSignPlaceholder.setVisibility(historyPaymentEntity.isFailed() ? View.VISIBLE : View.GONE);
                historyCardGrey.setVisibility(historyPaymentEntity.isFailed() ? View.INVISIBLE : View.GONE);
                ccNegativeContainer.setVisibility(View.VISIBLE);
                ccNegativeValue.setText(historyPaymentEntity.getDirectAmountStr());
                ccNegativeValue.setTextColor(historyPaymentEntity.isFailed() ? ContextCompat.getColor(this, R.color.colorHistoryCardRed) : ContextCompat.getColor(this, R.color.breakdown_text_color));
                if (historyPaymentEntity.getPaymentMethodType() != null) {
                    // When the server gives a method name, the named templates in the else branch
                    // are used. The per-type strings below apply only when the name is null or
                    // empty.
                    String paymentMethodName = historyPaymentEntity.getPaymentMethodName();
                    if (TextUtils.isEmpty(paymentMethodName)) {
                        switch (historyPaymentEntity.getPaymentMethodType()) {
                            case CREDIT_CARD:
                                String fourDigits = "";
                                if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                    fourDigits = historyPaymentEntity.getCardFourDigits();
                                }
                                ccNegativeInfo.setText(SpannableUtils.highlightWords(this, getString(R.string.history_details_charged_to_card, fourDigits), Collections.singletonList(historyPaymentEntity.getCardFourDigits()), R.string.typeface_light, R.string.typeface_bold));
                                break;
                            case WALLET:
                            case GENERIC_PAYMENT_METHOD:
                                // A wallet or generic method with no digits gets the plain wallet
                                // text. With digits, the digits are highlighted in bold.
                                if (TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                    ccNegativeInfo.setText(R.string.history_details_charged_to_wallet);
                                } else {
                                    String digits = "";
                                    if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                        digits = historyPaymentEntity.getCardFourDigits();
                                    }
                                    ccNegativeInfo.setText(SpannableUtils.highlightWords(this, getString(R.string.history_details_charged_to_wallet_last_four_digits, digits), Collections.singletonList(historyPaymentEntity.getCardFourDigits()), R.string.typeface_light, R.string.typeface_bold));
                                }
                                break;
                            case CASH:
                                ccNegativeInfo.setText(R.string.history_details_charged_to_cash);
                                break;
                            case PAYPAL:
                                ccNegativeInfo.setText(R.string.history_details_charged_to_paypal);
                                break;
                            case OPAL_PAY:
                                ccNegativeInfo.setText(R.string.history_details_charged_to_opalpay);
                                break;
                            case VOUCHER:
                                ccNegativeInfo.setText(R.string.history_details_charged_to_voucher);
                                break;
                            case SEPA:
                                ccNegativeInfo.setText(R.string.history_details_charged_to_sepa);
                                break;
                            default:
                                // Any other type falls back to the card string with empty digits.
                                ccNegativeInfo.setText(getString(R.string.history_details_charged_to_card, ""));
                        }

                    } else {
                        // With a name, card, wallet and generic methods share the card template,
                        // which fills in the name and then the digits. Example: name "Visa",
                        // digits "1234" gives the template with both, and "1234" is in bold.
                        if (historyPaymentEntity.getPaymentMethodType().equals(PaymentMethodType.CREDIT_CARD)) {
                            String digits = "";
                            if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                digits = historyPaymentEntity.getCardFourDigits();
                            }
                            ccNegativeInfo.setText(SpannableUtils.highlightWords(this, getString(R.string.history_details_charged_to_card_template, paymentMethodName, digits), Collections.singletonList(historyPaymentEntity.getCardFourDigits()), R.string.typeface_light, R.string.typeface_bold));
                        } else if (historyPaymentEntity.getPaymentMethodType().equals(PaymentMethodType.WALLET) || historyPaymentEntity.getPaymentMethodType().equals(PaymentMethodType.GENERIC_PAYMENT_METHOD)) {
                            String digits = "";
                            if (!TextUtils.isEmpty(historyPaymentEntity.getCardFourDigits())) {
                                digits = historyPaymentEntity.getCardFourDigits();
                            }
                            ccNegativeInfo.setText(SpannableUtils.highlightWords(this, getString(R.string.history_details_charged_to_card_template, paymentMethodName, digits), Collections.singletonList(historyPaymentEntity.getCardFourDigits()), R.string.typeface_light, R.string.typeface_bold));
                        } else {
                            // Other named methods, such as cash or PayPal, show the name only,
                            // with nothing highlighted.
                            ccNegativeInfo.setText(getString(R.string.history_details_charged_to_template, paymentMethodName));
                        }
                    }
                } else {
                    // Without a method type, the card string with empty digits is shown.
                    ccNegativeInfo.setText(getString(R.string.history_details_charged_to_card, ""));
                }
                setPaymentDescriptions(ccNegativeValue, ccNegativeInfo);
            }

        }

        // Checked separately from the direct amount, so both rows can show together. Example:
        // direct -10 and credit -2 make the card charge row and the negative credit row both
        // visible.
        if (historyPaymentEntity.getCreditAmount() != null) {
            if (historyPaymentEntity.getCreditAmount() > 0) {
                RelativeLayout ccPositiveContainer = paymentContainer.findViewById(R.id.hist_details_ride_credit_positive);
                CustomTextView creditPositiveInfo = paymentContainer.findViewById(R.id.history_ride_credit_positive_info_tv);
                CustomTextView creditPositiveValue = paymentContainer.findViewById(R.id.history_ride_credit_positive_value_tv);

                ccPositiveContainer.setVisibility(View.VISIBLE);
                creditPositiveValue.setText(historyPaymentEntity.getCreditAmountStr());
                // The credit rows set no info text here; the content description uses whatever
                // text the layout already holds.
                setPaymentDescriptions(creditPositiveValue, creditPositiveInfo);
            } else if (historyPaymentEntity.getCreditAmount() < 0) {
                RelativeLayout ccNegativeContainer = paymentContainer.findViewById(R.id.hist_details_ride_credit_negative);
                CustomTextView creditNegativeInfo = paymentContainer.findViewById(R.id.history_ride_credit_negative_info_tv);
                CustomTextView creditNegativeValue = paymentContainer.findViewById(R.id.history_ride_credit_negative_value_tv);

                ccNegativeContainer.setVisibility(View.VISIBLE);
                creditNegativeValue.setText(historyPaymentEntity.getCreditAmountStr());
                setPaymentDescriptions(creditNegativeValue, creditNegativeInfo);
            }
        }

        CustomTextView totalValue = paymentContainer.findViewById(R.id.tvHistoryDetailsTotalValue);

        CustomTextView totalHeader = paymentContainer.findViewById(R.id.tvHistoryDetailsTotal);
        // The header wording depends on whether the entity is marked post-ride or pre-ride.
        totalHeader.setText(historyPaymentEntity.isPostRide() ? R.string.history_details_total_post_ride : R.string.history_details_total_pre_ride);
        // Passes the historyEntity field, which the caller has already checked is non-null, so the
        // entity's amount string is shown rather than the ride cost.
        totalValue.setText(getAmountText(historyEntity, historyDetails));
        paymentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the event logo before checking the addresses, so the logo still appears when either
     * address list is null or empty. In that case both address texts keep their layout values.
     * Only the first entry of each list is formatted.
     */
    private void bindAddresses(@NonNull RideHistoryDetails historyDetails, @NonNull View addressContainer) {
        ImageView logo = addressContainer.findViewById(R.id.ivHistoryDetailsEventLogo);
        TextView origin = addressContainer.findViewById(R.id.tvHistoryDetailsOrigin);
        TextView destination = addressContainer.findViewById(R.id.tvHistoryDetailsDestination);
        HistoryEventLogoInfo logoInfo = logoInfoUseCase.getLogoInfo(historyEntity);
        ImageUtils.loadImage(logoInfo.getLogo(), logoInfo.getFallbackLogo(), logo);
        if (historyDetails.getDestinationAddress() == null || historyDetails.getOriginAddress() == null || historyDetails.getDestinationAddress().isEmpty() || historyDetails.getOriginAddress().isEmpty()) {
            return;
        }

        origin.setText(AddressUtils.formatAddress(historyDetails.getOriginAddress().get(0)));
        destination.setText(AddressUtils.formatAddress(historyDetails.getDestinationAddress().get(0)));
    }

    /**
     * Uses the ride's pickup timestamp when the ride details exist and it is positive; otherwise
     * it uses the entity's event timestamp. Example: pickupTs 0 falls back to eventTs for both the
     * date and the time.
     */
    private void bindEventTime(@NonNull RideHistoryDetails historyDetails, @NonNull View timeContainer) {
        TextView dateValue = timeContainer.findViewById(R.id.tvHistoryDetailsDate);
        TextView timeValue = timeContainer.findViewById(R.id.tvHistoryDetailsTime);
        TextView passengersCountValue = timeContainer.findViewById(R.id.tvHistoryDetailsPassengersAmount);
        ImageView passengersCountIcon = timeContainer.findViewById(R.id.ivHistoryDetailsPassengersIcon);
        passengersCountIcon.setImageResource(getPassengersIconRes(historyDetails));

        if (historyEntity.getRideHistoryDetails() != null && historyEntity.getRideHistoryDetails().getPickupTs() > 0) {
            dateValue.setText(DateUtils.formatDate(historyEntity.getRideHistoryDetails().getPickupTs()));
            timeValue.setText(getString(R.string.support_action_ride_time, DateUtils.formatTime(historyEntity.getRideHistoryDetails().getPickupTs())));
        } else {
            dateValue.setText(DateUtils.formatDate(historyEntity.getEventTs()));
            timeValue.setText(getString(R.string.support_action_ride_time, DateUtils.formatTime(historyEntity.getEventTs())));
        }

        // Counts above 1 use the plural string with the number filled in. A count of 1, and also 0
        // or a negative count, shows the one-passenger text.
        passengersCountValue.setText(historyDetails.getPassengersCount() > 1 ? getString(R.string.history_details_multiple_passengers, historyDetails.getPassengersCount()) : getString(R.string.history_details_one_passenger));
    }

    private void bindSubService(View infoCard) {
        CustomTextView eventSubServiceTv = infoCard.findViewById(R.id.history_event_subservice);
        SubServiceModel subService = historyEntity.getSubService();
        if (subService != null) {
            eventSubServiceTv.setText(subService.getTitle());
            eventSubServiceTv.setVisibility(View.VISIBLE);
        } else {
            eventSubServiceTv.setVisibility(View.GONE);
        }
    }

    /**
     * Counts 1 to 4 each have their own icon. Any other value, including 0 or a negative count,
     * gets the four-plus icon.
     */
    @DrawableRes
    private int getPassengersIconRes(@NonNull RideHistoryDetails historyDetails) {
        switch (historyDetails.getPassengersCount()) {
            case 1:
                return R.drawable.ic_passengers_one_black;
            case 2:
                return R.drawable.ic_passengers_two_black;
            case 3:
                return R.drawable.ic_passengers_three_black;
            case 4:
                return R.drawable.ic_passengers_four_black;
            default:
                return R.drawable.ic_passengers_four_plus_black;
        }
    }

    /**
     * Inflating with attachToRoot false applies the container's layout params but does not add the
     * view. addInfoCard adds it after binding.
     */
    private View inflateCard(int layoutId) {
        return LayoutInflater.from(detailsContainer.getContext()).inflate(layoutId, detailsContainer, false);
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_arrow;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_details_activity;
    }

    @Override
    public int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Returns null when the entity or its ride details are missing, for example after the
     * no-connection path or when only one extra was passed.
     */
    @Override
    @Nullable
    protected Long getCurrentRideId() {
        return historyEntity != null && historyEntity.getRideHistoryDetails() != null ? historyEntity.getRideHistoryDetails().getRideId() : null;
    }

    @Override
    public void onSupportActionClick(@NonNull SupportAction action) {
        logger.debug("HistorySupport: onSupportActionClick");
        // Collapses an expanded bottom sheet before handing the action to the base class.
        if (supportBottomSheet.isExpanded()) {
            supportBottomSheet.collapse();
        }
        super.onSupportActionClick(action);
    }

    @Override
    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded bottom sheet and only closes the screen when the sheet
        // is already collapsed.
        if (supportBottomSheet.isExpanded()) {
            supportBottomSheet.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The app config decides whether to ask the server for support actions or to go straight
        // to the fallback and fallback email.
        if (v.getId() == R.id.tvHistoryDetailsIssueButton) {
            if (appConfig.showAdditionalSupportOptions()) {
                requestSupportActions(historyEntity);
            } else {
                showSupportFallback(null, issueButton);
                openFallbackEmail("fallback_email");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups come before any branching because the no-connection path, the support
        // callbacks and the binders all use these fields.
        supportContainer = findViewById(R.id.llHistoryDetailsSupportContainer);
        supportContainer.setVisibility(View.VISIBLE);
        progressBar = findViewById(R.id.rlProgressBar);
        detailsContainer = findViewById(R.id.history_details_root);
        supportBottomSheet = findViewById(R.id.hdbsSupportOptions);
        noShowLogo = findViewById(R.id.ivHistoryDetailsReviewingNoShowLogo);
        noShowText = findViewById(R.id.ivHistoryDetailsReviewingNoShowText);
        issueHeader = findViewById(R.id.tvHistoryDetailsIssueHeader);
        issueButton = findViewById(R.id.tvHistoryDetailsIssueButton);
        issueButton.setOnClickListener(this);

        // On the no-connection path, the method returns early, so no card is built and the toolbar
        // and issue texts are not set. Confirming the dialog finishes the screen.
        if (getIntent().hasExtra("extra_no_connection") && getIntent().getBooleanExtra("extra_no_connection", false)) {
            DialogUtils.showNoConnectionDialog(this, this::onNoConnectionConfirmed);
            return;
        } else {
            // The card is built only when both extras exist. With only the element, historyEntity
            // stays null and the card is skipped.
            if (getIntent().hasExtra(EXTRA_HISTORY_ELEMENT) && getIntent().hasExtra(EXTRA_HISTORY_DETAILS_ELEMENT)) {
                historyEntity = (RideHistoryPaymentEntity) getIntent().getSerializableExtra(EXTRA_HISTORY_ELEMENT);
                addInfoCard((RideHistoryDetails) getIntent().getSerializableExtra(EXTRA_HISTORY_DETAILS_ELEMENT));
            }
        }

        // Runs whenever the details extra is present, independent of the element extra.
        if (getIntent().hasExtra(EXTRA_HISTORY_DETAILS_ELEMENT)) {
            RideHistoryDetails details = (RideHistoryDetails) getIntent().getSerializableExtra(EXTRA_HISTORY_DETAILS_ELEMENT);

            // The toolbar view may be absent, in which case the title keeps its layout value.
            // VIA_EXPRESS rides get the express title.
            if (toolbarView != null) {
                toolbarTitle = toolbarView.findViewById(R.id.tvHistoryDetailsToolbarTitle);
                toolbarTitle.setText(isViaExpress(details) ? R.string.history_express_detail_toolbar_title : R.string.history_detail_toolbar_title);
            }

            // Server-provided live support texts replace the default issue header and button
            // labels.
            if (details.getLiveSupportComponent() != null) {
                issueHeader.setText(details.getLiveSupportComponent().getTitle());
                issueButton.setText(details.getLiveSupportComponent().getButtonTitle());
            }
        }
    }

    private boolean isViaExpress(RideHistoryDetails details) {
        // Null-safe: a null details object or a missing supplier counts as not express.
        return details != null && details.getRideSupplier() != null && details.getRideSupplier().equals(RideSupplier.VIA_EXPRESS);
    }

    /**
     * Any button on the no-connection dialog closes the screen.
     */
    private void onNoConnectionConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Hides the progress bar first. A null or empty action list is handled like a failure, with
     * the support fallback and fallback email.
     */
    private void onSupportActionsLoaded(GetSupportActionsListResponse response) {
        progressBar.setVisibility(View.GONE);
        logger.warning("HistorySupport: response received");
        if (response.getActions() != null && !response.getActions().isEmpty()) {
            supportBottomSheet.showActions(response.getActions(), this::onSupportActionClick);
        } else {
            showSupportFallback(null, issueButton);
            openFallbackEmail("fallback_email");
        }
    }

    /**
     * A failed request gets the same fallback as an empty result, after the progress bar is
     * hidden.
     */
    private void onSupportActionsError(APIError error) {
        logger.warning("HistorySupport: get support actions list error");
        progressBar.setVisibility(View.GONE);
        showSupportFallback(null, issueButton);
        openFallbackEmail("fallback_email");
    }

    /**
     * A successful action shows the no-show confirmation and hides the issue prompt. A failed one
     * restores the prompt.
     */
    @Override
    protected void onSupportActionExecuted(boolean success) {
        logger.debug("HistorySupport: onSupportActionExecuted, success == " + success);
        showNoShowState(success);
    }

    /**
     * Needs connectivity, a payment entity and stored credentials. If any is missing, it uses the
     * support fallback right away and skips the request. The ride id comes from the payment's ride
     * history details, and the progress bar stays visible until one of the two callbacks runs.
     */
    private void requestSupportActions(@Nullable RideHistoryPaymentEntity payment) {
        Optional<WhoAmI> credentials = sessionManager.getCredentials();
        if (ConnectivityUtils.isConnected(this) && payment != null && credentials.isPresent()) {
            progressBar.setVisibility(View.VISIBLE);
            fetchSupportActions(credentials.get(), payment.getRideHistoryDetails().getRideId(),
                    this::onSupportActionsLoaded,
                    this::onSupportActionsError);
        } else {
            showSupportFallback(null, issueButton);
            openFallbackEmail("fallback_email");
        }
    }

    /**
     * Gives the amount view an accessibility description built from the info text followed by the
     * amount text, so a screen reader announces both together.
     */
    private void setPaymentDescriptions(CustomTextView ccValue, CustomTextView ccInfo) {
        ccValue.setContentDescription(getString(R.string.talkback_history_payment, ccInfo.getText(), ccValue.getText()));
    }

    /**
     * Toggles two pairs: the no-show logo and text against the issue header and button. Exactly
     * one pair is visible after each call.
     */
    private void showNoShowState(boolean noShow) {
        logger.debug("HistorySupport: show the V mark. show == " + noShow);
        noShowLogo.setVisibility(noShow ? View.VISIBLE : View.GONE);
        noShowText.setVisibility(noShow ? View.VISIBLE : View.GONE);
        issueHeader.setVisibility(noShow ? View.GONE : View.VISIBLE);
        issueButton.setVisibility(noShow ? View.GONE : View.VISIBLE);
    }

    /**
     * The entity's amount string takes precedence over the ride cost in the details. When both
     * arguments are null, the result is an empty string.
     */
    protected String getAmountText(RideHistoryPaymentEntity rideHistoryPaymentEntity, RideHistoryDetails details) {
        String totalAmount = "";
        if (rideHistoryPaymentEntity != null) {
            totalAmount = rideHistoryPaymentEntity.getAmountStr();
        } else if (details != null) {
            totalAmount = details.getRideCostStr();
        }
        return totalAmount;
    }
}
