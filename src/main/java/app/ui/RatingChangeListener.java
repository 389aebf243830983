/*
 * Handles the rating bar on the connection report screen. A rating made by the user marks the
 * activity as rated, clears the rate_view flag and locks the bar. After that, a rating above 3
 * opens the app's store page, and 3 or less opens a chooser for a feedback email.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.Toast;

import com.app.fast.vpn.R;
import com.sino.app.anyvpn.ui.ConnectReportActivity;

import app.common.AppPrefs;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final ConnectReportActivity activity;

    public RatingChangeListener(ConnectReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            activity.rated = true;

            AppPrefs.putFlag("rate_view", Boolean.FALSE);

            // Removing the listener and disabling clicks makes the first user rating final, so the
            // store or mail action cannot fire again.
            ratingBar.setOnRatingBarChangeListener(null);
            ratingBar.setClickable(false);
        }

        // This branch sits outside the fromUser check, so programmatic changes reach it too; for
        // example, 4.0 opens the store and 3.0 opens email.
        if (rating > 3) {
            AppPrefs.openStore(activity, activity.getPackageName());
        } else {
            // A device with no mail app gets a toast instead of a crash; any other failure is only
            // logged.
            try {
                Intent intent = AppPrefs.buildMailIntent("support@feedback.example",
                        "Feedback", new StringBuffer("\n\n\nYou can send the problems or suggestions to us.\n").append(AppPrefs.deviceInfo()).toString());
                activity.startActivity(Intent.createChooser(intent, "Feedback"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_email_app, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
