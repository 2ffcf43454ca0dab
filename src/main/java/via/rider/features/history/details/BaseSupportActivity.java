/*
 * Subclasses supply the layout and the progress display and react to an action's outcome. This
 * class reads the ride id and the origins from the launching intent, posts the support requests
 * through FrontendClient, and shows the popup and email fallbacks. Replies to both requests arrive
 * on the main thread, and onSupportActionClick hides progress on either outcome before reporting.
 */
package via.rider.features.history.details;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ridewithvia.jar.jersy.R;

import java.util.function.Consumer;

import via.rider.activities.ToolbarActivity;
import via.rider.frontend.FrontendClient;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.support.SupportAction;
import via.rider.frontend.response.ExecuteSupportActionResponse;
import via.rider.frontend.response.GetSupportActionsListResponse;
import via.rider.infra.frontend.error.APIError;

/**
 * A screen with a support section for one ride: it fetches the ride's support actions, executes
 * the one the rider picks, and otherwise falls back to an email to support.
 */
public abstract class BaseSupportActivity extends ToolbarActivity {
    /**
     * The starter must put the ride id as a long under this key; any other type reads as the 0
     * default.
     */
    private static final String EXTRA_RIDE_ID = "via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_RIDE_ID";
    private static final String EXTRA_ORIGIN = "via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN";
    private static final String EXTRA_INCIDENT_ORIGIN = "via.rider.activities.support.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN";

    public abstract int getLayoutRes();

    public abstract void showProgress(boolean show);

    protected abstract void onSupportActionExecuted(boolean success);

    /**
     * Bridges ToolbarActivity's layout hook to getLayoutRes.
     */
    @Override
    public int getLayoutResId() {
        return getLayoutRes();
    }

    @Nullable
    protected Long getCurrentRideId() {
        // The hasExtra check keeps an absent id as null instead of the 0 default.
        return getIntent().hasExtra(EXTRA_RIDE_ID) ? getIntent().getLongExtra(EXTRA_RIDE_ID, 0) : null;
    }

    protected void fetchSupportActions(WhoAmI whoAmI, long rideId, Consumer<GetSupportActionsListResponse> onLoaded, Consumer<APIError> onError) {
        // Sends the rider's credentials and the ride id; the parsed list or the error comes back
        // on the main thread.
        FrontendClient.post("support_actions/get", GetSupportActionsListResponse.class, onLoaded, onError,
                "whoami", whoAmI, "ride_id", rideId);
    }

    /** Executes the action on the backend for the current ride, with progress shown meanwhile. */
    public void onSupportActionClick(@NonNull SupportAction action) {
        showProgress(true);
        // The origins are whatever strings the launching intent carried, and null when it carried
        // none.
        FrontendClient.post("support_actions/execute", ExecuteSupportActionResponse.class,
                response -> {
                    showProgress(false);
                    // A reply with success false and a failed call both reach
                    // onSupportActionExecuted as false.
                    onSupportActionExecuted(response.getSuccess());
                },
                error -> {
                    showProgress(false);
                    onSupportActionExecuted(false);
                },
                "whoami", getCurrentUser(), "ride_id", getCurrentRideId(), "action_id", action.getId(),
                "origin", getIntent().getStringExtra(EXTRA_ORIGIN), "incident_origin", getIntent().getStringExtra(EXTRA_INCIDENT_ORIGIN));
    }

    /** Tells the rider, under the anchor, that support is reached by email; null gives the default text. */
    protected void showSupportFallback(@Nullable String message, View anchor) {
        TextView text = new TextView(this);
        text.setText(message != null ? message : getString(R.string.support_fallback_message));
        // Padding is in pixels.
        text.setPadding(32, 32, 32, 32);
        // The popup is created focusable, so it takes focus from the screen while shown.
        PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(getColor(R.color.support_fallback_background)));
        popup.showAsDropDown(anchor);
    }

    /** Opens an email to the address stored under the key, or to the app's support address. */
    protected void openFallbackEmail(String emailKey) {
        // A value stored under the key wins over the resource address.
        String address = appConfig.getString(emailKey, getString(R.string.support_email));
        // ACTION_SENDTO with a mailto uri targets email apps; the subject is formatted with the
        // ride id, which may be null.
        launchActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject, getCurrentRideId())));
    }
}
