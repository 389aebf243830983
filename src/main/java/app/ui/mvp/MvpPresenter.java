/*
 * Presenter base class, typed by its view; it adds no members of its own.
 */
package app.ui.mvp;

import mvp.PresenterHost;

public class MvpPresenter<V extends MvpView> implements PresenterHost {
}
