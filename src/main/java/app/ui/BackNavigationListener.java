/*
 * Click listener that sends a tap, such as one on the toolbar navigation icon, through the
 * activity's onBackPressed so its exit-ad handling applies.
 */
package app.ui;

import android.view.View;

public final class BackNavigationListener implements View.OnClickListener {

    public final BaseMvpActivity activity;

    public BackNavigationListener(BaseMvpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
