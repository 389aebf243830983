package app.ui.main;

import android.app.Activity;

/**
 * The screen that shows a connection's state.
 */
public interface StateCallback {

    Activity getActivity();

    void onError(int code);

    void onStateChanged(int state);
}
