/*
 * Runnable that cancels the held animator only while it is still running, so running it after the
 * animation ends does nothing.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class AnimatorCancelTask implements Runnable {

    public final ValueAnimator animator;

    public AnimatorCancelTask(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void run() {
        if (animator.isRunning()) {
            animator.cancel();
        }
    }
}
