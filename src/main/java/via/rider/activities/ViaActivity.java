/*
 * Subclasses reach stored settings and the signed-in rider through the two helpers, show backend
 * errors in a dialog, and describe the client for requests.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.ridewithvia.jar.jersy.R;

import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.utils.Optional;
import via.rider.repository.AppConfig;
import via.rider.repository.SessionManager;
import via.rider.util.DialogUtils;

/**
 * Base of the app's screens: the stored config and session, and the dialogs and navigation that
 * every screen shares.
 */
public class ViaActivity extends FragmentActivity {
    /**
     * Both helpers read preferences through the Application on each call, so they work only after
     * its onCreate has run.
     */
    protected final AppConfig appConfig = new AppConfig();
    protected final SessionManager sessionManager = new SessionManager();

    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    public void showErrorDialog(APIError error, DialogInterface.OnClickListener onDismiss) {
        // The dialog can't be cancelled, so onDismiss runs only from its OK button.
        DialogUtils.showDialog(this, getString(R.string.error_dialog_title), error.getMessage(), onDismiss);
    }

    public WhoAmI getCurrentUser() {
        Optional<WhoAmI> credentials = sessionManager.getCredentials();
        // Null when no user id is stored.
        return credentials.isPresent() ? credentials.get() : null;
    }

    public Long getCurrentCity() {
        // Null, not 0, when no city is stored.
        return sessionManager.getCityId();
    }

    public String getClientDetails() {
        // The package name, the word Android and the OS release, joined by spaces.
        return getPackageName() + " Android " + Build.VERSION.RELEASE;
    }
}
