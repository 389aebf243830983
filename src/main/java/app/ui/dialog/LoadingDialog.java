/*
 * A ProgressDialog whose only addition is a constructor that takes a theme resource.
 */
package app.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }
}
