/*
 * Shows the rider's tickets as a swipeable pager with left and right arrow buttons, an empty-state
 * message, a progress layout and an error dialog. onCreate builds the observer before the view
 * model is fetched and observed. onResume asks the view model to reload tickets, and the observer
 * sends LOADING, SUCCESS and ERROR resources to the matching views. On success the response either
 * shows the empty state or fills the title, subtitle and pager. A page-change listener keeps arrow
 * visibility and the pager's spoken description in step with the current page, and arrow actions
 * and labels are swapped in right-to-left layouts.
 */
package via.rider.activities.tickets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.ridewithvia.jar.jersy.R;

import via.rider.activities.ToolbarActivity;
import via.rider.adapters.tickets.TicketsPagerAdapter;
import via.rider.analytics.AnalyticsTracker;
import via.rider.analytics.logs.tickets.TicketActionClickAnalyticsEvent;
import via.rider.analytics.logs.tickets.TicketLoadResultAnalyticsEvent;
import via.rider.components.CustomTextView;
import via.rider.frontend.response.tickets.GetTicketsResponse;
import via.rider.infra.frontend.repository.core.Resource;
import via.rider.infra.utils.ObjectUtils;
import via.rider.model.viewModel.tickets.TicketsViewModel;
import via.rider.util.RtlUtils;

public class NativeTicketsActivity extends ToolbarActivity {
    private RtlViewPager ticketsPager;
    private TicketsViewModel viewModel;
    /**
     * Must be assigned by initObserver before observeViewModel hands it to observe, which is why
     * onCreate calls them in that order.
     */
    private Observer<Resource<GetTicketsResponse>> ticketsObserver;


    private static String resolveSubTitle(GetTicketsResponse getTicketsResponse) {
        return getTicketsResponse.getTicketsSubTitle();
    }

    private void onLeftButtonClick(View view) {
        navigateLeft();
    }

    private void onRightButtonClick(View view) {
        navigateRight();
    }

    /**
     * In a right-to-left layout the pages run from right to left, so the left arrow moves forward
     * rather than back; navigateRight mirrors this.
     */
    private void navigateLeft() {
        if(RtlUtils.isRtl(this)){
            goToNextPage();
        }
        else {
            goToPreviousPage();
        }
    }

    private void navigateRight() {
        if(RtlUtils.isRtl(this)){
            goToPreviousPage();
        }
        else {
            goToNextPage();
        }
    }

    /**
     * A null or empty server message falls back to the generic error string. The text view is
     * hidden from accessibility and its text becomes the container's description, so a screen
     * reader announces the message once, from the container.
     */
    private void showEmptyState(String noTicketsMessage) {
        hideTickets();
        hideProgress();
        if (TextUtils.isEmpty(noTicketsMessage)) noTicketsMessage = getResources().getString(R.string.activity_tickets_error_message);
        ((CustomTextView)findViewById(R.id.emptyViewMessage)).setText(noTicketsMessage);
        findViewById(R.id.emptyViewMessage).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        findViewById(R.id.noTicketsView).setContentDescription(noTicketsMessage);
        findViewById(R.id.noTicketsView).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so the pager and the
     * other arrow stay in place when one end is reached.
     */
    private void setLeftButtonVisible(boolean isVisible) {
        if(isVisible) {
            findViewById(R.id.ticketLeftButton).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.ticketLeftButton).setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
    }

    private void setRightButtonVisible(boolean isVisible) {
        if(isVisible) {
            findViewById(R.id.ticketRightButton).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.ticketRightButton).setVisibility(View.INVISIBLE);
        }
    }

    private void showTickets(GetTicketsResponse getTicketsResponse) {
        // TRUE is the fallback, so when hasNoTickets yields no value the response is treated as
        // having no tickets and the empty state is shown.
        if (ObjectUtils.resolveOrElse(() -> hasNoTickets(getTicketsResponse), Boolean.TRUE)) {
            // An empty list still counts as a successful load and is logged with a count of "0".
            AnalyticsTracker.get().getAnalyticsLogger().trackAnalyticsLog(new TicketLoadResultAnalyticsEvent("side_menu", "success", String.valueOf(0)));
            showEmptyState(ObjectUtils.resolveOrElse(() -> resolveNoTicketsMessage(getTicketsResponse), getResources().getString(R.string.activity_tickets_error_message)));
        }
        else {
            // The count is the list size, so a response with 3 tickets logs "3".
            AnalyticsTracker.get().getAnalyticsLogger().trackAnalyticsLog(new TicketLoadResultAnalyticsEvent("side_menu", "success", String.valueOf(getTicketsResponse.getTicketsList().size())));
            ((CustomTextView)findViewById(R.id.tvScreenTitle)).setText(ObjectUtils.resolveOrElse(() -> resolveTicketsTitle(getTicketsResponse), getResources().getString(R.string.activity_tickets_header)));
            ((CustomTextView)findViewById(R.id.tvScreenSubTitle)).setText(ObjectUtils.resolveOrElse(() -> resolveSubTitle(getTicketsResponse), getResources().getString(R.string.activity_tickets_subheader)));
            setupPager(getTicketsResponse);
            // The labels follow the same right-to-left swap as navigateLeft and navigateRight, so
            // the spoken name matches what each arrow does.
            findViewById(R.id.ticketLeftButton).setContentDescription(getResources().getString(RtlUtils.isRtl(this)? R.string.talkback_tickets_activity_next : R.string.talkback_tickets_activity_previous));
            findViewById(R.id.ticketRightButton).setContentDescription(getResources().getString(RtlUtils.isRtl(this)? R.string.talkback_tickets_activity_previous : R.string.talkback_tickets_activity_next));
            // These run on every successful load, but setOnClickListener keeps only one listener
            // per view, so clicks do not pile up.
            findViewById(R.id.ticketLeftButton).setOnClickListener(this::onLeftButtonClick);
            findViewById(R.id.ticketRightButton).setOnClickListener(this::onRightButtonClick);
            findViewById(R.id.ticketsView).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the arrow pointing past either end of the list. For 3 pages in a left-to-right layout:
     * index 0 hides left and shows right, index 1 shows both, and index 2 shows left and hides
     * right. In right-to-left layouts the two buttons swap roles.
     */
    private void updateArrowVisibility(int currentPageIndex, int totalPages) {
        if (currentPageIndex == 0) {
            if(RtlUtils.isRtl(this)){
                setRightButtonVisible(false);
            }
            else {
                setLeftButtonVisible(false);
            }
        } else {
            if(RtlUtils.isRtl(this)){
                setRightButtonVisible(true);
            }
            else {
                setLeftButtonVisible(true);
            }
        }

        // With a single page, index 0 is both first and last, so both arrows end up hidden.
        if (currentPageIndex == totalPages-1) {
            if(RtlUtils.isRtl(this)){
                setLeftButtonVisible(false);
            }
            else {
                setRightButtonVisible(false);
            }
        } else {
            if(RtlUtils.isRtl(this)){
                setLeftButtonVisible(true);
            }
            else {
                setRightButtonVisible(true);
            }
        }

    }

    private void updatePageDescription(int selectedPage, GetTicketsResponse getTicketsResponse) {
        updateArrowVisibility(selectedPage, getTicketsResponse.getTicketsList().size());
        // The index is zero-based, so the second of 3 pages passes 2 and 3 to the
        // talkback_tickets_of format.
        findViewById(R.id.ticketsViewPager).setContentDescription(getResources().getString(R.string.talkback_tickets_of, selectedPage+1, getTicketsResponse.getTicketsList().size()));
    }

    private void initViews() {
        ticketsPager = findViewById(R.id.ticketsViewPager);
    }

    private void observeViewModel() {
        viewModel = new ViewModelProvider(this).get(TicketsViewModel.class);
        viewModel.getTicketsLiveData().observe(this, ticketsObserver);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, NativeTicketsActivity.class);
    }

    /**
     * The back event is logged on each call, whether or not the pager actually moves.
     */
    private void goToPreviousPage() {
        ticketsPager.setCurrentItem(ticketsPager.getCurrentItem()-1);
        AnalyticsTracker.get().getAnalyticsLogger().trackAnalyticsLog(new TicketActionClickAnalyticsEvent("back"));
    }

    private void goToNextPage() {
        ticketsPager.setCurrentItem(ticketsPager.getCurrentItem()+1);
        AnalyticsTracker.get().getAnalyticsLogger().trackAnalyticsLog(new TicketActionClickAnalyticsEvent("next"));
    }

    private void hideEmptyState() {
        findViewById(R.id.noTicketsView).setVisibility(View.GONE);
    }

    private void hideProgress() {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    private void hideTickets() {
        findViewById(R.id.ticketsView).setVisibility(View.GONE);
    }

    /**
     * Builds a fresh adapter for each successful response. Old page listeners are cleared first so
     * that a reload from onResume leaves no listener tied to an earlier response.
     */
    private void setupPager(GetTicketsResponse getTicketsResponse) {
        TicketsPagerAdapter ticketsPagerAdapter = new TicketsPagerAdapter(getSupportFragmentManager(), getTicketsResponse);
        ticketsPager.setAdapter(ticketsPagerAdapter);
        ticketsPager.invalidate();
        ticketsPager.clearOnPageChangeListeners();
        ticketsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                updatePageDescription(position, getTicketsResponse);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Do nothing
            }
        });
        // Sets the arrows and description for the first page directly, because the listener only
        // runs when the selected page changes.
        updatePageDescription(0, getTicketsResponse);
    }

    private void initObserver() {
        ticketsObserver = this::onResourceChanged;
    }

    /**
     * Dismissing the error dialog leaves the screen, since nothing can be shown without tickets.
     */
    private void onErrorDismiss(DialogInterface dialog, int which) {
        onBackPressed();
    }

    /**
     * Resources with a null status are ignored. SUCCESS with null data changes nothing.
     */
    private void onResourceChanged(Resource<GetTicketsResponse> newResource) {
        if (newResource.getStatus() != null) {
            switch (newResource.getStatus()) {
                case SUCCESS:
                    if (newResource.getData() != null) {
                        // The empty state is hidden first because showTickets may show it again
                        // for an empty list. Hiding it afterwards would clear that.
                        hideEmptyState();
                        showTickets(newResource.getData());
                        hideProgress();
                    }
                    break;
                case ERROR:
                    // A failed load has no ticket count, so the literal string "null" is sent in
                    // its place.
                    AnalyticsTracker.get().getAnalyticsLogger().trackAnalyticsLog(new TicketLoadResultAnalyticsEvent("side_menu", "fail", "null"));
                    hideProgress();
                    // Progress is hidden before the dialog so the spinner does not stay behind it.
                    showErrorDialog(newResource.getError(), this::onErrorDismiss);
                    break;
                case LOADING:
                    showProgress();
                    break;
                default:
                    break;
            }
        }
    }

    private static Boolean hasNoTickets(GetTicketsResponse getTicketsResponse) {
        return getTicketsResponse.getTicketsList().isEmpty();
    }

    private static String resolveNoTicketsMessage(GetTicketsResponse getTicketsResponse) {
        return getTicketsResponse.getNoTicketsMessage();
    }

    private static String resolveTicketsTitle(GetTicketsResponse getTicketsResponse) {
        return getTicketsResponse.getTicketsTitle();
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_arrow;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_tickets;
    }

    @Override
    public int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected String getToolbarTitleKey() {
        return "via.rider.repository.TICKETS_TOOLBAR_TITLE";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObserver();
        observeViewModel();
        initViews();
    }

    /**
     * Reloads on every resume, not only on creation, so returning to the screen refreshes the
     * tickets. The observer registered in onCreate receives the result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The current user is passed whole and its id is also passed as a separate argument.
        viewModel.loadTickets(getCurrentUser(), getCurrentCity(), getClientDetails(), getCurrentUser().getId());
    }
}
