/*
 * Empty marker type for whatever MvpActivity.providePresenter returns.
 */
package mvp;

public interface PresenterHost {
}
