/*
 * Inflates the subclass's layout, then finds the toolbar by the subclass's id and, if it is there,
 * gives its back icon the back action and its title from the stored config.
 */
package via.rider.activities;

import android.os.Bundle;
import android.widget.Toolbar;

/**
 * A screen whose layout holds a toolbar with a back icon and, when getToolbarTitleKey() names a
 * stored title, that title.
 */
public abstract class ToolbarActivity extends ViaActivity {
    protected Toolbar toolbarView;

    public abstract int getLayoutResId();

    public abstract int getToolbarId();

    protected abstract int getNavigationIconRes();

    protected String getToolbarTitleKey() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        toolbarView = findViewById(getToolbarId());
        // A layout without the toolbar id leaves toolbarView null and skips all of this setup.
        if (toolbarView != null) {
            toolbarView.setNavigationIcon(getNavigationIconRes());
            toolbarView.setNavigationOnClickListener(v -> onBackPressed());
            if (getToolbarTitleKey() != null) {
                // A key with no stored value keeps the activity's own title, passed here as the
                // default.
                toolbarView.setTitle(appConfig.getString(getToolbarTitleKey(), String.valueOf(getTitle())));
            }
        }
    }
}
