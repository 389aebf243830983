/*
 * Empty marker interface that bounds the view type of MvpPresenter.
 */
package app.ui.mvp;

public interface MvpView {
}
